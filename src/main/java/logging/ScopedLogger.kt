/*
 * Binds a Scope to its own MessageFormatter and tracks the hash codes of messages, so that a
 * message is logged once until the scope is disposed. Once the scope is disposed, levelIfEnabled
 * returns null, and logOnce empties the hash set and logs nothing.
 */
package logging

import logapi.Scope
import java.util.Collections
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap

internal class ScopedLogger(val scope: Scope, logger: Logger) {
    /** Message formatter for this scope */
    val formatter = MessageFormatter(scope, logger.formatterSource())
    /**
     * This set of hash codes is shared by logOnce and recordMessage. It only grows until logOnce
     * sees a disposed scope.
     */
    private val loggedHashes = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())

    fun elevate(scope: Scope, logger: Logger): ScopedLogger {
        check(!this.scope.disposed) { "Cannot elevate from disposed scope" }
        check(!scope.disposed) { "Cannot elevate to disposed scope" }
        if (sameScope(this.scope, scope)) {
            return this
        }
        // Scopes that match by sameScope reuse this logger. Any other target must have a level at
        // least as high, or IllegalArgumentException is thrown.
        require(scope.level >= this.scope.level) { "Cannot elevate" }
        return ScopedLogger(scope, logger)
    }

    internal fun levelIfEnabled(level: Int, levels: Leveler): Int? {
        if (!scope.disposed) {
            // The clamped value, which may be off for an out-of-range level, is both what the
            // scope checks and what is returned.
            val clamped = levels.clampLevel(level)
            if (scope.isLevelEnabled(clamped, levels)) {
                return clamped
            }
        }
        return null
    }

    inline fun logOnce(message: Any?, log: () -> Unit ) {
        if (scope.disposed) {
            loggedHashes.clear()
            return
        }
        try {
            // Messages are deduplicated by hash code, so distinct messages with equal hashes, e.g.
            // "Aa" and "BB", count as one. A null message uses 0.
            if (!loggedHashes.add(message?.hashCode() ?: 0)) {
                return
            }
        } catch (e: Throwable) {
            // A failing hashCode() does not prevent logging
        }
        log()
    }

    /**
     * Scopes match by identity, or by equal level, id and converters; two nulls also match.
     */
    fun sameScope(a: Scope?, b: Scope?) = if (a == null) b == null else b != null && (a === b
            || (a.level == b.level && a.id == b.id
            && a.converters == b.converters
            ))

    fun recordMessage(m: Any?) = m?.let {
        // Returns true when the hash was new or hashCode failed. The message is marked, so a later
        // logOnce for it is skipped.
        runCatching { loggedHashes.add(it.hashCode()) }.getOrDefault(true)
    } ?: false

    /**
     * MessageFormatter does not override equals, and each instance builds its own formatter, so in
     * effect only the same instance compares equal.
     */
    override fun equals(other: Any?): Boolean = when {
        other !is ScopedLogger -> false
        this === other -> true
        else -> sameScope(scope, other.scope) && formatter == other.formatter
    }

    override fun hashCode() = Objects.hash(System.identityHashCode(scope), formatter)

    override fun toString() = "formatter: $formatter; scope: [${System.identityHashCode(scope)}" +
        (scope.id?.let { "; ${it.toInt()}" } ?: "") + "]"
}
