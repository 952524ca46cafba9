/*
 * Checks the log output and return values of every sample in GetTransactionCallSuspendSamples
 * against an InMemoryPaymentService filled by the companion's client(). Each test calls samples
 * and reads the new log lines with lines(). It then sets service.stopped and repeats the calls to
 * see each sample's failure form. Robolectric provides the android.util.Log the samples write to,
 * and lines() clears ShadowLog on every read.
 */
package io.renbeza.client

import android.util.Log
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.samples.GetTransactionCallSuspendSamples as Samples
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.InMemoryPaymentService
import java.util.Currency
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SamplesTest {

    companion object {
        val EUR: Currency = Currency.getInstance("EUR")
        val shop = Entity(Tier.TERMINAL, "till-1")
        val web = Entity(Tier.APPLICATION, "web")

        /**
         * Each transaction gets requestId "r" plus its STAN and an Aid built from the scheme.
         * Amounts are EUR minor units, and unless given otherwise the state is completed, the
         * batch is B1 and the entity is the terminal.
         */
        fun transaction(stan: Long, type: TransactionTypes, minor: Long, scheme: String,
                        state: TransactionStates = TransactionStates.COMPLETED, batch: String = "B1", entity: Entity = shop) =
            Transaction("r$stan", batch, type, state, amountOf(minor, EUR), Aid("A000$scheme", scheme.uppercase(), scheme), stan, entity)

        /** A client on a stand-in holding one EUR batch of 2026-12-01. */
        fun client(pageSize: Int = 50) = InMemoryPaymentService(pageSize).let { service ->
            service.add(Batch("B1", 1796126400000L, EUR))
            // The batch holds seven terminal transactions plus r8 from the web application entity.
            // The seven are visa purchases of 1000 and 500 and a refund of 300, an mc purchase of
            // 2000 and a loyalty of 200, an amex cancellation of -100, and a declined visa
            // purchase of 900.
            listOf(
                transaction(1, TransactionTypes.PURCHASE, 1000, "visa"),
                transaction(2, TransactionTypes.PURCHASE, 500, "visa"),
                transaction(3, TransactionTypes.REFUND, 300, "visa"),
                transaction(4, TransactionTypes.PURCHASE, 2000, "mc"),
                transaction(5, TransactionTypes.LOYALTY, 200, "mc"),
                transaction(6, TransactionTypes.CANCELLATION, -100, "amex"),
                transaction(7, TransactionTypes.PURCHASE, 900, "visa", TransactionStates.DECLINED),
                transaction(8, TransactionTypes.PURCHASE, 700, "visa", entity = web),
            ).forEach { service.add(it) }
            // Receipt r1 exists only in German and English, which the fallback cases in
            // receiptForms rely on.
            service.add(Receipt("r1", Locale.GERMAN, listOf("Beleg")))
            service.add(Receipt("r1", Locale.ENGLISH, listOf("Receipt")))
            service to Client(service)
        }

        /**
         * Only messages under the tag "renbeza" are read, and the log is cleared so consecutive
         * calls never see the same line twice.
         */
        fun lines() = ShadowLog.getLogsForTag("renbeza").map { it.msg }.also { ShadowLog.clear() }
    }

    @Test
    fun endOfDayReportSumsPerSchemeAndTotals() = runBlocking {
        val (_, client) = client()
        Samples.getEndOfDaySample(client, endOfDayDate = "01-12-2026", origin = Tier.TERMINAL, locale = Locale.UK)
        val report = lines()
        // Origin TERMINAL leaves seven transactions, six of them completed once r7 is dropped.
        // Visa purchases are 1000 + 500 = €15.00, and the refund shows as -€3.00. Total purchases
        // are 1000 + 500 + 2000 = €35.00, and minus the refund the total is €32.00. The mc loyalty
        // of 200 is reported as unknown and kept out of Total. The amex cancellation counts as
        // neither a purchase nor a refund.
        assertEquals(listOf(
            "Date:             01-12-2026", "Origin:           TERMINAL", "Locale:           en_GB",
            "All batches:      1", "Filtered batches: 1", "End-of-day report date: 01-12-2026",
            "----------------------------------", "* Currency:               EUR", "- Batch number:           B1",
            "- All transactions:       7", "- Completed transactions: 6", "- Min STAN:               1",
            "- Max STAN:               6",
            "- Scheme:                 amex", "  Purchases:              0 = €0.00", "  Refunds:                0 = €0.00",
            "- Scheme:                 mc", "  Purchases:              1 = €20.00", "  Refunds:                0 = €0.00",
            "  Unknowns:       1 = €2.00",
            "- Scheme:                 visa", "  Purchases:              2 = €15.00", "  Refunds:                1 = -€3.00",
            "= Total purchase:         3 = €35.00", "= Total refund:           1 = -€3.00", "= Total:                  €32.00",
            "= Total unknown:          1 = €2.00"), report)

        // With pages of three, the web filter still finds r8 alone and totals €7.00. The
        // unfiltered report sees only one page and marks its count "(capped!)".
        val (_, capped) = client(pageSize = 3)
        Samples.getEndOfDaySample(capped, entity = web, locale = Locale.UK)
        val cappedReport = lines()
        assertTrue(cappedReport.contains("Entity:           APPLICATION:web"))
        assertTrue(cappedReport.contains("- All transactions:       1"))
        assertTrue(cappedReport.contains("= Total:                  €7.00"))
        Samples.getEndOfDaySample(capped, locale = Locale.UK)
        assertTrue(lines().contains("- All transactions:       3 (capped!)"))
        val (service, twoBatches) = client()
        // A second batch with the same timestamp makes both batches pass the date filter.
        service.add(Batch("B2", 1796126400000L, EUR))
        Samples.getEndOfDaySample(twoBatches, locale = Locale.UK)
        assertTrue(lines().contains("Filtered batches: 2"))
    }

    @Test
    fun batchesOutcomeAndExceptionForms() = runBlocking {
        val (service, client) = client()
        Samples.getBatchesOutcomeSample(client)
        // The outcome form serialises batches as JSON, with the Batch date shown as an object
        // holding its time in milliseconds.
        assertTrue(lines().single().startsWith("Got 1 batch(es): [{\"batchNumber\":\"B1\",\"date\":{\"time\":1796126400000"))
        Samples.getBatchesSample(client)
        val listed = lines()
        assertEquals(2, listed.size)
        // The plain form lists all eight transactions, r8 included, because no filter is given
        // (shown as null).
        assertTrue(listed[1].startsWith("Got 8 transaction(s): null -> ["))
        // An empty service gives the single line "No batches".
        Samples.getBatchesSample(Client(InMemoryPaymentService()))
        assertEquals(listOf("No batches"), lines())
        service.stopped = true
        Samples.getBatchesOutcomeSample(client)
        Samples.getBatchesSample(client)
        val failed = lines()
        // On failure, the outcome form logs the Failure's text, while the plain form logs the
        // FailureException after a newline.
        assertTrue(failed[0].startsWith("Could not get batches: "))
        assertTrue(failed[0].contains("Failure: The payment service is stopped"))
        assertTrue(failed[1].startsWith("Could not get batches \nio.renbeza.client.FailureException"))
    }

    @Test
    fun receiptForms() = runBlocking {
        val (service, client) = client()
        Samples.getReceiptOutcomeSample(client, "r1", Locale.GERMAN)
        Samples.getReceiptSample(client, "r1", Locale.FRENCH)
        Samples.getReceiptSample(client, "r2")
        Samples.getReceiptOutcomeSample(client, "r1")
        val shown = lines()
        assertTrue(shown[0].startsWith("Got localised receipt: r1 -> de: "))
        // A French request falls back to a locale that exists, and the line names both the locale
        // served and the one asked for.
        assertTrue(shown[1].startsWith("Got localised receipt in different locale: r1 -> de (fr): "))
        assertEquals("No such receipt: r2", shown[2])
        // With no locale given, r1 is also served in German.
        assertTrue(shown[3].startsWith("Got localised receipt: r1 -> de: "))
        service.stopped = true
        Samples.getReceiptOutcomeSample(client, "r1")
        Samples.getReceiptSample(client, "r1")
        val failed = lines()
        assertTrue(failed[0].startsWith("Could not get receipt: r1 \nio.renbeza.client.Failure"))
        assertTrue(failed[1].startsWith("Could not get receipt: r1 \nio.renbeza.client.FailureException"))
    }

    @Test
    fun transactionForms() = runBlocking {
        val (service, client) = client()
        // All three forms return the transaction. auditNumber is the STAN passed to transaction(),
        // 4 for r4.
        assertEquals(4L, Samples.getTransactionOutcomeSample(client, "r4")?.auditNumber)
        assertEquals(4L, Samples.getTransactionResultSample(client, "r4")?.auditNumber)
        assertEquals(4L, Samples.getTransactionSample(client, "r4")?.auditNumber)
        assertTrue(lines().all { it.startsWith("Got transaction with state: r4 -> COMPLETED: ") })
        Samples.getTransactionWithReceiptSample(client, "r1", Locale.ENGLISH)
        // The receipt is embedded in the transaction's JSON, with Locale.ENGLISH serialised as an
        // empty country and the language "en".
        assertTrue(lines().single().contains("\"receipt\":{\"requestId\":\"r1\",\"locale\":{\"country\":\"\",\"language\":\"en\"},\"lines\":[\"Receipt\"]}}"))
        assertNull(Samples.getTransactionOutcomeSample(client, "none"))
        assertNull(Samples.getTransactionResultSample(client, "none"))
        assertNull(Samples.getTransactionSample(client, "none"))
        assertEquals(List(3) { "No such transaction: none" }, lines())
        service.stopped = true
        // A stopped service also yields null, so only the log tells failure from absence. The
        // outcome and result forms log "No such transaction" with the failure; the plain form logs
        // "Could not get transaction".
        assertNull(Samples.getTransactionOutcomeSample(client, "r4"))
        assertNull(Samples.getTransactionResultSample(client, "r4"))
        assertNull(Samples.getTransactionSample(client, "r4"))
        val failed = lines()
        assertTrue(failed[0].startsWith("No such transaction: r4 \nio.renbeza.client.Failure: The payment"))
        assertTrue(failed[1].startsWith("No such transaction: r4 \nio.renbeza.client.FailureException"))
        assertTrue(failed[2].startsWith("Could not get transaction: r4 \nio.renbeza.client.FailureException"))
    }

    @Test
    fun transactionsFormsFilterNewestFirst() = runBlocking {
        val (service, client) = client()
        Samples.getTransactionsSample(client, "B1", entity = web)
        Samples.getTransactionsOutcomeSample(client, "B1", origin = Tier.TERMINAL)
        Samples.getTransactionsSample(client, "B2")
        Samples.getTransactionsOutcomeSample(client, "B2", Tier.HOST)
        val shown = lines()
        // Results come newest first: the web filter yields r8 only, and TERMINAL yields seven
        // starting with r7, the highest STAN among them.
        assertTrue(shown[0].startsWith("Got 1 transaction(s): APPLICATION:web -> [{\"requestId\":\"r8\","))
        assertTrue(shown[1].startsWith("Got 7 transaction(s): TERMINAL -> [{\"requestId\":\"r7\","))
        // The unknown batch B2 gives "No transactions", with the filter value shown as null in one
        // form.
        assertEquals(listOf("No transactions: null", "No transactions"), shown.drop(2))
        service.stopped = true
        Samples.getTransactionsSample(client, origin = Tier.HOST)
        Samples.getTransactionsOutcomeSample(client)
        val failed = lines()
        assertTrue(failed[0].startsWith("Could not get transactions: HOST \n"))
        assertTrue(failed[1].startsWith("Could not get transactions: "))
    }
}
