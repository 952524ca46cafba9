/*
 * Sealed base for format-spec options, each identified by name and sorted by order. Equality and
 * hashing use only the name, so two options of the same kind with different values are equal, and
 * compareTo returns only -1, 0 or 1.
 */
package app.format.spec

import kotlin.math.sign

@Suppress("unused")
sealed class Option(val name: String, val order: Int, unknownFlag: Boolean = false): Comparable<Option> {

    companion object {

        const val PAD_END = "padend"
        const val FILL = "fill"
        const val BOLD = "bold"
        const val ITALIC = "italic"
        const val LARGE = "large"
        const val SMALL = "small"
        const val UPPERCASE = "uppercase"
        const val LOWERCASE = "lowercase"
        const val UNDERLINE = "underline"
        const val LEFT = "left"
        const val RIGHT = "right"
        const val CENTRE = "centre"
        const val VAR = "var"
        const val UNKNOWN = "unknown"
        const val LOCALE = "locale"
        const val REMOVE = "remove"
        const val EXCLUDE = "exclude"
        const val INCLUDE = "include"
        const val OPTIONAL = "optional"
        const val MANDATORY = "mandatory"
        const val DEFAULT = "default"
        const val MERGE = "merge"
        const val PAD_START = "padstart"
    }

    override fun compareTo(other: Option) = (this.order - other.order).sign

    val isNotGroup get() = !isGroup

    /**
     * Only StyledOption subclasses count as groups.
     */
    val isGroup get() = this is StyledOption

    open val isUnknown: Boolean = unknownFlag

    override fun equals(other: Any?) = when {
        other !is Option -> false
        other === this -> true
        else -> this.name == other.name
    }

    override fun hashCode() = this.name.hashCode()

    /**
     * An unknown option prints as '!name', a group as its bare name, and any other option as
     * '(name)'.
     */
    override fun toString() = when {
        this.isUnknown -> "!$name"
        this.isGroup -> name
        else -> "($name)"
    }
}
