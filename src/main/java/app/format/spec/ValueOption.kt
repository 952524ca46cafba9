/*
 * Exposes one value of any type, and that value may be null.
 */
package app.format.spec

interface ValueOption {
    val value: Any?
}
