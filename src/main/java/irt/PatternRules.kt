/*
 * Collects, once on first use, the values of Option's static String fields plus NamedPattern's
 * keyword. It checks texts against them by exact, case-sensitive match.
 */
package irt

import app.format.spec.NamedPattern
import app.format.spec.Option
import java.lang.reflect.Modifier

/**
 * Reserves the names the spec already gives a meaning: Option's names and NamedPattern's keyword.
 */
object PatternRules {

    const val name = "reserved names"

    private val reserved: Set<String> = Option::class.java.declaredFields
        .filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }
        .map { it.get(null) as String }
        .toSet() + NamedPattern.THIS_KEYWORD

    fun isReserved(text: String) = text in reserved
}
