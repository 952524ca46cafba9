/*
 * Tests Logger, its Leveler and MessageFormatter against Robolectric's ShadowLog, which stores
 * each android.util.Log call with tag, priority and message. Logger writes only what both its own
 * level and its Scope allow; Leveler holds a level over Logger.Priorities and compares and steps
 * through it; MessageFormatter builds text from a format string and arguments under a Scope's
 * level, locale, converters and context. Each Logger test uses its own tag, so its lines read back
 * apart from the others.
 */
package logging

import android.util.Log
import logapi.Converter
import logapi.Scope
import logapi.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    /**
     * Pairs each captured line's priority with its message, in the order written.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun messageWithArgumentsReachesLogAtItsPriority() {
        val log = Logger("job", Log.INFO)
        log.log(Log.WARN, "Got %d of %s", 2, "x")
        // The form without a priority wrote at INFO, the level this logger was given.
        log("plain %s", "info")
        log(IllegalStateException("bad"), "failed")
        val lines = logs("job")
        assertEquals(Log.WARN to "Got 2 of x", lines[0])
        assertEquals(Log.INFO to "plain info", lines[1])
        assertEquals(Log.ERROR, lines[2].first)
        // The throwable form writes at ERROR: the message, a space, then the exception on a new
        // line.
        assertTrue(lines[2].second.startsWith("failed \njava.lang.IllegalStateException: bad"))
    }

    @Test
    fun disabledLevelWritesNothing() {
        val log = Logger("quiet", Log.WARN)
        // Under a WARN level an INFO line is not written; only levels at or above the set one
        // pass.
        log.log(Log.INFO, "hidden")
        // Level 0 turns the logger off, so not even ERROR is written.
        log.withLevel(0)
        log.log(Log.ERROR, "off")
        log.next() // from off starts at VERBOSE
        log.log(Log.DEBUG, "shown")
        assertEquals(listOf(Log.DEBUG to "shown"), logs("quiet"))
        // The logger's VERBOSE level would let WARN pass, but the ERROR scope still holds it back.
        val scoped = Logger("scoped", Log.VERBOSE, Scope(Log.ERROR))
        scoped.log(Log.WARN, "below scope")
        assertTrue(logs("scoped").isEmpty())
    }

    @Test
    fun logOnceWritesOnce() {
        val log = Logger("once")
        log.logOnce(Log.INFO, "same")
        log.logOnce(Log.INFO, "same")
        log.logOnce(Log.INFO, "other")
        assertEquals(listOf("same", "other"), logs("once").map { it.second })
    }

    @Test
    fun invertedLevelerRules() {
        val leveler = Leveler(Logger.Priorities, Log.INFO)
        // inverted is true for Android priorities, where VERBOSE is 2, ASSERT is 7 and a larger
        // number is more severe.
        assertTrue(leveler.inverted)
        assertTrue(leveler.isEnabled(Log.ERROR))
        assertFalse(leveler.isEnabled(Log.DEBUG))
        assertFalse(leveler.isEnabled(9))
        // The second argument is a further bound: ERROR passes a WARN bound, INFO does not, and
        // null leaves the leveler's own INFO to decide.
        assertTrue(leveler.isEnabledFor(Log.ERROR, Log.WARN))
        assertFalse(leveler.isEnabledFor(Log.INFO, Log.WARN))
        assertTrue(leveler.isEnabledFor(Log.INFO, null))
        // mostSevere picks the level nearer the set's max (VERBOSE here), leastSevere the one nearer its min
        assertEquals(Log.DEBUG, leveler.mostSevere(Log.ERROR, Log.DEBUG))
        assertEquals(Log.DEBUG, leveler.mostSevere(0, Log.DEBUG))
        assertEquals(Log.ERROR, leveler.leastSevere(Log.ERROR, Log.DEBUG))
        assertEquals(0, leveler.leastSevere(0, Log.DEBUG))
        // Stepping forms a ring: next from ASSERT and previous from VERBOSE both give 0, which is
        // off, and previous from 0 gives ASSERT.
        assertEquals(0, Leveler(Logger.Priorities, Log.ASSERT).next().level)
        assertEquals(0, Leveler(Logger.Priorities, Log.VERBOSE).previous().level)
        assertEquals(Log.ASSERT, Leveler(Logger.Priorities, 0).previous().level)
        assertSame(leveler, leveler.withLevel(Log.INFO))
    }

    /**
     * With the leveler at VERBOSE, only the Scope passed in limits the formatter.
     */
    private fun formatter(scope: Scope) = MessageFormatter(scope, Leveler(Logger.Priorities, Log.VERBOSE))

    @Test
    fun badFormatKeepsRawArgumentsOnlyAtScopeLevelZero() {
        // %d cannot take the String a, so formatting fails; at scope level 0 the raw pattern is
        // kept with the arguments in braces, at INFO the pattern alone.
        assertEquals("Count %d {a}", formatter(Scope(0)).formatMessage(Log.INFO, "t", "Count %d", "a"))
        assertEquals("Count %d", formatter(Scope(Log.INFO)).formatMessage(Log.INFO, "t", "Count %d", "a"))
        // Without arguments the text comes back as is, though a trailing lone % would fail
        // String.format.
        assertEquals("100%", formatter(Scope(Log.INFO)).formatMessage(Log.INFO, "t", "100%"))
    }

    interface Tagged
    open class Base : Tagged
    class Child : Base()

    @Test
    fun convertersByClassThenInterface() {
        val byInterface = Converter<Any> { _, _ -> "iface" }
        val byClass = Converter<Any> { _, locale -> "class-$locale" }
        val onlyInterface = formatter(Scope(Log.VERBOSE, locale = Locale.UK, converters = mapOf(Tagged::class.java to byInterface)))
        assertEquals("iface", onlyInterface.formatMessage(Log.INFO, "t", "%s", Child()))
        /**
         * Converted text still obeys width and precision: -12 pads iface on the right to 12, 8
         * pads it on the left to 8, and .3 cuts it to ifa.
         */
        assertEquals("[iface       ] [   iface] [ifa]", onlyInterface.formatMessage(Log.INFO, "t", "[%-12s] [%8s] [%.3s]", Child(), Child(), Child()))
        val both = formatter(Scope(Log.VERBOSE, locale = Locale.UK,
            converters = mapOf(Tagged::class.java to byInterface, Base::class.java to byClass)))
        /**
         * The Base converter wins over the interface one and receives the scope's Locale.UK,
         * printed as en_GB; an array of one Child prints as that converted text without brackets.
         */
        assertEquals("class-en_GB class-en_GB", both.formatMessage(Log.INFO, "t", "%s %s", Child(), arrayOf(Child())))
    }

    @Test
    fun repeatedThrowablePrintsItsShortForm() {
        val formatter = formatter(Scope(Log.VERBOSE))
        val error = RuntimeException("boom")
        val first = formatter.formatWithThrowable(Log.ERROR, "t", "m", error)
        assertTrue(first.contains("\tat "))
        val second = formatter.formatWithThrowable(Log.ERROR, "t", "m", error)
        // Formatting the same instance again prints only its type and message with a logged-at
        // note and no stack frames.
        assertTrue(second, second.startsWith("m\njava.lang.RuntimeException: boom [logged at "))
        assertFalse(second.contains("\tat "))
    }

    @Test
    fun intMessageResolvesAStringResource() {
        val formatter = formatter(Scope(Log.VERBOSE, context = RuntimeEnvironment.getApplication()))
        // With a context an int message is a string resource id, so android.R.string.ok gives OK
        // and 42, no resource, shows as <42>; without a context 42 stays plain.
        assertEquals("OK", formatter.stringify("t", android.R.string.ok))
        assertEquals("<42>", formatter.stringify("t", 42))
        assertEquals("42", formatter(Scope(Log.VERBOSE)).stringify("t", 42))
    }

    @Test
    fun severityBelowTheScopeIsSuppressed() {
        class Tagged(override val level: Int?, override val minimum: Int?) : Severity {
            override fun toString() = "sev"
        }
        val formatter = formatter(Scope(Log.INFO))
        // Under an INFO scope a DEBUG level, or no level with a DEBUG minimum, turns the argument
        // into null, while WARN for both lets its toString through.
        assertEquals("null", formatter.formatMessage(Log.INFO, "t", "%s", Tagged(Log.DEBUG, null)))
        assertEquals("null", formatter.formatMessage(Log.INFO, "t", "%s", Tagged(null, Log.DEBUG)))
        assertEquals("sev", formatter.formatMessage(Log.INFO, "t", "%s", Tagged(Log.WARN, Log.WARN)))
    }

    @Test
    fun elevateRefusesALowerOrDisposedScope() {
        val logger = Logger("elevate", Log.VERBOSE, Scope(Log.INFO))
        logger.elevate(Scope(Log.WARN))
        assertEquals(Log.WARN, logger.scope.level)
        // DEBUG is below the scope, now WARN, so elevate refuses it.
        assertThrows(IllegalArgumentException::class.java) { logger.elevate(Scope(Log.DEBUG)) }
        val disposed = Scope(Log.ERROR).apply { disposed = true }
        // ERROR would be higher, but a disposed scope is refused anyway.
        assertThrows(IllegalStateException::class.java) { logger.elevate(disposed) }
    }
}
