/*
 * Maps a numeric level scale onto an enable policy. The constructor sorts the set's bounds so that
 * minLevel <= maxLevel, records in inverted whether the raw set ran backwards, and clamps the
 * chosen level. Every query first passes its inputs through clampLevel, so any value that is out
 * of range or equal to the off level acts as off. The inverted flag then flips each comparison.
 * Instances are immutable: withLevel, next and previous return a new Leveler, or this one when the
 * clamped level does not change.
 */
package logging

import logapi.LevelPolicy
import logapi.LevelSet
import logapi.Record
import java.util.Objects

internal class Leveler(val levels: LevelSet, level: Int): LevelPolicy {
    val offLevel = levels.off
    val minLevel: Int
    val maxLevel: Int
    val inverted: Boolean
    /**
     * Level set on this leveler
     */
    val level: Int

    init {
        var min = levels.min
        var max = levels.max
        // A set whose min is numerically above its max is stored swapped; e.g. min 6, max 1 gives
        // minLevel 1, maxLevel 6, inverted true.
        inverted = min > max
        if (inverted) {
            val tmp = min
            min = max
            max = tmp
        }
        minLevel = min
        maxLevel = max
        this.level = clampLevel(level)
        // The off level must lie outside the range, or clampLevel could not tell off apart from a
        // real level.
        require(offLevel !in minLevel..maxLevel) { "$offLevel != [$minLevel,$maxLevel]" }
    }

    /**
     * Off, and any value below minLevel or above maxLevel, collapse to offLevel; e.g. with range
     * 1..6 and off 0, 9 becomes 0.
     */
    fun clampLevel(level: Int) = if (level == offLevel || level < minLevel || level > maxLevel) {
        offLevel
    } else level

    /**
     * A missing or blank name falls back to the number as text.
     */
    fun describeLevel(level: Int) = levels.nameOf(level)?.let {
        if (it.isNotBlank()) {
            it
        } else null
    } ?: level.toString()

    /**
     * Return true if this logger will log the provided level.
     * @param reqLevel The level that is requested
     * @return True if the level would be emitted by this logger
     */
    override fun isEnabled(reqLevel: Int) = when {
        level == offLevel -> false
        // Non-inverted, a request is enabled when it is at or below the current level: at level 3,
        // request 2 passes and request 4 does not. Inverted, the test is reversed.
        clampLevel(reqLevel).let { it != offLevel && (if (inverted) {
            level <= it
        } else level >= it) } -> true
        else -> false
    }

    override fun isEnabledFor(requested: Int, effective: Int?): Boolean = when {
        // The leveler and the optional effective level must both admit the request. A null
        // effective applies only the leveler's own check, while an effective level that clamps to
        // off disables everything.
        clampLevel(requested).let { effectiveLevel -> isEnabled(effectiveLevel) &&
                effective?.let {
                    clampLevel(it).let { effective ->
                        effective != offLevel && (if (inverted) {
                            effectiveLevel >= effective
                        } else {
                            effectiveLevel <= effective
                        })
                    }
                } ?: true } -> true
        else -> false
    }

    /**
     * True if message level is emitted when scope level is specified.
     * @param messageLevel The message level
     * @param scopeLevel The scope level
     * @return true for emit, false for do not emit
     */
    override fun isEnabled(messageLevel: Record, scopeLevel: Int) = when {
        clampLevel(messageLevel.level) == offLevel -> false
        // This compares the raw record level, which equals its clamped value because the off case
        // returned above.
        clampLevel(scopeLevel).let { clamped -> clamped != offLevel && messageLevel.level.let {
            if (inverted) {
                it >= clamped
            } else it <= clamped
        } } -> true
        else -> false
    }

    override fun currentLevel() = level

    /**
     * An off argument yields the other one; otherwise the larger value wins, or the smaller when
     * inverted.
     */
    override fun mostSevere(a: Int, b: Int) = clampLevel(a).let { aClamped ->
        clampLevel(b).let { bClamped ->
            when {
                aClamped == offLevel -> bClamped
                bClamped == offLevel -> aClamped
                inverted && aClamped > bClamped -> bClamped
                inverted && aClamped <= bClamped -> aClamped
                aClamped > bClamped -> aClamped
                else -> bClamped
            }
        }
    }

    /**
     * Here off wins over any level, and the smaller value is chosen, or the larger when inverted;
     * e.g. non-inverted (2, 5) gives 2.
     */
    override fun leastSevere(a: Int, b: Int) = clampLevel(a).let { aClamped ->
        clampLevel(b).let { bClamped ->
            when {
                aClamped == offLevel -> aClamped
                bClamped == offLevel -> bClamped
                inverted && aClamped > bClamped -> aClamped
                inverted && aClamped <= bClamped -> bClamped
                aClamped > bClamped -> bClamped
                else -> aClamped
            }
        }
    }

    override fun levelSet(): LevelSet = levels

    /**
     * Compares the derived bounds and level, not the LevelSet instance, in step with hashCode.
     */
    override fun equals(other: Any?): Boolean = when {
        other !is Leveler -> false
        this === other -> true
        else -> level == other.level && offLevel == other.offLevel &&
                minLevel == other.minLevel && maxLevel == other.maxLevel && inverted == other.inverted
    }

    override fun hashCode() = Objects.hash(level, offLevel, minLevel, maxLevel, inverted)

    override fun toString(): String {
        // Swaps the bounds back so the text shows the set's raw min and max.
        val min = if (inverted) maxLevel else minLevel
        val max = if (inverted) minLevel else maxLevel
        return "Leveler[level: ${describeLevel(level)}; min: $min=${describeLevel(min)}" +
                "; max: $max=${describeLevel(max)}]"
    }

    /**
     * From off, this jumps to the raw levels.max. A step past maxLevel clamps to off; e.g. with
     * range 1..6, level 6 becomes off.
     */
    override fun next(): Leveler = withLevel(if (level == offLevel) levels.max else level + 1)

    /**
     * From off, this starts at the raw levels.min. A step below minLevel also clamps to off.
     */
    override fun previous(): Leveler = withLevel(if (level == offLevel) levels.min else level - 1)

    /**
     * Passes the sorted maxLevel, not the raw levels.max, as the second argument.
     */
    fun levelByName(name: String?): Int = levels.levelByName(name, maxLevel)

    fun getLevelName(): String = describeLevel(this.level)

    /**
     * A null argument keeps the current level, and no new object is built when the clamped level
     * is unchanged.
     */
    override fun withLevel(level: Int?): Leveler = clampLevel(level ?: this.level).let {
        if (this.level != it) {
            Leveler(levels, it)
        } else this
    }
}
