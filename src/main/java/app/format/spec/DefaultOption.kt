/*
 * Default option that carries literal text and sorts with order 100.
 */
package app.format.spec

class DefaultOption(val text: String): Option(DEFAULT, 100), ValueOption {

    override fun toString() = "${super.toString()}=${this.text}"

    override val value get() = text
}
