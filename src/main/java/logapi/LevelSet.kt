/*
 * A numbered range of named levels; Logger.Priorities runs from 7 down to 2, with 0 as off.
 */
package logapi

/**
 * The levels from [min] to [max]; a set may count downward (min > max). [off] lies outside them.
 */
interface LevelSet {
    val off: Int
    val min: Int
    val max: Int

    fun nameOf(level: Int): String?

    fun levelByName(name: String?, default: Int): Int
}
