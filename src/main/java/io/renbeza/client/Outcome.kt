/*
 * Holds either a call's value or its FailureException, with helpers to destructure it, convert it
 * to Result and run a call while catching only that exception.
 */
package io.renbeza.client

/**
 * What callCatching returns: the value, or the FailureException of a failed call.
 */
class Outcome<out T>(val value: T?, val exception: FailureException?)

operator fun <T> Outcome<T>.component1(): T? = value

operator fun <T> Outcome<T>.component2(): FailureException? = exception

fun <T> toResult(outcome: Outcome<T>): Result<T?> =
    outcome.exception?.let { Result.failure(it) } ?: Result.success(outcome.value)

/** True for a successful result that holds null. */
fun isSuccessNull(result: Result<*>) = result.isSuccess && result.getOrNull() == null

internal suspend fun <T> catching(call: suspend () -> T): Outcome<T> = try {
    Outcome(call(), null)
} catch (e: FailureException) {
    // Other exceptions, cancellation included, propagate out of catching.
    Outcome(null, e)
}
