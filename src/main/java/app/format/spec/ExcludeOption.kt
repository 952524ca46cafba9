/*
 * Exclude option holding a NamedPattern, built directly, parsed from ':name=regex' text, or
 * created from a separate regex and name.
 */
package app.format.spec

class ExcludeOption(val pattern: NamedPattern): Option(EXCLUDE, 11), ValueOption {

    constructor(regex: String): this(NamedPattern.parse(regex))

    constructor(regex: String, name: String?): this(NamedPattern.create(regex, name))

    override fun toString() = super.toString() + "=${pattern}"

    override val value get() = pattern
}
