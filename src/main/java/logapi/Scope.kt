/*
 * Holds the settings that messages are formatted with, and the level that level checks are made
 * against.
 */
package logapi

import android.content.Context
import java.util.Locale

/**
 * Where messages are formatted and at which level; [context] resolves Int messages as string
 * resource ids, and [transform] rewrites the formatted text (null keeps it).
 */
class Scope(
    val level: Int,
    val id: Long? = null,
    val locale: Locale = Locale.getDefault(),
    val context: Context? = null,
    val converters: Map<Class<*>, Converter<Any>?>? = null,
    val transform: ((Scope, String) -> String?)? = null,
) {
    /**
     * Volatile, so a disposal set on one thread is seen by the others.
     */
    @Volatile
    var disposed = false

    fun isLevelEnabled(level: Int, policy: LevelPolicy) = policy.isEnabledFor(level, this.level)
}
