/*
 * Describes a transaction with its type, state, amount, card application and origin, and renders
 * it into an output type.
 */
package io.renbeza.client.domain

import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes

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
) : Output<Transaction> {

    /**
     * this.type is needed because the parameter type shadows the property. entity is split into
     * origin and entity fields, and receipt is passed with ifNull false so a missing one is left
     * out.
     */
    override fun <R> toOutput(type: OutputType<R>, index: Int?): R = type.output()
        .append("requestId", requestId).append("batchNumber", batchNumber).append("type", this.type)
        .append("state", state).append("amount", amount).append("aid", aid).append("auditNumber", auditNumber)
        .append("origin", entity.tier).append("entity", entity.name).append("receipt", receipt, false).content()

    override fun toString() = toOutput(OutputTypes.JSON)
}
