/*
 * Turns a log call's message, arguments and throwable into one string under the rules of a Scope.
 * A call enters at formatRecord or formatWithThrowable and goes through formatWithScope to
 * formatMessage. There, stringify resolves the message and convertArgs filters and wraps each
 * argument, and the scope's optional transform runs last. A converter is found by walking a class,
 * its non-platform interfaces and its superclasses, and each result is cached in the converters
 * map. A small weak cache of throwables already formatted makes a repeated throwable print as a
 * short reference instead of a second stack trace.
 */
package logging

import android.content.res.Resources
import logapi.Converter
import logapi.Scope
import logapi.Severity
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Formatter
import java.util.LinkedHashMap
import java.util.WeakHashMap

/** Formatter for records. */
internal class MessageFormatter(val scope: Scope, private val leveler: Leveler) {

    /**
     * Starts as a copy of the scope's converters. converterFor adds an entry for each class it
     * looks up, null values included.
     */
    val converters: LinkedHashMap<Class<*>, Converter<Any>?>

    /**
     * Weak keys let a throwable be collected once nothing else refers to it; each value is the
     * short text returned on a repeat.
     */
    private val throwableCache = WeakHashMap<Throwable, String>()

    init {
        converters = if (scope.converters.isNullOrEmpty()) {
            LinkedHashMap<Class<*>, Converter<Any>?>()
        } else {
            LinkedHashMap<Class<*>, Converter<Any>?>(scope.converters)
        }
    }

    /** Get a [Converter] for a class */
    fun converterFor(clazz: Class<*>): Converter<Any>? {
        // Only the converter is used; the found flag matters only inside the recursive search.
        val (cached, _) = findConverter(clazz)
        // A null result is stored too, so the next lookup for a class without a converter is
        // answered from the map instead of walking the hierarchy again.
        if (cached == null || !converters.containsKey(clazz)) {
            converters[clazz] = cached
        }
        return cached
    }

    fun resolveValue(level: Int, value: Any?): Any? {
        // A Severity value is dropped, returned as null, when its level is not enabled in the
        // scope or its minimum is below the scope level. All other values pass through unchanged.
        if (value is Severity) {
            value.level?.let {
                if (!scope.isLevelEnabled(it, leveler)) {
                    return null
                }
            }
            value.minimum?.let {
                if (it < scope.level) {
                    return null
                }
            }
        }
        return value
    }

    fun formatWithThrowable(level: Int, tag: String, message: Any?, throwable: Throwable?,
            vararg args: Any?): String = when {
        throwable == null -> formatWithScope(level, tag, message, *args)
        else -> {
            // A null or blank message means the output is only the throwable, with no leading line
            // break.
            val messageBlank = message == null || (message is CharSequence && message.isBlank())
            // resolveValue applies the Severity rules to the throwable itself, so a throwable that
            // implements Severity can be left out.
            val appendThrowable = resolveValue(level, throwable) != null
            when {
                messageBlank -> if (appendThrowable) {
                    formatThrowable(level, tag, throwable, newLine = false)
                } else {
                    ""
                }
                else -> {
                    val formattedMessage = formatWithScope(level, tag, message, *args)
                    if (appendThrowable) {
                        formattedMessage + formatThrowable(level, tag, throwable, newLine = true)
                    } else {
                        formattedMessage
                    }
                }
            }
        }
    }

    fun formatMessage(level: Int, tag: String, message: Any?, vararg args: Any?): String {
        // Get and format the message
        val format = stringify(tag, message)
        // Without arguments the text is returned as is, so a literal percent sign needs no
        // escaping.
        if (args.isEmpty()) {
            return format
        }
        // Convert the arguments
        val arguments = convertArgs(level, tag, *args)
        // Apply string formatter
        return try {
            // A bad conversion or too few arguments makes Formatter throw, which leads to the
            // catch below.
            Formatter(scope.locale).format(format, *arguments).toString()
        } catch (e: Throwable) {
            Diagnostics.log(tag, "Message format failed: '$format'", e, args = arguments)
            // A positive scope level keeps only the unformatted text. Otherwise the raw,
            // unconverted arguments are listed after it; e.g. "Count %d" with "abc" gives "Count
            // %d {abc}".
            if (scope.level > 0) {
                format
            } else {
                // List the raw arguments after the message
                buildString {
                    append(format)
                    append(" {")
                    for (i in args.indices) {
                        try {
                            if (i > 0) append(", ")
                            append(args[i])
                        } catch (e: Throwable) {
                            Diagnostics.log(tag, "Argument toString failed", e, args = args)
                            append("<exception>")
                        }
                    }
                    append("}")
                }
            }
        }
    }

    fun formatThrowable(level: Int, tag: String, t: Throwable, newLine: Boolean = true): String {
        // A throwable seen before returns its cached description and timestamp instead of a second
        // stack trace.
        throwableCache[t]?.let {
            // Already formatted; return the cached description
            return if (newLine) "\n$it" else it
        }
        // The cache is emptied once it holds more than 16 entries, which bounds its size before
        // the next insert.
        if (throwableCache.size > 16) {
            throwableCache.clear()
        }
        val exceptionName = t.toString()
        val converter = converterFor(t::class.java)
        var resolved: String? = null
        if (converter != null) {
            resolved = Diagnostics.convert(converter, scope.locale, leveler, t, level, tag, true, null)
        }
        if (resolved == null) {
            resolved = exceptionName
        }
        // The cached form records when the throwable was first formatted, in milliseconds since
        // the epoch.
        throwableCache[t] = "$resolved [logged at ${System.currentTimeMillis()}]"

        return StringWriter().apply {
            val wr = PrintWriter(this, false)
            if (newLine) {
                wr.print(" \n")
            }
            // The converter's text is printed only when it differs from toString, because
            // printStackTrace already starts with that. Without newLine this gives e.g. "text:
            // java.lang.IllegalStateException: ..." followed by the trace.
            if (resolved != exceptionName) {
                wr.print(resolved)
                if (newLine) {
                    wr.print("\n")
                } else {
                    wr.print(": ")
                }
            }
            t.printStackTrace(wr)
            wr.close()
        }.toString()
    }

