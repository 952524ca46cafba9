/*
 * Stand-in for the payment service the client asks (a host that cannot be had here). It keeps the
 * batches, transactions and receipts it is given in memory and answers each request by computing
 * from them. When stopped, it answers with a Failure.
 */
package standin

import io.renbeza.client.ChunkedList
import io.renbeza.client.Failure
import io.renbeza.client.PaymentService
import io.renbeza.client.Request
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers only GetBatches, GetTransactions, GetTransaction and GetReceipt. Lists come back as
 * their first page of at most pageSize items, and transactions are filtered by any given batch,
 * tier and entity, highest audit number first. A transaction found under a request locale carries
 * its receipt.
 */
class InMemoryPaymentService(private val pageSize: Int = 50) : PaymentService {
    private val batches = CopyOnWriteArrayList<Batch>()
    private val transactions = CopyOnWriteArrayList<Transaction>()
    private val receipts = CopyOnWriteArrayList<Receipt>()

    @Volatile
    var stopped = false

    fun add(batch: Batch) = batches.add(batch)

    fun add(transaction: Transaction) = transactions.add(transaction)

    fun add(receipt: Receipt) = receipts.add(receipt)

    override fun answer(request: Request, progress: (String) -> Unit): Any? {
        if (stopped) throw Failure("STOPPED", "The payment service is stopped", Locale.ENGLISH)
        progress("Processing ${request.id}")
        val locale = request.options?.locale
        return when (val action = request.action) {
            is GetBatches -> page(batches)
            is GetTransactions -> page(transactions.filter {
                (action.batchNumber == null || it.batchNumber == action.batchNumber) &&
                    (action.origin == null || it.entity.tier == action.origin) &&
                    (action.entity == null || it.entity == action.entity)
            }.sortedByDescending { it.auditNumber })
            is GetTransaction -> transactions.find { it.requestId == action.requestId }?.let { found ->
                if (locale == null) found else found.copy(receipt = receipt(found.requestId, locale))
            }
            is GetReceipt -> receipt(action.requestId, locale)
            else -> throw Failure("UNSUPPORTED", "Not supported: ${action.javaClass.simpleName}", Locale.ENGLISH)
        }
    }

    /** The first page; capped when more exist. */
    private fun <T> page(all: List<T>) = all.size.let { size ->
        val end = minOf(size, pageSize)
        ChunkedList(all.subList(0, end).toList(), ChunkedList.Chunk(0, 0, end, end == size, end < size))
    }

    /** The request's receipt in the locale, else in another one it has. */
    private fun receipt(requestId: String, locale: Locale?) = receipts.filter { it.requestId == requestId }.let { all ->
        all.find { it.locale == locale } ?: all.firstOrNull()
    }
}
