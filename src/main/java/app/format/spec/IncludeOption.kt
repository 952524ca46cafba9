/*
 * Include option with order 12, so it sorts right after exclude (11); its pattern comes from parse
 * or create.
 */
package app.format.spec

class IncludeOption(val pattern: NamedPattern): Option(INCLUDE, 12), ValueOption {

    constructor(regex: String): this(NamedPattern.parse(regex))

    constructor(regex: String, name: String?): this(NamedPattern.create(regex, name))

    override fun toString() = super.toString() + "=${pattern}"

    override val value get() = pattern
}
