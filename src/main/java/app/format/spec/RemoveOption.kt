/*
 * Remove option that compiles its regex at construction, so bad syntax throws
 * PatternSyntaxException at once.
 */
package app.format.spec

import java.util.regex.Pattern

class RemoveOption(regex: String): Option(REMOVE, 10), ValueOption {

    val pattern: Pattern = Pattern.compile(regex)

    override fun toString() = super.toString() + "=${this.pattern}"

    override val value get() = pattern
}
