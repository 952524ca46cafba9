/*
 * Drives one request through its hooks. It builds an id and options, asks the service, turns
 * service failures into FailureException and lets a chunk callback cancel the request. onComplete
 * and onFinal always run at the end.
 */
package io.renbeza.client

import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Runs a Request for an action against the payment service and calls the action back.
 */
class Manager(private val service: PaymentService) {

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> call(action: Action, requestCode: Long? = null, locale: Locale? = null): T {
        val request = Request(UUID.randomUUID().toString(), action)
        action.onRequest(request)
        val options = RequestOptions(requestCode, locale)
        request.options = options
        action.onRequestOptions(request, options)
        var result: Any? = null
        try {
            // Progress texts are dropped unless the action is a ProcessingAction that asks for
            // them.
            val updates = action is ProcessingAction && action.processingUpdates
            result = try {
                service.answer(request) { text -> if (updates) action.onProcessing(request, text) }
            } catch (failure: Failure) {
                if (action is FailureHandler) action.onFailure(this, request, failure)
                throw FailureException(failure, request.id)
            }
            val chunk = chunk(result)
            if (chunk != null && action is CallbackMethod) {
                var cancelled = false
                // cancel() only sets the flag, and the flag is checked after onCallback returns.
                action.onCallback(request, result, chunk, chunk.chunk) { cancelled = true }
                if (cancelled) {
                    // result is already set, so onComplete and onFinal still receive it for a
                    // cancelled request.
                    action.onAbort(request, true, null)
                    throw CancellationException("Cancelled: ${request.id}")
                }
            }
            action.onSuccess(request, result)
            // The cast is unchecked, so a result of another type fails only where the caller uses
            // it as T.
            return result as T
        } finally {
            // Runs on success, failure and cancellation; result is still null when the service
            // threw.
            action.onComplete(this, requestCode, request, result)
            action.onFinal(this, requestCode, request, result)
        }
    }
}
