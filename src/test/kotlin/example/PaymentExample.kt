/*
 * Runs the end-of-day and get-transaction samples from GetTransactionCallSuspendSamples against an
 * InMemoryPaymentService holding one EUR batch with two purchases and a refund. Robolectric
 * supplies android.util.Log, and its output is routed to standard output so the samples' log can
 * be read when the test runs.
 */
package example

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates.COMPLETED
import io.renbeza.client.domain.TransactionTypes.PURCHASE
import io.renbeza.client.domain.TransactionTypes.REFUND
import io.renbeza.client.domain.amountOf
import io.renbeza.client.samples.GetTransactionCallSuspendSamples
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.InMemoryPaymentService
import java.util.Currency
import java.util.Locale

/**
 * The library's example: a Client on the payment-service stand-in runs the end-of-day report and
 * gets a transaction, printing the log. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {

    @Test
    fun run() = runBlocking {
        // Without this, Robolectric keeps log messages in memory and nothing is printed.
        ShadowLog.stream = System.out
        val eur = Currency.getInstance("EUR")
        val till = Entity(Tier.TERMINAL, "till-1")
        val service = InMemoryPaymentService()
        service.add(Batch("0042", System.currentTimeMillis(), eur))
        // Amounts are in minor units, so 1250 is €12.50. All three transactions belong to batch
        // "0042" and the same terminal entity.
        service.add(Transaction("req-1", "0042", PURCHASE, COMPLETED, amountOf(1250, eur), Aid("A0000000031010", "VISA CREDIT", "visa"), 101, till))
        service.add(Transaction("req-2", "0042", PURCHASE, COMPLETED, amountOf(4000, eur), Aid("A0000000041010", "MASTERCARD", "mc"), 102, till))
        service.add(Transaction("req-3", "0042", REFUND, COMPLETED, amountOf(500, eur), Aid("A0000000031010", "VISA CREDIT", "visa"), 103, till))
        val client = Client(service)
        GetTransactionCallSuspendSamples.getEndOfDaySample(client, locale = Locale.UK)
        GetTransactionCallSuspendSamples.getTransactionSample(client, "req-2")
        // runBlocking returns its last expression, so ending with Unit makes run() return void,
        // which JUnit 4 requires of a test method.
        Unit
    }
}
