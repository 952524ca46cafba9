/*
 * Checks the option types of the format spec against their text forms: which strings build an
 * option and which throw, how a mixed list sorts and prints, and how NamedPattern splits a
 * ":name=regex" text. Each test builds values directly through constructors or the parse and
 * create factories and asserts on their fields, so the tests share no state.
 */
package app.format.spec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class OptionTest {

    @Test
    fun textFormsBuildTheirOptionOrThrow() {
        // "010" splits into the pad character '0' and the width 10, while " 8" comes back
        // unchanged through toString.
        assertEquals('0', PadStartOption("010").spec.pad)
        assertEquals(10, PadStartOption("010").spec.width)
        assertEquals(" 8", PadEndOption(" 8").spec.toString())
        // Each rejected form must fail PadSpec.parse. The text itself is passed as the assertion
        // message, so a failure names the input that got through.
        for (bad in listOf("", "0", "x0", "x-1", "x08", "xa")) {
            assertThrows(bad, IllegalArgumentException::class.java) { PadSpec.parse(bad) }
        }
        assertEquals(Locale.UK, LocaleOption("en_GB").locale)
        assertThrows(IllegalArgumentException::class.java) { LocaleOption(" ") }
        assertThrows(IllegalArgumentException::class.java) { UnderlineOption("") }
        assertThrows(IllegalArgumentException::class.java) { VariableOption("bold") }
        assertThrows(IllegalArgumentException::class.java) { VariableOption("this") }
        assertEquals("x", VariableOption("x").value)
        // For an unclosed group RemoveOption is only required to throw some Exception, whereas
        // IncludeOption must raise IllegalArgumentException.
        assertThrows(Exception::class.java) { RemoveOption("(") }
        assertThrows(IllegalArgumentException::class.java) { IncludeOption("(") }
    }

    @Test
    fun optionsSortPrintAndCompareByName() {
        val options = listOf(UnknownOption("u", null), UnderlineOption("-"), PadEndOption("x1"), PadStartOption("x1"),
            DefaultOption("d"), IncludeOption("i"), ExcludeOption("e"), RemoveOption("r"), LocaleOption("en"), VariableOption("v"))
        // Sorting follows a fixed order of option kinds, not insertion order or alphabetical
        // names. UnknownOption sorts last, with its name prefixed by "unknown:".
        assertEquals(listOf("locale", "remove", "exclude", "include", "default", "padstart", "padend", "underline", "var", "unknown:u"),
            options.sorted().map { it.name })
        assertEquals("underline=-", UnderlineOption("-").toString())
        assertTrue(UnderlineOption("-").isGroup)
        assertEquals("(padend)=x1", PadEndOption("x1").toString())
        assertEquals("!unknown:u=[u=v]", UnknownOption("u", "v").toString())
        // Equality looks only at the option kind and, for UnknownOption, its name. Different
        // values compare equal; different names do not.
        assertEquals(DefaultOption("a"), DefaultOption("b"))
        assertEquals(UnknownOption("u", "a"), UnknownOption("u", "b"))
        assert(UnknownOption("u", null) != UnknownOption("w", null))
    }

    @Test
    fun namedPatternParses() {
        val named = NamedPattern.parse(":id=[0-9]+")
        assertEquals("id", named.name)
        assertEquals("[0-9]+", named.pattern.toString())
        assertNull(NamedPattern.parse("a=b").name)
        // Without "=", the whole text, including the leading colon, becomes the pattern.
        assertEquals(":x", NamedPattern.parse(":x").pattern.toString())
        val self = NamedPattern.parse(":me=this")
        // "this" as the pattern part leaves pattern null, and toString drops the leading colon.
        assertNull(self.pattern)
        assertEquals("me=this", self.toString())
        assertThrows(IllegalArgumentException::class.java) { NamedPattern.parse("this") }
        assertEquals("FIELD_THIS", NamedPattern.create("a", "FIELD_THIS").name)
        assertThrows(IllegalArgumentException::class.java) { NamedPattern.create("a", "FIELD_NOPE") }
        assertThrows(IllegalArgumentException::class.java) { NamedPattern.parse(":n=(") }
    }
}
