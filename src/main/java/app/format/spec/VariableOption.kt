/*
 * Variable option with order 900; its text must be non-blank and not reserved under PatternRules,
 * or IllegalArgumentException is thrown.
 */
package app.format.spec

import irt.PatternRules

class VariableOption(val text: String): Option(VAR, 900), ValueOption {

    init {
        if (text.isBlank()) throw IllegalArgumentException(name)
        if (PatternRules.isReserved(text)) throw IllegalArgumentException("$name: $text in ${PatternRules.name}")
    }

    override fun toString() = "${super.toString()}=${this.text}"

    override val value get() = text
}
