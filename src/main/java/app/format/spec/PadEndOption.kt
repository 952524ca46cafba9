/*
 * Pad-end option with order 201, after pad-start; text goes through PadSpec.parse.
 */
package app.format.spec

class PadEndOption(val spec: PadSpec): Option(PAD_END, 201), ValueOption {

    constructor(padAndWidth: String): this(PadSpec.parse(padAndWidth))

    override fun toString() = super.toString() + "=${this.spec}"

    override val value get() = spec
}
