/*
 * Wraps a value so its converter runs only when a Formatter or toString asks for text. A null or
 * failed conversion falls back to the value's toString.
 */
package logging

import logapi.Converter
import logapi.LevelPolicy
import java.util.Formattable
import java.util.FormattableFlags
import java.util.Formatter
import java.util.Locale

/**
 * A format argument that is converted only when the Formatter asks for its text.
 */
internal class LazyValue(private val leveler: LevelPolicy, private val level: Int, private val tag: String,
                         private val converter: Converter<Any>, private val value: Any) : Formattable {

    private fun text(locale: Locale?) =
        Diagnostics.convert(converter, locale ?: Locale.getDefault(), leveler, value, level, tag, true, null)
            ?: value.toString()

    /** Cut to the precision and padded to the width, on the right with '-', as %s does. */
    override fun formatTo(formatter: Formatter, flags: Int, width: Int, precision: Int) {
        // Precision and width are -1 when absent; "%-6.3s" on "abcdef" gives "abc" plus three
        // spaces.
        val text = text(formatter.locale()).let { if (precision >= 0) it.take(precision) else it }
        val padding = " ".repeat(maxOf(width - text.length, 0))
        // Only LEFT_JUSTIFY is read; other flags leave the text as it is.
        formatter.out().append(if (flags and FormattableFlags.LEFT_JUSTIFY != 0) text + padding else padding + text)
    }

    override fun toString() = text(null)
}
