/*
 * Checks three rules of the client. Amount arithmetic stays in one currency and fails on overflow.
 * The callCatching and toResult forms tell a missing value apart from a failure. Manager calls an
 * Action back in a fixed order for success, cancellation and failure. The manager test records
 * every callback as a string in one list, so the whole order is asserted at once.
 */
package io.renbeza.client

import io.renbeza.client.domain.amountOf
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.callCatching
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.InMemoryPaymentService
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException

class ClientRulesTest {
    private val eur = Currency.getInstance("EUR")
    private val jpy = Currency.getInstance("JPY")

    @Test
    fun amountArithmeticKeepsOneCurrency() {
        val ten = amountOf(1000, eur)
        assertEquals(amountOf(1250, eur), ten + amountOf(250, eur))
        assertEquals(amountOf(-250, eur), amountOf(750, eur) - ten)
        assertEquals(amountOf(-1000, eur), ten.negated())
        // Mixing currencies throws IllegalArgumentException, and going past Long.MAX_VALUE throws
        // ArithmeticException instead of wrapping.
        assertThrows(IllegalArgumentException::class.java) { ten + amountOf(1, jpy) }
        assertThrows(ArithmeticException::class.java) { amountOf(Long.MAX_VALUE, eur) + amountOf(1, eur) }
        // Display uses the currency's fraction digits: 1000 minor units are €10.00 in euros but
        // ¥1,000 in yen, which has none.
        assertEquals("€10.00", ten.forDisplay(Locale.UK))
        assertEquals("¥1,000", amountOf(1000, jpy).forDisplay(Locale.US))
    }

    @Test
    fun callCatchingToResultAndSuccessNull() = runBlocking {
        val service = InMemoryPaymentService()
        val client = Client(service)
        val none = GetTransaction.callCatching(client, "x")
        // A missing transaction is not a failure: the value and the exception are both null, and
        // toResult turns that into a success holding null.
        val (value, exception) = none
        assertEquals(null, value)
        assertEquals(null, exception)
        assertTrue(isSuccessNull(toResult(none)))
        // Stopping the service makes the same call fail, with a FailureException carried in the
        // Result.
        service.stopped = true
        val failed = toResult(GetTransaction.callCatching(client, "x"))
        assertFalse(isSuccessNull(failed))
        assertTrue(failed.exceptionOrNull() is FailureException)
        assertFalse(isSuccessNull(Result.success(1)))
    }

    @Test
    fun managerCallsTheActionBackAtEachPoint() = runBlocking {
        val calls = mutableListOf<String>()
        val action = object : Action, ProcessingAction, FailureHandler, CallbackMethod {
            var cancel = false
            override val processingUpdates = true
            override val earlyResult = false
            override fun onRequest(request: Request) { calls += "request" }
            override fun onRequestOptions(request: Request, options: RequestOptions) { calls += "options ${options.requestCode}" }
            override fun onProcessing(request: Request, text: String) { calls += text }
            override fun onSuccess(request: Request, result: Any?) { calls += "success $result" }
            override fun onAbort(request: Request, flag: Boolean, failure: Failure?) { calls += "abort" }
            override fun onComplete(manager: Manager, value: Long?, request: Request, result: Any?) { calls += "complete $value" }
            override fun onFinal(manager: Manager, value: Long?, request: Request, result: Any?) { calls += "final" }
            override fun onFailure(manager: Manager, request: Request, failure: Failure) { calls += "failure ${failure.code}" }
            // onCallback receives the chunk of a ChunkedList result. Calling cancel there replaces
            // onSuccess with onAbort, and call throws CancellationException.
            override fun onCallback(request: Request, result: Any?, chunk: ChunkedList.Chunk?, index: Int, callback: Action.Callback) {
                calls += "chunk $index ${chunk?.capped}"
                if (cancel) callback.cancel()
            }
        }
        val manager = Manager(object : PaymentService {
            override fun answer(request: Request, progress: (String) -> Unit): Any? {
                // The progress text reaches onProcessing and is recorded between the options and
                // the chunk.
                progress("half")
                return ChunkedList(listOf(1), ChunkedList.Chunk(0, 0, 1, false, true))
            }
        })
        // The 7 passed to call comes back as the request code in onRequestOptions and as the value
        // in onComplete. Without it, both are null.
        val result: List<Int> = manager.call(action, 7)
        // chunk(result) returns the same Chunk instance the service built.
        assertSame(chunk(result), (result as ChunkedList<*>).chunk)
        assertEquals(listOf("request", "options 7", "half", "chunk 0 true", "success [1]", "complete 7", "final"), calls)
        calls.clear()
        action.cancel = true
        assertThrows(CancellationException::class.java) { runBlocking { manager.call<Any>(action) } }
        assertEquals(listOf("request", "options null", "half", "chunk 0 true", "abort", "complete null", "final"), calls)
        calls.clear()
        // InMemoryPaymentService answers this request with an UNSUPPORTED failure. call throws it
        // as FailureException after onFailure, onComplete and onFinal.
        val failure = assertThrows(FailureException::class.java) { runBlocking { Manager(InMemoryPaymentService()).call<Any>(action) } }
        assertEquals("UNSUPPORTED", failure.error.code)
        assertTrue(calls[2].startsWith("Processing "))
        // The third entry is a processing text whose tail is not fixed, so it is checked by prefix
        // and removed before the rest is compared.
        assertEquals(listOf("request", "options null", "failure UNSUPPORTED", "complete null", "final"), calls - calls[2])
    }
}
