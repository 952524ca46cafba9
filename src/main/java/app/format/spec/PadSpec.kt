/*
 * Parses a pad-and-width string and prints it back. parse rejects an empty string, a width that
 * starts with 0, and a width too large for Int. toString rebuilds the input, so "010" round-trips.
 */
package app.format.spec

/**
 * The first character is the pad, the rest a positive width, e.g. "010" pads with '0' to 10.
 */
class PadSpec(val pad: Char, val width: Int) {

    companion object {
        private val WIDTH = Regex("[1-9][0-9]*")

        @JvmStatic
        fun parse(padAndWidth: String): PadSpec {
            val width = padAndWidth.drop(1)
            if (!WIDTH.matches(width)) throw IllegalArgumentException(padAndWidth)
            return PadSpec(padAndWidth[0], width.toIntOrNull() ?: throw IllegalArgumentException(padAndWidth))
        }
    }

    override fun toString() = "$pad$width"
}
