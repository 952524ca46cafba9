/*
 * Base for writers that collect named fields and finish once into content of type T. The output
 * type decides whether values also get display texts, which are made in the default locale.
 */
package json

import io.renbeza.client.OutputType
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Fields appended one by one, finished once into the [type]'s content. A [type] other than the
 * base type asks for display texts too.
 */
abstract class AbstractOutput<T>(private val baseType: OutputType<T>, val type: OutputType<T>) {

    /** How many fields were appended. */
    var fieldCount = 0
        private set

    /**
     * Cached by content(), so fields appended after the first content() call do not change the
     * returned content.
     */
    private var finished: T? = null

    /**
     * Subclasses decide how a field is written and how ifNull is honoured.
     */
    protected abstract fun appendField(name: String?, value: Any?, ifNull: Boolean)

    abstract fun copy(): AbstractOutput<T>

    protected abstract fun finish(): T

    /** Appends a field; a null value is written only with ifNull. */
    fun append(name: String?, value: Any?, ifNull: Boolean = true) = apply {
        // Counted even when a null value is not written, so fieldCount counts calls.
        appendField(name, value, ifNull)
        fieldCount++
    }

    /** The finished content; finished on the first call. */
    fun content(): T = finished ?: finish().also { finished = it }

    fun outputType() = type

    /** A new output of this type that the value has written itself into. */
    fun output(value: Wrapper, index: Int?) = copy().also { value.writeTo(it, index) }

    /** The value's text for people, or null when this type has no display texts. */
    fun displayText(value: Any?): String? = if (type == baseType) null else when (value) {
        is Country -> Locale("", value.alpha2).displayCountry
        is Currency -> value.displayName
        is Date -> DateFormat.getDateTimeInstance().format(value)
        is TimeZone -> value.displayName
        is Amount -> value.forDisplay(Locale.getDefault())
        else -> null
    }
}
