/*
 * Lists transactions filtered by batch, origin tier and entity; the filters travel as properties
 * of the action that the request carries.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Manager
import io.renbeza.client.Tier
import io.renbeza.client.catching
import io.renbeza.client.domain.Transaction

/** Gets a batch's transactions (all batches' when [batchNumber] is null) of an origin or entity. */
class GetTransactions(val batchNumber: String?, val origin: Tier?, val entity: Entity?) : TransactionAction {
    /**
     * Receiver for the call extensions.
     */
    companion object
}

/**
 * requestCode reaches RequestOptions and the onComplete and onFinal hooks; callCatching leaves it
 * null.
 */
suspend fun GetTransactions.Companion.call(manager: Manager, batchNumber: String?, origin: Tier?, entity: Entity?,
                                           requestCode: Long? = null): List<Transaction> =
    manager.call(GetTransactions(batchNumber, origin, entity), requestCode)

suspend fun GetTransactions.Companion.callCatching(client: Client, batchNumber: String?, origin: Tier?, entity: Entity?) =
    catching { call(client.transactionManager, batchNumber, origin, entity) }
