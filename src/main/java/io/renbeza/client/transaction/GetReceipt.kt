/*
 * Asks for one request's receipt in a locale, which Manager.call puts into the request's options.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Client
import io.renbeza.client.Manager
import io.renbeza.client.catching
import io.renbeza.client.domain.Receipt
import java.util.Locale

/** Gets the receipt of a request, or null, in the locale asked for where there is one. */
class GetReceipt(val requestId: String) : TransactionAction {
    /**
     * Exists only as the receiver for the call extensions.
     */
    companion object
}

suspend fun GetReceipt.Companion.call(manager: Manager, requestId: String, locale: Locale?): Receipt? =
    manager.call(GetReceipt(requestId), locale = locale)

/**
 * locale has no default here and is passed on unchanged; null is allowed.
 */
suspend fun GetReceipt.Companion.callCatching(client: Client, requestId: String, locale: Locale?) =
    catching { call(client.transactionManager, requestId, locale) }
