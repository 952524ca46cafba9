/*
 * Holds an unrecognised option; the 'unknown:' prefix keeps unknowns apart by name, and text keeps
 * 'name=value'.
 */
package app.format.spec

class UnknownOption(name: String, value: String?): Option("$UNKNOWN:$name", 1000), ValueOption {

    val text = if (value != null) "$name=$value" else name

    override val isUnknown: Boolean = true

    override fun toString() = "${super.toString()}=[${this.text}]"

    override val value get() = text
}
