/*
 * Pad-start option with order 200, sorting just before pad-end; text goes through PadSpec.parse.
 */
package app.format.spec

class PadStartOption(val spec: PadSpec): Option(PAD_START, 200), ValueOption {

    constructor(padAndWidth: String): this(PadSpec.parse(padAndWidth))

    override fun toString() = super.toString() + "=${this.spec}"

    override val value get() = spec
}
