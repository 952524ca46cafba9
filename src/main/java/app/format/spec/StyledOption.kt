package app.format.spec

/**
 * Styled options form the group that prints bare.
 */
abstract class StyledOption(name: String, order: Int) : Option(name, order)
