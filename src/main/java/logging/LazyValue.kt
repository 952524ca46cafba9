package logging

import logapi.Converter
import logapi.LevelPolicy
import java.util.Formattable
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

    override fun formatTo(formatter: Formatter, flags: Int, width: Int, precision: Int) {
        formatter.out().append(text(formatter.locale()))
    }

    override fun toString() = text(null)
}
