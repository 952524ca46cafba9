/*
 * Lets a domain value render itself into any kind of output, names the output kinds with factories
 * for fresh writers, and provides a blank-text check.
 */
package io.renbeza.client

import json.AbstractOutput
import json.JsonOutput

/** A value of type T that writes itself as an output of any type. */
interface Output<T> {
    fun <R> toOutput(type: OutputType<R>, index: Int? = null): R
}

/** A kind of output and how to make one. */
class OutputType<T>(val name: String, private val create: () -> AbstractOutput<T>) {
    /**
     * Calls the factory every time, so each output gets a writer of its own.
     */
    fun output() = create()

    override fun toString() = name
}

object OutputTypes {
    @JvmField
    val JSON = OutputType("json") { JsonOutput() }

    /** JSON with display texts for people. */
    @JvmField
    val JSON_DISPLAY: OutputType<String> = OutputType("json+display") { JsonOutput(JSON_DISPLAY) }
}

object ClientUtil {
    /** True for a missing or blank text. */
    @JvmStatic
    fun notAvailable(value: String?) = value.isNullOrBlank()
}