    fun formatRecord(rec: LogRecord, message: Any?, throwable: Throwable?,
            vararg args: Any?): String = formatWithThrowable(rec.level, rec.name, message, throwable, *args)

    /**
     * nullString chooses between "null" and the empty string for a null or blank result.
     */
    fun stringify(tag: String, message: Any?, nullString: Boolean = true): String {
        if (message != null) {
            when (message) {
                !is Int -> {
                    try {
                        val messageStr = message.toString()
                        return when {
                            messageStr.isNullOrBlank() -> if (nullString) "null" else ""
                            else -> messageStr
                        }
                    } catch (e: Throwable) {
                        Diagnostics.log(tag, "Message toString failed", e, args = arrayOf(message))
                        // A failing toString yields an empty message instead of propagating.
                        return ""
                    }
                }
                else -> {
                    // Message is an integer, treat as resource id
                    try {
                        // Without a context or resources, the number itself is returned.
                        scope.context?.resources?.getString(message)?.let {
                            return it
                        }
                        // No resource lookup possible; fall back to the number
                        return message.toString()
                    } catch (e: Resources.NotFoundException) {
                        // Not a resource id; indicate the number at least
                        Diagnostics.log(tag, "Message resolve failed", e, args = arrayOf(message))
                        // An unknown resource id becomes the number in angle brackets, e.g. <42>.
                        return "<$message>"
                    }
                }
            }
        }
        return if (nullString) {
            "null"
        } else {
            ""
        }
    }

    /**
     * Builds an array of the same length; an argument dropped by resolveValue becomes null at its
     * position.
     */
    fun convertArgs(level: Int, tag: String, vararg args: Any?) = Array(args.size) { ndx ->
        resolveValue(level, args[ndx])?.let { value ->
            // Already has compatible severity
            if (converters.isEmpty()) {
                // With an empty converter map, every value, arrays included, passes through
                // untouched.
                value // no converters..
            } else {
                // Object arrays become lists even when no converter is found later, so %s shows
                // e.g. [1, 2] rather than the default array text.
                val unwrapped = if (value is Array<*>) {
                    // Arrays are converted as lists
                    value.asList()
                } else value
                // A collection is typed by its first element. An empty collection, or one with a
                // null first element, falls back to the collection's own class.
                val type: Class<*> = when (unwrapped) {
                    is Collection<*> -> {
                        // Try to get converter based on first item (may be null)
                        val first = unwrapped.firstOrNull()
                        first?.let {
                            it::class.java
                        }
                    }
                    else -> null
                } ?: unwrapped::class.java

                val converter = converterFor(type)
                if (converter != null) {
                    // A matching converter is not applied here; it is wrapped with leveler, level,
                    // tag and value in a LazyValue.
                    LazyValue(leveler, level, tag, converter, unwrapped)
                } else {
                    // No converter; use unwrapped value
                    unwrapped
                }
            }
        }
    }

    fun formatWithScope(level: Int, tag: String, message: Any?, vararg args: Any?): String {
        val formatted = formatMessage(level, tag, message, *args)
        // The transform may rewrite the text; a null result keeps the formatted text.
        return scope.transform?.invoke(scope, formatted) ?: formatted
    }

    /** Find a converter */
    private fun findConverter(cls: Class<*>?): Pair<Converter<Any>?, Boolean>
            = when (cls) {
        // Any and null end the search as not found.
        null, Any::class.java -> {
            // Stop at Any or null
            Pair(null, false)
        }
        else -> {
            // Prefer converters for classes over interfaces
            var result: Pair<Converter<Any>?, Boolean>? = null
            // Search by class first
            val candidate = converters[cls]
            if (candidate != null) {
                result = Pair(candidate, true)
            } else if (converters.containsKey(cls)) {
                // A key whose value is null still counts as found, which ends the search with no
                // converter.
                result = Pair(null, true)
            } else {
                // Interfaces whose names start with java, android or kotlin are skipped.
                val interfaces = cls.interfaces.filter {
                    val name = it.name
                    !name.startsWith("java")
                            && !name.startsWith("android")
                            && !name.startsWith("kotlin")
                }
                // No converter by class; try interfaces
                for (interf in interfaces) {
                    // A class's own interfaces are searched before its superclass. For class B
                    // extends A implements I, with converters for both A and I, I's converter is
                    // chosen.
                    val found = findConverter(interf)
                    // Only a found result stops the loop, so an interface with no entry lets the
                    // next interface try.
                    if (found.second) {
                        result = found
                        break
                    }
                }
            }
            // Nothing found here; continue with the superclass
            result ?: findConverter(cls.superclass)
        }
    }

    override fun toString(): String = "Formatter[${System.identityHashCode(this)}; " +
            "converters: ${converters.size}]"
}
