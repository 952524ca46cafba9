/*
 * Exercises CashChangerBase against CashChangerStandIn on its address and SnmpAdapterStandIn on
 * the port given by a system property. @Before opens the device and routes status codes and
 * deposit events into two queues. @After disconnects and closes both servers, so every test starts
 * with a fresh changer. Tests change the changer's holdings, flags or adapter state, then wait for
 * the matching status code or check return codes and the resulting holdings. The last two tests
 * check CashCountParser and the private parseResponse on their own.
 */
package com.norvazo.csjposlib.device.cashchanger

import com.norvazo.csjposlib.device.PortConnection
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.CashChangerStandIn
import standin.SnmpAdapterStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class CashChangerTest {
    private val adapter = SnmpAdapterStandIn()
    private val changer = CashChangerStandIn()
    private val statuses = LinkedBlockingQueue<Int>()
    private val deposits = LinkedBlockingQueue<Pair<Int, String>>()
    private lateinit var device: CashChangerBase

    /**
     * Builds a count string in the changer's form: "denomination:count" for every entry of
     * DENOMINATIONS, separated by commas except for a semicolon before 1000. Denominations not
     * given count as 0.
     */
    private fun counts(vararg pairs: Pair<Int, Int>) = CashChangerStandIn.DENOMINATIONS.joinToString(",") { d ->
        "$d:${pairs.toMap()[d] ?: 0}" }.replace(",1000:", ";1000:")

    /**
     * Polls every 20 ms and fails the test once five seconds pass without the condition holding.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Statuses before the wanted one are consumed and dropped, so each call waits for the next
     * occurrence of the code.
     */
    private fun awaitStatus(status: Int) = await { statuses.poll(100, TimeUnit.MILLISECONDS) == status }

    @Before
    fun open() {
        // The property is set before CashChanger.open so that the opened device reaches the
        // adapter on this port.
        System.setProperty("csjposlib.snmp.port", adapter.port.toString())
        device = CashChanger.open(changer.address, false, 1, 2000)
        device.setStatusListener { statuses += it }
        device.setEventListener { amount, counts -> deposits += amount to counts }
    }

    @After
    fun close() {
        device.disconnect()
        changer.close()
        adapter.close()
    }

    @Test
    fun depositFollowsInsertionsAndFixGrowsTheCash() {
        assertEquals(0, device.beginDeposit())
        assertTrue(changer.insert(100, 2))
        // Each insertion triggers an event with the running total and counts: two 100s give 200,
        // and one more 1000 gives 1200.
        assertEquals(200 to counts(100 to 2), deposits.poll(5, TimeUnit.SECONDS))
        changer.insert(1000)
        assertEquals(1200 to counts(100 to 2, 1000 to 1), deposits.poll(5, TimeUnit.SECONDS))
        val read = arrayOf("")
        assertEquals(0, device.depositDataRead(read))
        assertEquals(counts(100 to 2, 1000 to 1), read[0])
        assertEquals(0, device.fixDeposit())
        // After fixDeposit the deposit is closed, so the changer refuses a further insertion.
        assertFalse(changer.insert(5))
        val cash = arrayOf("")
        val discrepancy = booleanArrayOf(true)
        assertEquals(0, device.readCashCounts(cash, discrepancy))
        // Every denomination starts at 10. The fixed deposit adds the two 100s and the one 1000,
        // giving 12 and 11.
        assertEquals(CashChangerStandIn.DENOMINATIONS.joinToString(",") { "$it:" + if (it == 100) 12 else if (it == 1000) 11 else 10 }
            .replace(",1000:", ";1000:"), cash[0])
        assertFalse(discrepancy[0])
    }

    @Test
    fun endReturnsTheDeposit() {
        assertEquals(0, device.beginDeposit())
        changer.insert(500, 3)
        assertEquals(1500, deposits.poll(5, TimeUnit.SECONDS)?.first)
        // endDeposit(1) hands the coins back: the 500 holding stays at 10 and the deposit data
        // reads as all zeros. A second endDeposit finds no deposit open and gets 1301.
        assertEquals(0, device.endDeposit(1))
        assertEquals(10, changer.holding(500))
        val read = arrayOf("")
        assertEquals(0, device.depositDataRead(read))
        assertEquals(counts(), read[0])
        assertEquals(1301, device.endDeposit(1))
    }

    @Test
    fun dispensesCashAndChangeFromWhatItHolds() {
        assertEquals(0, device.dispenseCash(counts(100 to 1, 1000 to 2)))
        assertEquals(9, changer.holding(100))
        assertEquals(8, changer.holding(1000))
        assertEquals(0, device.dispenseChange(1234))
        // Change is paid from the largest denomination down. 1234 takes one 1000, two 100s, three
        // 10s and four 1s, leaving 7, 7, 7 and 6. The 500, 50 and 5 are skipped because each
        // exceeds the remainder at its turn.
        assertEquals(listOf(7, 7, 7, 6), listOf(1000, 100, 10, 1).map { changer.holding(it) })
        // Amounts the holdings cannot cover, either in total or in one denomination, give 1301.
        assertEquals(1301, device.dispenseChange(999_999))
        assertEquals(1301, device.dispenseCash(counts(10000 to 11)))
    }

    @Test
    fun resetClockAndEnquiry() {
        // A jam is reported as 31 and makes beginDeposit return 1305 until reset, after which 32
        // follows.
        changer.jam = true
        awaitStatus(31)
        assertEquals(1305, device.beginDeposit())
        assertEquals(0, device.reset())
        awaitStatus(32)
        // A ten-digit time gains zero seconds and a twelve-digit one keeps its own; both are
        // stored with a century prefix.
        assertEquals(0, device.timeSet("2612161230"))
        assertEquals("20261216123000", changer.clock)
        assertEquals(0, device.timeSet("261216123045"))
        assertEquals("20261216123045", changer.clock)
        val response = arrayOf(ByteArray(0))
        // sendCommand passes raw bytes through and returns the changer's reply in response[0].
        assertEquals(0, device.sendCommand(byteArrayOf(5), response))
        assertArrayEquals(byteArrayOf(6), response[0])
    }

    @Test
    fun statusEventsForEmptyFullAndAlarm() {
        // Emptying and refilling the 50 holding gives 11 and then 13. Overfilling 500 and bringing
        // it back gives 21 and then 23. The alarm flag gives 101 and blocks dispensing with 1304;
        // clearing it gives 102.
        changer.setHolding(50, 0)
        awaitStatus(11)
        changer.setHolding(50, 10)
        awaitStatus(13)
        changer.setHolding(500, 100)
        awaitStatus(21)
        changer.setHolding(500, 10)
        awaitStatus(23)
        changer.alarm = true
        awaitStatus(101)
        assertEquals(1304, device.dispenseChange(1))
        changer.alarm = false
        awaitStatus(102)
        // A second changer that is empty from the start shows that a listener set 300 ms after
        // open still receives 11.
        CashChangerStandIn().use { empty ->
            empty.setHolding(50, 0)
            val other = CashChanger.open(empty.address, false, 1, 2000)
            try {
                Thread.sleep(300)
                val atOpen = LinkedBlockingQueue<Int>()
                other.setStatusListener { atOpen += it }
                await { atOpen.poll(100, TimeUnit.MILLISECONDS) == 11 }
            } finally {
                other.disconnect()
            }
        }
    }

    @Test
    fun adapterOffGives1102UntilAStatusPollClearsIt() {
        adapter.setOn(changer.port, false)
        // The adapter's state reaches the device only through its status polling. So reset is
        // retried until it returns 1102, and after switching the adapter back on, until it returns
        // 0.
        await { device.reset() == 1102 }
        adapter.setOn(changer.port, true)
        await { device.reset() == 0 }
    }

    @Test
    fun tunnelModeSpeaksInFrames() {
        CashChangerStandIn(tunnelMode = true).use { tunnelled ->
            val other = CashChanger.open(tunnelled.address, true, 2, 2000)
            try {
                // The tunnel-mode open keeps the function number given to it. Change of 15 takes
                // one 10, leaving 9 of them.
                assertEquals(2, other.deviceFunction)
                assertEquals(0, other.dispenseChange(15))
                assertEquals(9, tunnelled.holding(10))
            } finally {
                other.disconnect()
            }
        }
    }

    @Test
    fun notOpenUnsupportedAndBadArguments() {
        // A DepositDevice built directly on an opened PortConnection, without CashChanger.open,
        // answers 1003 to these calls.
        val connection = PortConnection(32.toByte())
        connection.openWithMode(changer.address, false, 1000)
        val closed = DepositDevice(connection, 1)
        assertEquals(1003, closed.beginDeposit())
        assertEquals(1003, closed.readCashCounts(arrayOf(""), BooleanArray(1)))
        assertEquals(1003, closed.sendCommand(byteArrayOf(5), arrayOf(ByteArray(0))))
        closed.disconnect()
        // Each call is either unsupported or has a bad argument. The bad arguments are a count
        // string not in the changer's form, 1000 of one coin, all zeros, an amount out of range,
        // endDeposit(4), and a time that is too short or has fields out of range.
        for (call in listOf({ device.beginCashReturn() }, { device.supply() }, { device.pauseDeposit() },
                { device.dispenseCash("1:1") }, { device.dispenseCash(counts(1 to 1000)) }, { device.dispenseCash(counts()) },
                { device.dispenseChange(-1) }, { device.dispenseChange(1_000_000) }, { device.endDeposit(4) },
                { device.timeSet("123") }, { device.timeSet("2613321230") })) {
            assertEquals(1101, call())
        }
    }

    @Test
    fun cashCountParserReadsOnlyTheChangersForm() {
        val parser = CashCountParser()
        // The total is 1×3 + 500×2 + 10000×1 = 11003 and the largest single count is 3. An
        // unlisted denomination counts 0.
        assertTrue(parser.parse(counts(1 to 3, 500 to 2, 10000 to 1)))
        assertEquals(11003, parser.getTotal())
        assertEquals(3, parser.getMaxCount())
        assertEquals(2, parser.getCount(500))
        assertEquals(0, parser.getCount(7))
        // The rejected forms are null, empty, the semicolon replaced by a comma, an extra entry, a
        // negative count and a lone entry. Each failure leaves the total at 0.
        for (bad in listOf(null, "", counts().replace(";", ","), counts() + ",1:0", counts().replace("5:0", "5:-1"), "1:0")) {
            assertFalse(bad, parser.parse(bad))
            assertEquals(0, parser.getTotal())
        }
    }

    @Test
    fun parseResponseSplitsChecksAndControlBytes() {
        // parseResponse is private and is called through reflection with a null receiver, so it is
        // static on the JVM. It returns a code and puts the payload into the array's first slot.
        val parse = DepositDevice::class.java.getDeclaredMethod("parseResponse", ByteArray::class.java, Array<ByteArray>::class.java)
            .apply { isAccessible = true }
        fun parse(vararg bytes: Int): Pair<Int, List<Int>> = arrayOf(ByteArray(0)).let { frame ->
            parse.invoke(null, ByteArray(bytes.size) { bytes[it].toByte() }, frame) as Int to frame[0].map { it.toInt() } }
        // A full frame is 0x55, 16, 2, two bytes, the payload, 3, and then a check byte. The check
        // byte is the XOR of everything from the byte after 2 up to and including 3.
        val whole = intArrayOf(0x55, 16, 2, 0x30, 0x32, 'A'.code, 'B'.code, 3, 0x30 xor 0x32 xor 'A'.code xor 'B'.code xor 3)
        assertEquals(0 to listOf('A'.code, 'B'.code), parse(*whole))
        // A frame cut after six bytes is not an error: it gives 0 with no payload.
        assertEquals(0 to emptyList<Int>(), parse(*whole.copyOf(6)))
        // Replacing the check byte with 0 gives -1, as does a start byte followed by the wrong
        // byte.
        assertEquals(-1 to emptyList<Int>(), parse(*whole.copyOf(whole.size - 1), 0))
        assertEquals(-1 to emptyList<Int>(), parse(0x55, 0x56))
        // A single control byte comes back as the payload with its own code: 6 gives 0 even with
        // bytes after it, 21 gives -1, 24 gives 1301 and 18 gives 1302.
        assertEquals(0 to listOf(6), parse(6, 1, 2))
        assertEquals(-1 to listOf(21), parse(21))
        assertEquals(1301 to listOf(24), parse(24))
        assertEquals(1302 to listOf(18), parse(18))
    }
}
