package io.renbeza.client.domain

import io.renbeza.client.Entity

enum class TransactionStates { COMPLETED, DECLINED, CANCELLED, FAILED }

enum class TransactionTypes { PURCHASE, REFUND, CANCELLATION, LOYALTY }

data class Aid(val aid: String, val name: String, val scheme: String)

/**
 * One transaction of a batch; [auditNumber] is its STAN, [receipt] is there when it was asked for.
 */
data class Transaction(
    val requestId: String,
    val batchNumber: String,
    val type: TransactionTypes,
    val state: TransactionStates,
    val amount: Amount,
    val aid: Aid,
    val auditNumber: Long,
    val entity: Entity,
    val receipt: Receipt? = null,
)
