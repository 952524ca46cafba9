/*
 * Locale option that rejects blank tags and accepts underscores, turning for example 'en_GB' into
 * 'en-GB' before Locale.forLanguageTag.
 */
package app.format.spec

import java.util.Locale

class LocaleOption(languageTag: String): Option(LOCALE, 5), ValueOption {

    val locale: Locale

    init {
        if (languageTag.isBlank()) throw IllegalArgumentException()
        this.locale = Locale.forLanguageTag(languageTag.replace("_", "-"))
    }

    override fun toString() = "${super.toString()}=${this.locale}"

    override val value get() = locale
}
