/*
 * Fetches every batch through a Manager: call throws FailureException, while callCatching wraps
 * the result in an Outcome.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Client
import io.renbeza.client.Manager
import io.renbeza.client.catching
import io.renbeza.client.domain.Batch

/** Gets all batches. */
class GetBatches : TransactionAction {
    /**
     * Empty; it only lets the extensions be called as GetBatches.call.
     */
    companion object
}

suspend fun GetBatches.Companion.call(manager: Manager, requestCode: Long? = null): List<Batch> =
    manager.call(GetBatches(), requestCode)

suspend fun GetBatches.Companion.callCatching(client: Client) = catching { call(client.transactionManager) }
