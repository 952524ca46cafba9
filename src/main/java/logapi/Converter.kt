/*
 * A single conversion hook from a value to localized text for log messages.
 */
package logapi

import java.util.Locale

/**
 * Turns a value into its text for a message; null leaves the value's own text.
 */
fun interface Converter<T> {
    fun convert(value: T, locale: Locale): String?
}
