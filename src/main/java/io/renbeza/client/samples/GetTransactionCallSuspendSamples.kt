/*
 * Sample routines that fetch batches, transactions and receipts through the client's transaction
 * API in three calling styles. The outcome style (`callCatching`, given the client) destructures
 * into a value and a `FailureException`. The exception style (`call`, given
 * `client.transactionManager`) throws `FailureException`, which each such routine catches and
 * logs. The result style wraps an outcome with `toResult`. Every routine reads `client.log` once
 * and reports success, emptiness or failure through it. `getBatchesSample` chains into
 * `getTransactionsSample` for the first batch, and `getEndOfDaySample` fetches batches, then each
 * batch's transactions, and sums the completed ones per scheme.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.chunk
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.isSuccessNull
import io.renbeza.client.toResult
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GetTransactionCallSuspendSamples {

    /**
     * Make a `GetBatches` call - outcome variant - to fetch all batches and log them, or log the failure.
     */
    @Suppress("unused")
    suspend fun getBatchesOutcomeSample(client: Client) {
        val log = client.log

        // The outcome destructures into the batch list and a `FailureException`, and the exception
        // is tested first, so a failure is reported even if a list is also present.
        GetBatches.callCatching(client).let { (batches, exception) ->
            when {
                exception != null -> {
                    // The failure is logged with the exception's own error and request ID rather
                    // than a message built here.
                    log(exception.error, "Could not get batches: %s", exception.requestId)
                }
                // `isNullOrEmpty` covers both a null list and an empty one, and its contract
                // smart-casts `batches` to non-null for the `size` read in the else branch.
                batches.isNullOrEmpty() -> {
                    log("No batches")
                }
                else -> {
                    log("Got %d batch(es): %s", batches.size, batches)
                }
            }
        }
    }

    /**
     * Make a `GetBatches` call - exception variant - to fetch all batches. If any batch exists, the
     * transactions of the first batch are fetched as well.
     */
    @Suppress("unused")
    suspend fun getBatchesSample(client: Client) {
        val log = client.log

        try {
            // This variant takes the transaction manager instead of the client, returns a non-null
            // list and signals failure by throwing `FailureException`, which the catch below
            // handles.
            val batches = GetBatches.call(client.transactionManager)

            // The early return means `batches.get(0)` below never runs on an empty list.
            if (batches.isEmpty()) {
                log("No batches")
                return
            }

            log("Got %d batch(es): %s", batches.size, batches)

            // lists the transactions of the first batch
            getTransactionsSample(client, batchNumber = batches.get(0).batchNumber)
        } catch (exception: FailureException) {
            // `getTransactionsSample` catches its own `FailureException`, so this handler reports
            // only failures of the batch fetch.
            log(exception, "Could not get batches")
        }
    }

    /**
     * Logs an end-of-day report per date: batches are fetched, optionally filtered by [endOfDayDate]
     * (formatted as `dd-MM-yyyy`) and grouped by date. For each batch the completed purchases, refunds and
     * other transactions are summed per scheme, using [origin] or [entity] to select the transactions.
     */
    @Suppress("unused")
    suspend fun getEndOfDaySample(
        client: Client,
        requestCode: Long? = 42L,
        endOfDayDate: String? = null,
        origin: Tier? = null,
        entity: Entity? = null,
        locale: Locale = Locale.getDefault()
    ) {
        val log = client.log

        try {
            // One formatter serves both the date filter and the grouping, so `endOfDayDate` must
            // use the same pattern: two-digit day, two-digit month, four-digit year, separated by
            // hyphens.
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", locale)

            // `requestCode` is passed unchanged here and to every `GetTransactions` call below.
            val allBatches = GetBatches.call(client.transactionManager, requestCode)

            // The chunk result is read only for its `capped` flag; a null result is reported as a
            // plain count.
            val allBatchesChunked = chunk(allBatches)

            // A null `endOfDayDate` keeps every batch; otherwise the match is exact string
            // equality, so a date without leading zeros matches nothing.
            val filteredBatches =
                allBatches.filter { batch -> endOfDayDate == null || dateFormat.format(Date(batch.date)) == endOfDayDate }

            // one report per date, in order of first appearance
            val filteredBatchesByDate =
                filteredBatches.groupBy { batch -> dateFormat.format(batch.date) }

            // The header is logged even when no batch passes the filter, in which case the date
            // loop below never runs.
            log("Date:             %s", endOfDayDate ?: "any")

            // When both are given, `entity` is shown in place of `origin`, though both are still
            // passed to every `GetTransactions` call.
            if (entity != null) {
                log("Entity:           %s", entity)
            } else {
                log("Origin:           %s", origin ?: "any")
            }

            log("Locale:           %s", locale)

            if (allBatchesChunked != null && allBatchesChunked.capped) {
                log("All batches:      %d (capped!)", allBatches.size)
            } else {
                log("All batches:      %d", allBatches.size)
            }

            log("Filtered batches: %d", filteredBatches.size)

            // Each batch within a date gets its own block and its own totals; totals are never
            // combined across batches of the same date.
            for ((eachDate, eachDateBatches) in filteredBatchesByDate) {
                log("End-of-day report date: %s", eachDate)
                log("----------------------------------")

                for (eachDateBatch in eachDateBatches) {
                    // One suspending call per filtered batch runs in sequence; a
                    // `FailureException` from any of them ends the whole report at the outer
                    // catch.
                    val allTransactions = GetTransactions.call(
                        client.transactionManager,
                        eachDateBatch.batchNumber,
                        origin,
                        entity,
                        requestCode
                    )

                    // When available, the chunk's `end` is logged as the transaction count instead
                    // of the list size.
                    val allTransactionsChunked = chunk(allTransactions)
                    // Only COMPLETED transactions feed the per-scheme sums; those in other states
                    // appear only in the "All transactions" count.
                    val allCompletedTransactions = allTransactions.filter { transaction -> transaction.state == TransactionStates.COMPLETED }

                    // A zero amount in the batch currency seeds the three totals and stands in for
                    // any scheme that has no entry in a category.
                    val sumOfNoneAmounts = amountOf(0L, eachDateBatch.currency)
                    // All three running totals are declared inside the batch loop, so they restart
                    // at zero for every batch.
                    var sumOfAllPurchases = sumOfNoneAmounts to 0 // amount plus number of transactions tupel
                    var sumOfAllRefunds = sumOfNoneAmounts to 0 // amount plus number of transactions tupel
                    var sumOfAllUnknowns = sumOfNoneAmounts to 0 // amount plus number of transactions tupel

                    log("* Currency:               %s", eachDateBatch.currency)
                    log("- Batch number:           %s", eachDateBatch.batchNumber)

                    if (allTransactionsChunked != null && allTransactionsChunked.capped) {
                        log("- All transactions:       %d (capped!)", allTransactionsChunked.end)
                    } else {
                        // A null chunk result falls back to the size of the fetched list.
                        log("- All transactions:       %d", allTransactionsChunked?.end ?: allTransactions.size)
                    }

                    log("- Completed transactions: %d", allCompletedTransactions.size)

                    // With no completed transactions, `first()` and `last()` are never called, the
                    // per-scheme block is skipped, and the totals below print zero counts and zero
                    // amounts.
                    if (allCompletedTransactions.isNotEmpty()) {
                        // transactions are expected in descending order, so the last one has the lowest STAN
                        log("- Min STAN:               %s", allCompletedTransactions.last().auditNumber)
                        log("- Max STAN:               %s", allCompletedTransactions.first().auditNumber)

                        // Each map is keyed by the transaction's `aid.scheme` and holds the
                        // accumulated amount paired with the number of transactions.
                        val allPurchasesPerScheme = HashMap<String, Pair<Amount, Int>>()
                        val allRefundsPerScheme = HashMap<String, Pair<Amount, Int>>()
                        val allUnknownsPerScheme = HashMap<String, Pair<Amount, Int>>()
                        // Insertion order is kept, so scheme lines are logged in the order schemes
                        // first appear among completed transactions.
                        val allSchemes = LinkedHashSet<String>() // to store 1,2..N schemes of same currency

                        for (eachCompletedTransaction in allCompletedTransactions) {
                            val eachCompletedTransactionAmount = eachCompletedTransaction.amount
                            val eachCompletedTransactionScheme = eachCompletedTransaction.aid.scheme
                            allSchemes.add(eachCompletedTransactionScheme)

                            // Any type other than PURCHASE or REFUND is summed into the unknowns
                            // map.
                            when (eachCompletedTransaction.type) {
                                TransactionTypes.PURCHASE -> {
                                    val currentTotalPair =
                                        allPurchasesPerScheme.get(eachCompletedTransactionScheme) // previous amount plus counter tupel
                                    // The first transaction of a scheme starts the pair at its
                                    // amount and a count of 1. For example, purchases of 10.00 and
                                    // 2.50 give (10.00, 1) and then (12.50, 2).
                                    val newTotalPair = if (currentTotalPair == null) {
                                        eachCompletedTransactionAmount to 1
                                    } else {
                                        val currentTotalAmount =
                                            currentTotalPair.first + eachCompletedTransactionAmount // current aggregated amount
                                        val currentTotalCount =
                                            currentTotalPair.second + 1 // current incrementing counter
                                        currentTotalAmount to currentTotalCount // new amount plus counter tupel
                                    }

                                    allPurchasesPerScheme.put(
                                        eachCompletedTransactionScheme,
                                        newTotalPair
                                    ) // replace with new tupel
                                }
                                TransactionTypes.REFUND -> {
                                    val currentTotalPair =
                                        allRefundsPerScheme.get(eachCompletedTransactionScheme)
                                    val newTotalPair = if (currentTotalPair == null) {
                                        // Refunds are accumulated as negative amounts, so they can
                                        // be added straight to purchases for the net total. For
                                        // example, refunds of 5.00 and 3.00 give (-5.00, 1) and
                                        // then (-8.00, 2).
                                        eachCompletedTransactionAmount.negated() to 1
                                    } else {
                                        val currentTotalAmount =
                                            currentTotalPair.first - eachCompletedTransactionAmount
                                        val currentTotalCount = currentTotalPair.second + 1
                                        currentTotalAmount to currentTotalCount
                                    }
                                    allRefundsPerScheme.put(
                                        eachCompletedTransactionScheme,
                                        newTotalPair
                                    )
                                }
                                else -> {
                                    // Other types accumulate positively, exactly as purchases do.
                                    val currentTotalPair =
                                        allUnknownsPerScheme.get(eachCompletedTransactionScheme)
                                    val newTotalPair = if (currentTotalPair == null) {
                                        eachCompletedTransactionAmount to 1
                                    } else {
                                        val currentTotalAmount =
                                            currentTotalPair.first + eachCompletedTransactionAmount
                                        val currentTotalCount = currentTotalPair.second + 1
                                        currentTotalAmount to currentTotalCount
                                    }
                                    allUnknownsPerScheme.put(
                                        eachCompletedTransactionScheme,
                                        newTotalPair
                                    )
                                }
                            }
                        }

                        // Each scheme's figures are logged and rolled into the batch totals; a
                        // scheme appears here only if it had at least one completed transaction.
                        for (eachScheme in allSchemes) {
                            log("- Scheme:                 %s", eachScheme)

                            // A scheme seen in only one category gets a zero pair for the others,
                            // so every scheme logs a purchase and a refund line.
                            val currentPurchasesPair = allPurchasesPerScheme.get(eachScheme)
                                ?: (sumOfNoneAmounts to 0)
                            val currentRefundsPair = allRefundsPerScheme.get(eachScheme)
                                ?: (sumOfNoneAmounts to 0)
                            val currentUnknownsPair = allUnknownsPerScheme.get(eachScheme)
                                ?: (sumOfNoneAmounts to 0)

                            // Purchase and refund totals take every scheme's pair, including zero
                            // pairs; unknowns are added only under the condition below.
                            sumOfAllPurchases = (sumOfAllPurchases.first + currentPurchasesPair.first) to
                                    (sumOfAllPurchases.second + currentPurchasesPair.second)
                            sumOfAllRefunds = (sumOfAllRefunds.first + currentRefundsPair.first) to
                                    (sumOfAllRefunds.second + currentRefundsPair.second)

                            log("  Purchases:              %d = %s", currentPurchasesPair.second, currentPurchasesPair.first.forDisplay(locale))
                            log("  Refunds:                %d = %s", currentRefundsPair.second, currentRefundsPair.first.forDisplay(locale))

                            // The unknowns line, and their addition to the batch total, happen
                            // only when the scheme's accumulated minor units are positive.
                            if (currentUnknownsPair.first.minor > 0) {
                                log("  Unknowns:       %d = %s", currentUnknownsPair.second, currentUnknownsPair.first.forDisplay(locale))
                                sumOfAllUnknowns = (sumOfAllUnknowns.first + currentUnknownsPair.first) to
                                        (sumOfAllUnknowns.second + currentUnknownsPair.second)
                            }
                        }
                    }

                    // The refund total is already negative, so the net line adds the two. For
                    // example, purchases of 12.50 and refunds of -8.00 give 4.50.
                    log("= Total purchase:         %d = %s", sumOfAllPurchases.second, sumOfAllPurchases.first.forDisplay(locale))
                    log("= Total refund:           %d = %s", sumOfAllRefunds.second, sumOfAllRefunds.first.forDisplay(locale))
                    log("= Total:                  %s", (sumOfAllPurchases.first + sumOfAllRefunds.first).forDisplay(locale))

                    // Only positive scheme sums were added, so this total is positive exactly when
                    // some scheme logged an unknowns line.
                    if (sumOfAllUnknowns.first.minor > 0) {
                        log("= Total unknown:          %d = %s", sumOfAllUnknowns.second, sumOfAllUnknowns.first.forDisplay(locale))
                    }
                }
            }
        } catch (exception: FailureException) {
            // Lines logged before the failure stay in the log; the report simply stops there.
            log(exception, "Could not generate End-of-Day report(s)")
        }
    }

    /**
     * Make a `GetReceipt` call - outcome variant - to fetch a receipt for the specified request ID, optionally
     * localised to [locale].
     */
    @Suppress("unused")
    suspend fun getReceiptOutcomeSample(
        client: Client,
        requestId: String,
        locale: Locale? = null
    ) {
        val log = client.log

        // The locale is forwarded with the request, and the exception is tested before the
        // receipt, so a failure is reported even when a receipt value is also present.
        GetReceipt.callCatching(client, requestId, locale).let { (receipt, exception) ->
            when {
                exception != null -> {
                    log(exception.error, "Could not get receipt: %s", requestId)
                }
                // A null receipt with no exception means the lookup succeeded but found nothing.
                receipt == null -> {
                    log("No such receipt: %s", requestId)
                }
                // This branch fires only when a locale was requested and the receipt carries
                // another; a null `locale` always falls through to the else branch.
                locale != null && locale != receipt.locale -> {
                    log("Got localised receipt in different locale: %s -> %s (%s): %s", requestId, receipt.locale, locale, receipt)
                }
                else -> {
                    log("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)
                }
            }
        }
    }

    /**
     * Make a `GetReceipt` call - exception variant - to fetch a receipt for the specified request ID, optionally
     * localised to [locale].
     */
    @Suppress("unused")
    suspend fun getReceiptSample(
        client: Client,
        requestId: String,
        locale: Locale? = null
    ) {
        val log = client.log

        try {
            // returns null if no receipt exists for [requestId]
            val receipt = GetReceipt.call(client.transactionManager, requestId, locale)

            // The branch order matches the outcome variant, and the null check smart-casts
            // `receipt` for the `locale` reads below.
            when {
                receipt == null -> {
                    log("No such receipt: %s", requestId)
                }
                locale != null && locale != receipt.locale -> {
                    log("Got localised receipt in different locale: %s -> %s (%s): %s", requestId, receipt.locale, locale, receipt)
                }
                else -> {
                    log("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)
                }
            }
        } catch (exception: FailureException) {
            log(exception, "Could not get receipt: %s", requestId)
        }
    }

    /**
     * Make a `GetTransaction` call - outcome variant - to fetch a transaction for the specified request ID.
     * Returns the transaction, or null if none was found or the call failed.
     */
    @Suppress("unused")
    suspend fun getTransactionOutcomeSample(client: Client, requestId: String): Transaction? {
        val log = client.log

        // Unlike the other outcome samples, this one tests the transaction first, so a failed call
        // and a missing transaction share one message; `exception?.error` is null when nothing
        // failed.
        GetTransaction.callCatching(client, requestId).let { (transaction, exception) ->
            when {
                transaction == null -> {
                    log(exception?.error, "No such transaction: %s", requestId)
                }
                else -> {
                    log("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                }
            }

            // `let` is inline, so this is a return from the enclosing function, carrying null for
            // both failure and absence.
            return transaction
        }
    }

    /**
     * Make a `GetTransaction` call - result variant - to fetch a transaction for the specified request ID.
     * Returns the transaction, or null if none was found or the call failed.
     */
    @Suppress("unused")
    suspend fun getTransactionResultSample(client: Client, requestId: String): Transaction? {
        val log = client.log

        // The outcome is wrapped in a Kotlin `Result`, whose `getOrNull` and `exceptionOrNull`
        // then read the value and the failure separately.
        val result = toResult(GetTransaction.callCatching(client, requestId))
        val transaction = result.getOrNull()
        val exception = result.exceptionOrNull()

        return when {
            // A null transaction covers both a failed call and a successful lookup that found
            // nothing.
            transaction == null -> {
                // the exception is only logged when the result is not a successful null
                log(if (!isSuccessNull(result)) exception else null, "No such transaction: %s", requestId)

                // Null is returned in both cases, so callers cannot tell failure from absence by
                // the return value.
                null
            }
            else -> {
                log("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                transaction
            }
        }
    }

    /**
     * Make a `GetTransaction` call - exception variant - to fetch a transaction for the specified request ID.
     * Returns the transaction, or null if none was found or the call failed.
     */
    @Suppress("unused")
    suspend fun getTransactionSample(client: Client, requestId: String): Transaction? {
        val log = client.log

        try {
            // A null return means no such transaction; a failed call throws instead and ends at
            // the catch below.
            val transaction = GetTransaction.call(client.transactionManager, requestId)

            when {
                transaction == null -> {
                    log("No such transaction: %s", requestId)
                }
                else -> {
                    log("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                }
            }

            return transaction
        } catch (exception: FailureException) {
            log(exception, "Could not get transaction: %s", requestId)
        }

        // Reached only after a `FailureException`, since the try block returns on every other
        // path.
        return null
    }

    /**
     * Make a `GetTransaction` call - exception variant - to fetch a transaction for the specified request ID,
     * with its receipt localised to [locale].
     */
    @Suppress("unused")
    suspend fun getTransactionWithReceiptSample(
        client: Client,
        requestId: String,
        locale: Locale?
    ) {
        val log = client.log

        try {
            // The three-argument call additionally passes the locale for the receipt; the result
            // is only logged, not returned.
            val transaction = GetTransaction.call(client.transactionManager, requestId, locale)

            when {
                transaction == null -> {
                    log("No such transaction: %s", requestId)
                }
                else -> {
                    log("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                }
            }
        } catch (exception: FailureException) {
            log(exception, "Could not get transaction: %s", requestId)
        }
    }

    /**
     * Make a `GetTransactions` call - exception variant - to fetch all transactions for the specified
     * batch number, origin and entity.
     */
    @Suppress("unused")
    suspend fun getTransactionsSample(
        client: Client,
        batchNumber: String? = null,
        origin: Tier? = null,
        entity: Entity? = null
    ) {
        val log = client.log

        try {
            // Batch number, origin and entity are passed exactly as given, including nulls.
            val transactions = GetTransactions.call(client.transactionManager, batchNumber, origin, entity)

            // `entity ?: origin` identifies the query in every message of this routine, preferring
            // the entity when both are set.
            if (transactions.isEmpty()) {
                log("No transactions: %s", entity ?: origin)
                return
            }

            log("Got %d transaction(s): %s -> %s", transactions.size, entity ?: origin, transactions)
        } catch (exception: FailureException) {
            log(exception, "Could not get transactions: %s", entity ?: origin)
        }
    }

    /**
     * Make a `GetTransactions` call - outcome variant - to fetch all transactions for the specified
     * batch number, origin and entity.
     */
    @Suppress("unused")
    suspend fun getTransactionsOutcomeSample(
        client: Client,
        batchNumber: String? = null,
        origin: Tier? = null,
        entity: Entity? = null
    ) {
        val log = client.log

        // The exception is tested first, and the failure is logged with the exception's request ID
        // rather than the batch or filter arguments.
        GetTransactions.callCatching(client, batchNumber, origin, entity).let { (transactions, exception) ->
            when {
                exception != null -> {
                    log(exception.error, "Could not get transactions: %s", exception.requestId)
                }
                // `isNullOrEmpty` smart-casts `transactions` to non-null for the size read in the
                // else branch.
                transactions.isNullOrEmpty() -> {
                    log("No transactions")
                }
                else -> {
                    log("Got %d transaction(s): %s -> %s", transactions.size, entity ?: origin, transactions)
                }
            }
        }
    }
}
