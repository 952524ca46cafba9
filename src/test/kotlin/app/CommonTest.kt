/*
 * Tests locking, byte copying and server-time helpers from app.common through their observable
 * results.
 */
package app

import app.common.NamedLockImpl
import app.common.ServerTime
import app.common.copyBytes
import app.common.create
import app.common.lockFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.concurrent.TimeUnit

class CommonTest {

    @Test
    fun derivedLockSharesTheMonitor() {
        val base = create("base")
        assertSame(base, base.lock)
        val derived = base.lockFor("derived")
        assertEquals("derived", derived.name)
        assertSame(base.lock, derived.lock)
        // Holding the derived lock must mean holding the base's monitor.
        synchronized(derived.lock) { assert(Thread.holdsLock(base.lock)) }
        val monitor = Any()
        assertSame(monitor, NamedLockImpl("x", monitor).lock)
    }

    @Test
    fun copyWithClobberKeepsTheCopyAndOverwritesTheSource() {
        // Filled with 0..63 so an overwritten source no longer matches its saved copy.
        val source = ByteArray(64) { it.toByte() }
        val original = source.copyOf()
        val copy = source.copyBytes(true)
        assertArrayEquals(original, copy)
        // Copying with true must change the source, while the copy keeps the old bytes.
        assertFalse(original.contentEquals(source))
        val kept = original.copyBytes(false)
        assertArrayEquals(kept, original)
    }

    @Test
    fun serverTimeAdjustsSkewsAndDescribes() {
        val time = ServerTime("raw", 1000, 500)
        // The expectation equals 1000 + (800 - 500); at 400, before the device time of 500, it
        // stays 1000.
        assertEquals(1300, time.adjust(800))
        assertEquals(1000, time.adjust(400)) // skew is clamped at zero
        assertEquals(500, time.skewIn())
        // A zero server time gives no skew and leaves device times unchanged, as 1234 shows.
        assertEquals(0, ServerTime("raw", 0, 500).skewIn())
        assertEquals(1234, ServerTime("raw", 0, 500).adjust(1234))
        assertEquals("1970-01-01T00:00:01.000Z / raw - skew: 500 milliseconds: 1970-01-01T00:00:00.500Z", time.describe(TimeUnit.MILLISECONDS))
        // With SECONDS, the expected text has no skew part.
        assertEquals("1970-01-01T00:00:01.000Z / raw", time.describe(TimeUnit.SECONDS))
        assertEquals("1970-01-01T00:00:01.000Z", ServerTime("1970-01-01T00:00:01.000Z", 1000, 1000).toString())
        assertEquals(time, time.withDeviceTime(9))
        // The same device time must return the very same instance, while another device time only
        // gives an equal one.
        assertSame(time, time.withDeviceTime(500))
        assertNotEquals(time, ServerTime("other", 1000, 500))
    }
}
