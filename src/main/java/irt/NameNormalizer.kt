/*
 * Turns a constant name into a lower-case key; Locale.ROOT keeps the result independent of the
 * device language.
 */
package irt

import java.util.Locale

object NameNormalizer {
    /**
     * Drops a leading "FIELD_" and lower-cases, so "FIELD_THIS" gives "this".
     */
    fun normalise(name: String) = name.removePrefix("FIELD_").lowercase(Locale.ROOT)
}
