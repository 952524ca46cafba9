package app.common

fun named(name: String) = object : Named {
    override val name = name
    override fun toString() = name
}

/**
 * Builds a new lock under the given name, passing this.lock through.
 */
fun NamedLock.lockFor(name: String) = create(name, this.lock)

fun create(name: String, lock: Any? = null): NamedLock = NamedLockImpl(name, lock)

interface Named {
    val name: String
}

/**
 * A named monitor for synchronized blocks.
 */
interface NamedLock : Named {
    val lock: Any
}

/**
 * Without a lock given, the instance is its own monitor.
 */
class NamedLockImpl(override val name: String, lock: Any? = null) : NamedLock {
    override val lock: Any = lock ?: this

    override fun toString() = name
}
