/*
 * Checks the Java peer wrapper classes, each built from an Int: every new instance must be
 * activated through TypeManager as its own managed type with that Int, each class registered with
 * Runtime once with its __md_methods list, and each peer must keep added references, duplicates
 * included, until cleared.
 */
package rentevan

import crc64781493cd0f8a129d.BaseListAction_2
import mono.android.IGCUserPeer
import mono.android.Runtime
import mono.android.TypeManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class WrappersTest {

    private val wrappers: List<(Int) -> IGCUserPeer> = listOf(::CancellationTransaction, ::GetBatches, ::GetReceipt,
        ::GetTransaction, ::GetTransactions, ::ListTransactionAction_3, ::LoyaltyTransaction, ::PaymentTransaction,
        ::TransactionAction_2, ::BaseListAction_2)

    @Test
    fun eachWrapperRegistersOnceAndActivatesExactlyItsOwnType() {
        for ((n, make) in wrappers.withIndex()) {
            // Activations collect in one static list for the whole run, so only those after this
            // count belong to this wrapper.
            val before = TypeManager.activations().size
            // n and n + 100 keep the two instances' arguments apart.
            val peers = listOf(make(n), make(n + 100))
            val activated = TypeManager.activations().drop(before)
            assertEquals(2, activated.size)
            for ((peer, activation) in peers.zip(activated)) {
                assertSame(peer, activation.instance)
                // An underscore in the Java name stands for the backtick that marks generic arity
                // in .NET type names, as in ListTransactionAction`3.
                val name = peer.javaClass.simpleName.replace('_', '`')
                assertEquals("IO.Renbeza.Client.Transaction.Action.$name, renbeza-client-xamarin", activation.managedType)
                assertEquals("System.Int32, System.Private.CoreLib", activation.signature)
            }
            assertArrayEquals(arrayOf<Any>(n), activated[0].arguments)
            assertArrayEquals(arrayOf<Any>(n + 100), activated[1].arguments)
        }
        val registered = Runtime.registrations()
        for (make in wrappers) {
            val type = make(0).javaClass
            val mine = registered.filter { it.javaClass == type }
            assertEquals(type.name, 1, mine.size)
            assertEquals(type.getField("__md_methods").get(null), mine[0].methods)
        }
    }

    @Test
    fun referencesAreKeptWithDuplicatesUntilCleared() {
        for (make in wrappers) {
            val peer = make(1)
            val first = Any()
            peer.monodroidClearReferences()
            peer.monodroidAddReference(first)
            peer.monodroidAddReference(first)
            peer.monodroidAddReference("second")
            // refList may be declared in a superclass, so the search walks up the class chain to
            // the class that declares it.
            val field = generateSequence<Class<*>>(peer.javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == "refList" } }
                .getDeclaredField("refList").apply { isAccessible = true }
            assertEquals(listOf(first, first, "second"), field.get(peer))
            peer.monodroidClearReferences()
            assertEquals(emptyList<Any>(), field.get(peer))
        }
    }
}
