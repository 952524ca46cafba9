/*
 * Styled underline option with order 600; blank text throws IllegalArgumentException.
 */
package app.format.spec

class UnderlineOption(val text: String): StyledOption(UNDERLINE, 600), ValueOption {

    init {
        if (text.isBlank()) throw IllegalArgumentException(name)
    }

    override fun toString() = "${super.toString()}=${this.text}"

    override val value get() = text
}
