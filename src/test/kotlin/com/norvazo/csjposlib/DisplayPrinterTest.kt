/*
 * Drives CsjPosLib and LoggedPrinter against local TCP servers from the standin package and checks
 * the bytes written, the return codes, the callbacks and the log file. Every server is registered
 * through open, so the @After method closes it even when an assertion fails mid-test. Display
 * tests call a lib method and then read what the server received with expect. Printer tests
 * instead collect callback output in blocking queues and poll them with a timeout. The last test
 * exercises PrinterConfig's conversions on their own, without a connection.
 */
package com.norvazo.csjposlib

import com.norvazo.csjposlib.b.c.ConfigEntry
import com.norvazo.csjposlib.b.c.PrinterConfig
import com.norvazo.csjposlib.device.CsjPosLib
import com.norvazo.csjposlib.device.LoggedPrinter
import com.norvazo.sdk.DataListener
import com.norvazo.sdk.StatusUpdateListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DisplayStandIn
import standin.PrinterStandIn
import standin.TcpStandIn
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DisplayPrinterTest {
    private val standIns = mutableListOf<TcpStandIn>()

    /**
     * Returns the same server, so creation and registration fit in one expression.
     */
    private fun <T : TcpStandIn> open(standIn: T) = standIn.also { standIns += it }

    @After
    fun closeStandIns() = standIns.forEach { it.close() }

    /** The bytes the stand-in has received once count of them arrived. */
    private fun TcpStandIn.expect(count: Int): ByteArray {
        var bytes = ByteArray(0)
        // The two-second deadline makes a short read return whatever arrived instead of hanging,
        // so the following assertArrayEquals reports the shortfall. More than count bytes can also
        // come back if they arrived in one take.
        val deadline = System.currentTimeMillis() + 2000
        while (bytes.size < count && System.currentTimeMillis() < deadline) {
            bytes += takeReceived()
            Thread.sleep(10)
        }
        return bytes
    }

    /**
     * Ints above 127 such as 0xC3 wrap to negative bytes, so the expected arrays can be written as
     * unsigned values.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun displayCallsSendTheirCommandBytes() {
        val display = open(DisplayStandIn())
        val lib = CsjPosLib()
        // With UTF-8 set, "Ä" goes out as its two UTF-8 bytes 0xC3 0x84 after the command prefix.
        assertEquals(0, lib.setEncoding("UTF-8"))
        assertEquals(0, lib.connectLib(0, "127.0.0.1", display.port))
        // moveCursor emits one command per step: two columns back give 8 twice, one row down gives
        // a single 10, and two rows up give 31, 10 twice.
        val calls = listOf<Pair<() -> Int, ByteArray>>(
            { lib.displayTextLib("Ä1", true) } to bytes(31, 114, 1, 0xC3, 0x84, '1'.code),
            { lib.blinkDisplay(120) } to bytes(31, 69, 3),
            { lib.moveCursor(-2, 1) } to bytes(8, 8, 10),
            { lib.moveCursor(1, 0) } to bytes(9),
            { lib.moveCursor(0, -2) } to bytes(31, 10, 31, 10),
            { lib.setCursorPosition(20, 2) } to bytes(31, 36, 20, 2),
            { lib.setCursorTypeLib(1) } to bytes(31, 67, 1),
            { lib.setCodePage(16) } to bytes(27, 116, 16),
            { lib.setInternationalCharacterset(8) } to bytes(27, 82, 8),
            { lib.setDisplayMode(3) } to bytes(31, 3),
            { lib.setDisplayConfig(60) } to bytes(31, 69, 0, 31, 88, 60),
            { lib.displayData(bytes(1, 2)) } to bytes(1, 2),
            { lib.writeData(bytes(3)) } to bytes(3),
        )
        // Each call's bytes are read before the next call runs, so one call's output cannot be
        // mistaken for another's.
        for ((call, expected) in calls) {
            assertEquals(0, call())
            assertArrayEquals(expected, display.expect(expected.size))
        }
        assertEquals(0, lib.clearDisplayLib(0))
        assertEquals(0, lib.initializeDisplay())
        assertEquals(0, lib.displayCheck())
        val code = IntArray(1)
        // readData puts its status into the first element of code and returns the bytes read, here
        // the single 0x40 the display answers with.
        assertArrayEquals(bytes(0x40), lib.readData(1, code))
        assertEquals(0, code[0])
        assertEquals(0, lib.disconnectLib())
        // The second disconnect returns 1002, the same code the unconnected calls in displayRules
        // get.
        assertEquals(1002, lib.disconnectLib())
    }

    @Test
    fun displayCheckInTunnelModeWaitsForAFrame() {
        val display = open(DisplayStandIn(tunnelMode = true))
        val lib = CsjPosLib()
        // In mode 2 displayCheck waits for a frame from the display, which the tunnel-mode server
        // sends.
        assertEquals(0, lib.connectLib(2, display.address))
        assertEquals(0, lib.displayCheck())
        // A 60-second interval keeps this server silent for the whole test, so displayCheck in
        // mode 1 gives up with 1104.
        val quiet = open(DisplayStandIn(interval = 60_000))
        val silent = CsjPosLib()
        assertEquals(0, silent.connectLib(1, quiet.address))
        assertEquals(1104, silent.displayCheck())
        val bare = open(DisplayStandIn(interval = 60_000))
        val markerOnly = CsjPosLib()
        assertEquals(0, markerOnly.connectLib(2, bare.address))
        // The marker bytes arrive only after 300 ms, so the 0 below shows that displayCheck in
        // mode 2 waits for them rather than failing at once.
        Thread { Thread.sleep(300); bare.send(bytes(0x7F, 'D'.code, 'T'.code)) }.start()
        assertEquals(0, markerOnly.displayCheck())
    }

    @Test
    fun displayRules() {
        val lib = CsjPosLib()
        assertEquals(1002, lib.displayTextLib("x", false))
        assertEquals(1002, lib.setCodePage(1))
        // An unconnected readData returns an empty array, so its size plus 1002 equals 1002.
        assertEquals(1002, lib.readData(1, IntArray(1)).size + 1002)
        assertEquals(1101, lib.setEncoding("no-such-encoding"))
        assertEquals(0, lib.setEncoding("latin1"))
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connect is refused with 1005.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(1005, lib.connectLib(0, "127.0.0.1", closed))
        // Reading lastError clears it: the first read carries the refusal message and the second
        // is empty.
        assertTrue(lib.lastError.contains("Connection refused"))
        assertEquals("", lib.lastError)
        assertEquals(1003, lib.connectLib(1, "no port"))
        // Mode 5 is rejected as an argument (1101) before any connection is tried.
        assertEquals(1101, lib.connectLib(5, "127.0.0.1:1"))
        val display = open(DisplayStandIn(interval = 60_000))
        assertEquals(0, lib.connectLib(1, display.address, 9200, 10))
        // A second connect while connected returns 1001 instead of replacing the connection.
        assertEquals(1001, lib.connectLib(1, display.address))
        // Every argument here is either outside the range the call accepts or null. In-range
        // values for the same calls pass in the first test.
        for (call in listOf({ lib.blinkDisplay(-1) }, { lib.clearDisplayLib(2) }, { lib.moveCursor(128, 0) },
                { lib.moveCursor(0, -129) }, { lib.setCodePage(256) }, { lib.setCursorPosition(0, 1) },
                { lib.setCursorPosition(1, 3) }, { lib.setCursorTypeLib(2) }, { lib.setDisplayConfig(101) },
                { lib.setDisplayMode(0) }, { lib.setInternationalCharacterset(17) }, { lib.displayTextLib(null, false) },
                { lib.displayData(null) })) {
            assertEquals(1101, call())
        }
        assertEquals(0, lib.writeData(bytes(1)))
        display.expect(1)
        // After the server drops the socket, the 100 ms pause lets the library notice, and
        // readData then reports 1102 through code.
        display.drop()
        Thread.sleep(100)
        val code = IntArray(1)
        lib.readData(4, code)
        assertEquals(1102, code[0])
    }

    @Test
    fun printerDeliversCutDataAndStatusAndLogs() {
        val printer = open(PrinterStandIn())
        val log = File.createTempFile("printer", ".log").apply { deleteOnExit() }
        val data = LinkedBlockingQueue<ByteArray>()
        val status = LinkedBlockingQueue<Int>()
        val device = LoggedPrinter()
        // The third argument bounds the log. With 60 set further down, the already longer file
        // keeps only the next entry.
        device.setLog(1, log.path, 100_000)
        // Data events are cut at each 0D 0A. "AB\r\nC" then "D\r\nE" yield "AB\r\n" and "CD\r\n":
        // "C" carries over into the second event and "E" stays pending.
        device.setDataEventCallback(DataListener { data += it }, bytes(0x0D, 0x0A))
        device.setStatusUpdateEventCallback(StatusUpdateListener { status += it })
        assertEquals(0, device.connect(1, printer.address))
        // 2001 arrives on connect, and 2003 arrives when the server drops the connection.
        assertEquals(2001, status.poll(2, TimeUnit.SECONDS))
        printer.send("AB\r\nC".toByteArray())
        printer.send("D\r\nE".toByteArray())
        assertArrayEquals("AB\r\n".toByteArray(), data.poll(2, TimeUnit.SECONDS))
        assertArrayEquals("CD\r\n".toByteArray(), data.poll(2, TimeUnit.SECONDS))
        printer.drop()
        assertEquals(2003, status.poll(2, TimeUnit.SECONDS))
        // After the server-side drop, connect still returns 1001, and only the device's own
        // disconnect then succeeds.
        assertEquals(1001, device.connect(1, printer.address))
        assertEquals(0, device.disconnect())
        val lines = log.readLines()
        // setLog is not itself logged, so the first entry is the callback registration with its
        // end bytes in hex.
        assertTrue(lines[0].endsWith("setDataEventCallback([DataListener], [0D 0A])"))
        assertTrue(lines.any { it.endsWith("connect(0, )") })
        assertTrue(lines.any { it.endsWith("DataEvent: [43 44 0D 0A]") })
        assertTrue(lines.any { it.endsWith("StatusUpdateEvent: 2003") })
        device.setLog(1, log.path, 60)
        device.getVersionCode()
        assertEquals(1, log.readLines().size)
        // Level 0 stops logging: getVersionName adds no entry, leaving only the getVersionCode
        // line.
        device.setLog(0, log.path, 60)
        device.getVersionName()
        assertTrue(log.readLines().single().endsWith("getVersionCode(208)"))
    }

    @Test
    fun printerKeepsPendingBytesWhenEndBytesAreClearedAndOwnDisconnectIsNotOffline() {
        val printer = open(PrinterStandIn())
        val data = LinkedBlockingQueue<ByteArray>()
        val status = LinkedBlockingQueue<Int>()
        val device = LoggedPrinter()
        val listener = DataListener { data += it }
        device.setDataEventCallback(listener, bytes(0x0D, 0x0A))
        device.setStatusUpdateEventCallback(StatusUpdateListener { status += it })
        assertEquals(0, device.connect(1, printer.address))
        assertEquals(2001, status.poll(2, TimeUnit.SECONDS))
        printer.send("abc".toByteArray())
        Thread.sleep(200)
        // Clearing the end bytes with null must not drop the pending "abc"; it is still delivered
        // along with "def".
        device.setDataEventCallback(listener, null)
        printer.send("def".toByteArray())
        var received = ByteArray(0)
        // Events may arrive split in any way, so chunks are joined until six bytes have come or a
        // two-second poll times out.
        while (received.size < 6) received += data.poll(2, TimeUnit.SECONDS) ?: break
        assertArrayEquals("abcdef".toByteArray(), received)
        assertEquals(0, device.disconnect())
        // A disconnect the device asks for itself raises no status event within 300 ms, unlike the
        // 2003 of a server-side drop.
        assertNull(status.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun printerConfigConvertsBandsAndDots() {
        // PrinterConfig is built with null and used without any connection; the expected numbers
        // pin its conversion results.
        val config = PrinterConfig(null)
        assertEquals(2, config.convertWithReferenceA(4, 3, 5))
        assertEquals(25400, config.convertWithReferenceB(1, 4, 2032))
        assertEquals(7, config.convertWithReferenceA(2, 2, 7))
        assertEquals(7, config.convertWithReferenceA(5, 1, 7))
        assertEquals(10, config.toDots(1, 19))
        assertEquals(3, config.toDots(6, 1000))
        assertEquals(360, config.toDots(8, 2))
        assertEquals(0, config.toDots(12, 5))
        for ((level, timeA) in listOf(100 to 1200, 200 to 950, 250 to 600, 300 to 725, 301 to 550)) {
            config.applyLevel(level)
            assertEquals(timeA.toLong(), config.toDots(3, 1))
        }
        assertEquals(15, config.toDots(2, 1))
        // horizontalDpi reads 0 here, while resetResolution sets verticalDpi to 203.
        assertEquals(0, config.horizontalDpi)
        config.resetResolution()
        assertEquals(203, config.verticalDpi)
        val entry = object : ConfigEntry {}
        config.setEntry(950, entry)
        config.setEntry(5, entry)
        config.removeEntry(5)
        assertEquals(5, config.highestIndex)
    }
}
