/*
 * Lets a value write itself into an output; AbstractOutput.output calls it on a fresh copy.
 */
package json

/** A value that writes itself into an output. */
interface Wrapper {
    fun writeTo(output: AbstractOutput<*>, index: Int?)
}
