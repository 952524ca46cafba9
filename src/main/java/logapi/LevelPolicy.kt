/*
 * Answers level checks and moves between levels within a LevelSet. Scope.isLevelEnabled passes its
 * own level to isEnabledFor as the effective one.
 */
package logapi

/**
 * Decides which levels of a [LevelSet] are emitted.
 */
interface LevelPolicy {
    fun isEnabled(reqLevel: Int): Boolean

    fun isEnabledFor(requested: Int, effective: Int?): Boolean

    fun isEnabled(messageLevel: Record, scopeLevel: Int): Boolean

    fun currentLevel(): Int

    fun mostSevere(a: Int, b: Int): Int

    fun leastSevere(a: Int, b: Int): Int

    fun levelSet(): LevelSet

    fun next(): LevelPolicy

    fun previous(): LevelPolicy

    fun withLevel(level: Int?): LevelPolicy
}
