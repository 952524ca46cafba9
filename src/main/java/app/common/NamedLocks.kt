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
