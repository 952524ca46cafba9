/*
 * Anything logged that carries a level; LogRecord implements it.
 */
package logapi

interface Record {
    val level: Int
}
