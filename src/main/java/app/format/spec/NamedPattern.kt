/*
 * Pairs a compiled regex with an optional name, read from ':name=regex' text or a bare regex. The
 * keyword 'this' stands for no pattern (null) and needs a name. Every rejection surfaces as
 * IllegalArgumentException.
 */
package app.format.spec

import irt.NameNormalizer
import irt.PatternRules
import java.util.regex.Pattern

class NamedPattern(val pattern: Pattern?, val name: String? = null) {

    companion object {

        const val THIS_KEYWORD = "this"

        @JvmStatic
        fun parse(nameAndRegex: String): NamedPattern =
            if (nameAndRegex[0] == ':') {
                // ':amount=\d+' splits at the first '=' into the name 'amount' and the regex
                // '\d+'; a leading ':' with no '=' keeps the whole text, colon included, as the
                // regex.
                val i = nameAndRegex.indexOf('=')
                if (i != -1) {
                    create(nameAndRegex.substring(i + 1), nameAndRegex.substring(1, i))
                } else {
                    create(nameAndRegex, null)
                }
            } else {
                create(nameAndRegex, null)
            }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun create(regex: String, name: String? = null) =
            if (name != null && name.startsWith("FIELD_") && !PatternRules.isReserved(NameNormalizer.normalise(name)))
                throw IllegalArgumentException("!$name=$regex")
            else if (regex == THIS_KEYWORD && (name == null || name.isBlank()))
                throw IllegalArgumentException("'this' requires a name")
            else {
                try {
                    NamedPattern(if (regex == THIS_KEYWORD) null else Pattern.compile(regex), name)
                } catch (e: IllegalArgumentException) {
                    // PatternSyntaxException is an IllegalArgumentException and passes through
                    // unchanged; any other exception is wrapped with the regex as its message.
                    throw e
                } catch (e: Exception) {
                    throw IllegalArgumentException(regex, e)
                }
            }
    }

    override fun toString() = if (this.name == null) this.pattern.toString() else "$name=${this.pattern?.toString() ?: "this"}"
}
