/*
 * Lets a single message argument override the message's level.
 */
package logapi

/**
 * A message argument that carries its own level; [minimum] is the lowest scope level it shows at.
 */
interface Severity {
    val level: Int?
    val minimum: Int?
}
