/*
 * Builds JSON object text one field at a time into a StringBuilder. Each appendField call goes
 * through appendValue to encode, which renders the value as a JSON fragment by checking its
 * runtime type. Nested values are rendered by recursive encode calls, and strings are escaped by
 * the companion's quote. The buffer and the start offset are shared state: fields must all be
 * appended before finish, which adds the closing brace. Empty or null values that the caller asked
 * to drop make encode return "", so nothing at all is written for that field.
 */
package json

import android.content.ComponentName
import android.os.PersistableBundle
import app.common.Named
import app.common.ServerTime
import payment.PaymentToken
import payment.ProcessorInfo
import payment.SchemeToken
import io.renbeza.client.ClientUtil
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import model.values.NameValue
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import items.ItemRecord
import paging.PageChunk

/**
 * The superclass receives OutputTypes.JSON as its first argument and the given type as its second.
 * A supplied json builder is appended to rather than replaced.
 */
class JsonOutput(type: OutputType<String> = OutputTypes.JSON, json: StringBuilder? = null) : AbstractOutput<String>(OutputTypes.JSON, type) {

    companion object Strings {
        // JSON escapes for ASCII control characters, the double quote and the backslash
        private val escapeTable: Array<String?> = arrayOfNulls<String>(128).apply { for (i in 0..31) this[i] = String.format("\\u%04x", i) }.apply {
            this[0x22] = "\\\""
            this[0x5c] = "\\\\"
            this[0x09] = "\\t"
            this[0x08] = "\\b"
            this[0x0a] = "\\n"
            this[0x0d] = "\\r"
        }

        /**
         * Only the first and last characters are checked, so "{a}" counts as an object even when
         * it is not valid JSON. An empty value gives false.
         */
        fun isObject(value: CharSequence): Boolean = value.isNotEmpty() && value[0] == '{' && value[value.length - 1] == '}'

        /**
         * A value that looks like an object is returned unquoted and unescaped. Anything else is
         * wrapped in quotes with table escapes plus U+2028 and U+2029 escaped. For example, a,
         * newline, b becomes "a\nb" with a literal backslash-n. Other non-ASCII characters are
         * copied unchanged.
         */
        fun quote(value: CharSequence): String {
            if (isObject(value)) return value.toString()
            val length = value.length
            var begin = 0
            val builder = StringBuilder("\"")
            for (index in 0 until length) {
                val cc = value[index]
                val replacement: String = when {
                    // A null table entry continues the loop, so the character stays part of the
                    // pending run.
                    cc < '\u0080' -> escapeTable[cc.code] ?: continue
                    cc == '\u2028' -> "\\u2028"
                    cc == '\u2029' -> "\\u2029"
                    else -> continue
                }
                // Runs of unescaped characters are copied in one call. For a"b this copies "a",
                // then \", then "b" after the loop.
                if (begin < index)
                    builder.append(value, begin, index)
                builder.append(replacement)
                begin = index + 1
            }
            if (begin < length)
                builder.append(value, begin, length)
            builder.append("\"")
            return builder.toString()
        }
    }

    /**
     * Holds everything written so far, including any text the supplied builder already contained.
     */
    val buffer: StringBuilder = json ?: StringBuilder()

    // Where this output's object starts: a supplied builder keeps what it already held.
    private val start = buffer.length

    /**
     * Quoting is requested only for CharSequence values, and the first attempt is made with retry
     * false.
     */
    override fun appendField(name: String?, value: Any?, ifNull: Boolean) {
        // The first field written opens the object and later fields are preceded by a comma; a
        // dropped field writes nothing. finish adds the closing brace.
        appendValue(name, value, if (buffer.length == start) "{" else ",", value is CharSequence, ifNull, false)
    }

    /**
     * The new output has the same type and a fresh, empty buffer; none of the contents are copied.
     */
    override fun copy() = JsonOutput(type)

