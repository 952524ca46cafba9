/*
 * Reports formatting failures as Android warnings, and runs converters so that a throwing one
 * degrades to a fallback text.
 */
package logging

import android.util.Log
import logapi.Converter
import logapi.LevelPolicy
import java.util.Locale

/**
 * Reports the formatter's own failures.
 */
internal object Diagnostics {

    fun log(tag: String, message: String, throwable: Throwable?, args: Array<out Any?>? = null) {
        // E.g. "Conversion failed [java.lang.String]": the arguments are appended in array form.
        val text = if (args == null) message else "$message ${args.contentToString()}"
        Log.w(tag, text, throwable)
    }

    /**
     * The converter's text for value, or fallback when it fails; the failure is reported when
     * logFailure is set and the level is enabled.
     */
    fun convert(converter: Converter<Any>, locale: Locale, policy: LevelPolicy, value: Any, level: Int,
                tag: String, logFailure: Boolean, fallback: String?): String? = try {
        converter.convert(value, locale)
    } catch (e: Exception) {
        // Logs the value's class name, not the value itself, and only when the given level is
        // enabled.
        if (logFailure && policy.isEnabled(level)) log(tag, "Conversion failed", e, arrayOf(value.javaClass.name))
        fallback
    }
}
