/*
 * Wraps android.util.Log with a replaceable level state and scope. Each call checks the level
 * through the current ScopedLogger, formats through that same ScopedLogger and prints under the
 * tag. Level and scope changes are serialized on the logger and swap in a new ScopedLogger, while
 * reads use volatile fields without locking.
 */
package logging

import android.util.Log
import logapi.LevelSet
import logapi.Scope

/**
 * Formats messages in its scope and writes them through android.util.Log under [tag] when their
 * level is enabled. Levels are Android's log priorities.
 */
class Logger(val tag: String, level: Int = Log.VERBOSE, scope: Scope = Scope(Log.VERBOSE)) {

    /**
     * Android's priorities count downward from ASSERT (7) as min to VERBOSE (2) as max; 0 is off.
     */
    object Priorities : LevelSet {
        private val names = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT")

        override val off = 0
        override val min = Log.ASSERT
        override val max = Log.VERBOSE

        /**
         * Level 2 maps to names[0], "VERBOSE", and 7 maps to "ASSERT"; 1 or 8 give null.
         */
        override fun nameOf(level: Int) = if (level == off) "OFF" else names.getOrNull(level - Log.VERBOSE)

        /**
         * Matches case-insensitively: "warn" is index 3, so 3 + 2 = 5, Log.WARN; an unknown or
         * null name gives default.
         */
        override fun levelByName(name: String?, default: Int) =
            names.indexOfFirst { it.equals(name, ignoreCase = true) }.let { if (it < 0) default else it + Log.VERBOSE }
    }

    @Volatile
    private var leveler = Leveler(Priorities, level)

    @Volatile
    private var scoped = ScopedLogger(scope, this)

    internal fun formatterSource(): Leveler = leveler

    val level: Int get() = leveler.level

    val scope: Scope get() = scoped.scope

    /** Sets the level; out of range turns logging off. */
    fun withLevel(level: Int?) = update(leveler.withLevel(level))

    fun next() = update(leveler.next())

    fun previous() = update(leveler.previous())

    private fun update(next: Leveler) = synchronized(this) {
        if (next != leveler) {
            leveler = next
            // Rebuilt with the same scope whenever the level state changes.
            scoped = ScopedLogger(scoped.scope, this)
        }
    }

    /** Moves to another scope of an equal or higher level. */
    fun elevate(scope: Scope) = synchronized(this) {
        scoped = scoped.elevate(scope, this)
    }

    fun isEnabled(level: Int) = scoped.levelIfEnabled(level, leveler) != null

    fun log(level: Int, message: Any?, vararg args: Any?) = log(level, null, message, *args)

    fun log(level: Int, throwable: Throwable?, message: Any?, vararg args: Any?) {
        // Read once, so the level check and the formatter come from the same scope even if elevate
        // swaps it meanwhile.
        val scoped = this.scoped
        val enabled = scoped.levelIfEnabled(level, leveler) ?: return
        // Prints at the level that levelIfEnabled returned, which LogRecord also carries.
        Log.println(enabled, tag, scoped.formatter.formatRecord(LogRecord(enabled, tag), message, throwable, *args))
    }

    /** Logs a message only the first time it is seen in this scope. */
    fun logOnce(level: Int, message: Any?, vararg args: Any?) = scoped.logOnce(message) { log(level, message, *args) }

    /** Logs at INFO. */
    operator fun invoke(message: Any?, vararg args: Any?) = log(Log.INFO, null, message, *args)

    /** Logs at ERROR with a throwable, or at INFO without one. */
    operator fun invoke(throwable: Throwable?, message: Any?, vararg args: Any?) =
        log(if (throwable != null) Log.ERROR else Log.INFO, throwable, message, *args)
}