    /**
     * Elements are encoded with no name and with their index, using the default ifNull true, so
     * null elements become null. For example, [1,2] encodes as [1,2]. When ifNull is false, an
     * empty iterable returns null so that the caller can drop it.
     */
    fun encode(iterable: Iterable<*>, ifNull: Boolean): CharSequence? {
        val out = StringBuilder("[")
        iterable.withIndex().forEach { (index, value) ->
            out.append(encode(null, value, index, if (index == 0) "" else ","))
        }
        return if (out.length > 1 || ifNull) out.append(']') else null
    }

    /**
     * The checks run in order and the first matching type wins. A null value with ifNull false, or
     * an empty collection, map or bundle with ifNull false, makes the function return "" with no
     * prefix or name.
     */
    fun encode(name: String?, value: Any?, index: Int? = null, prefix: String = ",",
               quote: Boolean = (value is CharSequence), ifNull: Boolean = true): String {
        // The encoded value, prefixed below with the separator and the optional field name
        val encoded: Any = run encoded@{
            if (value == null) {
                if (!ifNull) return ""
                return@encoded "null"
            }
            if (value is Wrapper) return@encoded output(value, index).content()
            // Another output is handled by encoding its content again as an unnamed value with an
            // empty prefix.
            if (value is AbstractOutput<*>) return@encoded encode(null, value.content(), index, "")
            if (value is Output<*>) return@encoded value.toOutput(outputType(), index)
            if (value is Country) {
                // The language is encoded recursively with ifNull true, so a missing language is
                // written as null.
                var obj = "{\"alpha2\":\"${value.alpha2}\",\"alpha3\":\"${value.alpha3}\",\"numeric\":${value.numeric},\"language\":${encode(null, value.language, prefix = "")}"
                // The display key is added only when displayText gives a non-null result.
                // Currency, Date, TimeZone and Amount below follow the same pattern.
                val display = displayText(value)
                if (display != null)
                    obj += ",\"display\":${quote(display)}}"
                else
                    obj += "}"
                return@encoded obj
            }
            if (value is Currency) {
                var obj = "{\"code\":\"${value.currencyCode}\",\"numeric\":${value.numericCode}"
                val display = displayText(value)
                if (display != null)
                    obj += ",\"display\":${quote(display)}}"
                else
                    obj += "}"
                return@encoded obj
            }
            if (value is Date) {
                // time holds epoch milliseconds, timeUtc comes from ServerTime.DateFormatter, and
                // timeLocal is the quoted Date.toString text.
                var obj = "{\"time\":${value.time},\"timeUtc\":\"${ServerTime.DateFormatter.formatDate(value)}\",\"timeLocal\":${quote(value.toString())}"
                val display = displayText(value)
                if (display != null)
                    obj += ",\"display\":${quote(display)}}"
                else
                    obj += "}"
                return@encoded obj
            }
            if (value is TimeZone) {
                var obj = "{\"id\":\"${value.id}\",\"observesDaylightTime\":${value.observesDaylightTime()}"
                val display = displayText(value)
                if (display != null)
                    obj += ",\"display\":${quote(display)}}"
                else
                    obj += "}"
                return@encoded obj
            }
            if (value is Amount) {
                // The amount is written as its minor value, and the currency is encoded as its own
                // nested object.
                var obj = "{\"value\":${value.minor},\"currency\":${encode(null, value.currency, prefix = "")}"
                val display = displayText(value)
                if (display != null)
                    obj += ",\"display\":${quote(display)}}"
                else
                    obj += "}"
                return@encoded obj
            }
            if (value is ProcessorInfo) {
                var obj = "{\"id\":\"${value.id}\",\"processor\":\"${value.processor}\""
                // name is written only when it is available and differs from the processor's own
                // name.
                obj += if (!ClientUtil.notAvailable(value.name) && value.name != value.processor.name) ",\"name\":\"${value.name}\"}" else "}"
                return@encoded obj
            }
            if (value is Aid) {
                return@encoded when {
                    !ClientUtil.notAvailable(value.scheme) -> "{\"aid\":\"${value.aid}\",\"name\":\"${value.name}\",\"scheme\":\"${value.scheme}\"}"
                    else -> "{\"aid\":\"${value.aid}\",\"name\":\"${value.name}\"}"
                }
            }
            // A batch type is written as its quoted toString text.
            if (value is BatchType) return@encoded "\"${value}\""
            if (value is PageChunk<*>) {
                return@encoded "{\"chunk\":${value.chunk},\"start\":${value.start},\"end\":${value.end},\"last\":${value.last},\"capped\":${value.capped}}"
            }
            if (value is ItemRecord) {
                // Each flag appears only when it is true, so false flags are simply left out.
                var obj = "{\"id\":${value.id},\"name\":${encode(null, value.name, prefix = "")}"
                if (value.unexpected)
                    obj += ",\"unexpected\":true"
                if (value.main)
                    obj += ",\"main\":true"
                obj += "}"
                return@encoded obj
            }
            if (value is Scheme) {
                var obj = "{\"id\":${value.id}"
                obj += if (!ClientUtil.notAvailable(value.name)) ",\"name\":\"${value.name}\"}" else "}"
                return@encoded obj
            }
            if (value is ServerTime) {
                // Server, device and adjusted times are each written as the full Date object
                // above, and the time zone uses the TimeZone branch.
                val serverTime = encode(null, Date(value.serverTime), prefix = "")
                val deviceTime = encode(null, Date(value.deviceTime), prefix = "")
                val adjusted = encode(null, Date(value.adjust()), prefix = "")
                val timeZone = encode(null, value.defaultTimeZone, prefix = "")
                val skew = value.skewIn()
                return@encoded "{\"server\":${serverTime},\"device\":${deviceTime},\"estimated\":${adjusted},\"timeZone\":${timeZone},\"skew\":${skew}}"
            }
            if (value is Locale) {
                return@encoded "{\"country\":\"${value.country}\",\"language\":\"${value.language}\"}"
            }
            // The local value shadows the outer one from here on. Only the parts that are non-null
            // are written, and when both are null the result is null.
            if (value is NameValue) {
                val name = value.name
                val value = value.value
                if (name == null)
                    if (value == null)
                        return@encoded "null"
                    else
                        return@encoded "{\"value\":\"${value}\"}"
                else if (value != null)
                    return@encoded "{\"name\":\"${name}\",\"value\":\"${value}\"}"
                else
                    return@encoded "{\"name\":\"${name}\"}"
            }
            if (value is PaymentToken) {
                val scheme = encode(null, value.scheme, prefix = "")
                val partialPan = value.partialPan
                // A missing partial PAN is written as null; otherwise it goes through quote.
                val partialPanStr = if (partialPan != null) quote(partialPan) else "null"
                val aid = encode(null, value.aid, prefix = "")
                return@encoded "{\"token\":\"${value.token}\",\"scheme\":${scheme},\"partialPan\":${partialPanStr},\"aid\":${aid}}"
            }
            if (value is PaymentServiceProvider) {
                var obj = "{\"id\":\"${value.id}\""
                obj += if (!ClientUtil.notAvailable(value.name)) ",\"name\":\"${value.name}\"}" else "}"
                return@encoded obj
            }
            if (value is CardToken) {
                val provider = encode(null, value.provider, prefix = "")
                return@encoded "{\"token\":\"${value.token}\",\"provider\":${provider}}"
            }
            if (value is SchemeToken) {
                val scheme = encode(null, value.scheme, prefix = "")
                return@encoded "{\"token\":\"${value.token}\",\"scheme\":${scheme}}"
            }
            if (value is ErrorInfo) {
                val message = encode(null, value.message, prefix = "")
                val locale = encode(null, value.locale, prefix = "")
                return@encoded "{\"code\":\"${value.code}\",\"message\":${message},\"locale\":${locale}}"
            }
            // The pair's parts become "name" and "value" keys, and a null part is left out. For
            // example, ("a", 1) gives {"name":"a","value":1}, while (null, null) gives null.
            if (value is Pair<*, *>) {
                val (first, second) = value
                val nameField = if (first == null) null else "\"name\":" + encode(null, first, prefix = "")
                val valueField = if (second == null) null else "\"value\":" + encode(null, second, prefix = "")
                val builder = if (first == null) {
                    if (second == null)
                        return@encoded "null"
                    else
                        StringBuilder("{").append(valueField)
                } else {
                    if (second == null)
                        StringBuilder("{").append(nameField)
                    else
                        StringBuilder("{").append(nameField).append(",").append(valueField)
                }
                return@encoded builder.append("}").toString()
            }
            if (value is ComponentName) {
                return@encoded "{\"packageName\":\"${value.packageName}\",\"className\":\"${value.className}\"}"
            }
            // This check comes before the Enum check, so an enum that implements Named is written
            // with Named's name.
            if (value is Named) {
                return@encoded "\"${value.name}\""
            }
            if (value is Enum<*>) {
                return@encoded "\"${value.name}\""
            }
            if (value is Class<*>) {
                return@encoded "\"${value.name}\""
            }
            // The elvis return exits encode itself, so an empty collection dropped under ifNull
            // false writes neither the prefix nor the name.
            if (value is Collection<*>) {
                return@encoded encode(value, ifNull) ?: return ""
            }
            // Primitive arrays are wrapped as lists and share the iterable path. CharArray
            // elements become Char values, which the string branch below quotes.
            if (value is Array<*>) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is IntArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is LongArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is ByteArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is ShortArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is DoubleArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is CharArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            if (value is BooleanArray) {
                return@encoded encode(value.asList(), ifNull) ?: return ""
            }
            // Keys become field names through toString, and the first entry carries the "{"
            // prefix. Null values are kept as null because each entry uses ifNull true. For
            // example, {a=1, b=null} gives {"a":1,"b":null}. A length of zero after the loop means
            // the map was empty.
            if (value is Map<*, *>) {
                val map = value.entries
                return@encoded with(StringBuilder()) {
                    map.withIndex().forEach { (index, e) ->
                        val (k, v) = e
                        append(encode(k.toString(), v, index, when (index) {
                            0 -> "{"
                            else -> ","
                        }))
                    }
                    when {
                        length != 0 -> append('}')
                        ifNull -> append("{}")
                        else -> return ""
                    }
                }
            }
            // This works the same way as the map branch, reading each key of the bundle.
            if (value is PersistableBundle) {
                return@encoded with(StringBuilder()) {
                    value.keySet().withIndex().forEach { (index, it) ->
                        append(encode(it, value[it], index, when (index) {
                            0 -> "{"
                            else -> ","
                        }))
                    }
                    when {
                        length != 0 -> append('}')
                        ifNull -> append("{}")
                        else -> return ""
                    }
                }
            }
            // This is after the specific types, so CharSequence values are escaped with quote. An
            // existing {...} object passes through unchanged. A Char, as in a CharArray, is a string too.
            if (value is CharSequence || value is Char) {
                return@encoded quote(value.toString())
            }
            // This is reached only when a caller passes quote true for a value that is not a
            // string. The default is false here because CharSequence values returned above.
            if (quote) {
                return@encoded "\"${value}\""
            }
            // Numbers, booleans and any other type are written as their raw toString text.
            value.toString()
        }
        // For example, the name id, the value 5 and the prefix "," give ,"id":5.
        return if (name == null) prefix + encoded else prefix + "\"" + name + "\":" + encoded
    }

    /**
     * The buffer is appended only after encode finishes, so a failed attempt writes nothing. A
     * ConcurrentModificationException raised while iterating a collection or map triggers one
     * retry with retry true. A second failure is rethrown.
     */
    fun appendValue(name: String?, value: Any?, prefix: String, quote: Boolean, ifNull: Boolean, retry: Boolean) {
        try {
            val jsonValue = encode(name, value, prefix = prefix, quote = quote, ifNull = ifNull)
            buffer.append(jsonValue)
        }
        catch (e: ConcurrentModificationException) {
            if (retry) throw e
            appendValue(name, value, prefix, quote, ifNull, true)
        }
    }

    /**
     * Appending the closing brace changes the buffer, so each call adds another '}'. An output
     * with no field written gives {}.
     */
    override fun finish(): String = buffer.append(if (buffer.length == start) "{}" else "}").toString()

    /**
     * The text includes any content the supplied builder held before this output's start.
     */
    override fun toString(): String = "${outputType()}=$buffer"
}
