/*
 * Fetches one transaction by request id, with an optional locale that Manager.call stores in the
 * request's options.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Client
import io.renbeza.client.Manager
import io.renbeza.client.catching
import io.renbeza.client.domain.Transaction
import java.util.Locale

/** Gets the transaction of a request, or null; with a locale, with its receipt in that locale. */
class GetTransaction(val requestId: String) : TransactionAction {
    companion object
}

suspend fun GetTransaction.Companion.call(manager: Manager, requestId: String, locale: Locale? = null): Transaction? =
    manager.call(GetTransaction(requestId), locale = locale)

/**
 * Passes no locale, so the request's options carry a null locale.
 */
suspend fun GetTransaction.Companion.callCatching(client: Client, requestId: String) =
    catching { call(client.transactionManager, requestId) }
