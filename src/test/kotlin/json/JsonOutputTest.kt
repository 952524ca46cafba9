/*
 * Checks that JsonOutput turns values of many kinds into JSON text, mostly by parsing content()
 * with org.json and reading single members, and sometimes by comparing the exact string. The json
 * helper appends each name and value pair in order and returns the text, so each test states only
 * its inputs. Robolectric gives Android classes such as PersistableBundle, ComponentName and
 * JSONObject working code on the JVM. Besides value kinds, the tests fix the string escaping, when
 * null and empty values drop a field, the extra display members and a single retry after
 * ConcurrentModificationException.
 */
package json

import android.content.ComponentName
import android.os.PersistableBundle
import app.common.ServerTime
import app.common.named
import io.renbeza.client.ChunkedList
import io.renbeza.client.Failure
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.amountOf
import items.ItemRecord
import model.values.NameValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.PaymentToken
import payment.ProcessorInfo
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class JsonOutputTest {
    private val eur = Currency.getInstance("EUR")

    /**
     * Every pair goes in with false as the third argument, so a null or empty value drops its
     * field instead of writing null; the type stays plain JSON unless a test passes JSON_DISPLAY.
     */
    private fun json(vararg fields: Pair<String, Any?>, type: io.renbeza.client.OutputType<String> = OutputTypes.JSON) =
        JsonOutput(type).apply { fields.forEach { (name, value) -> append(name, value, false) } }.content()

    @Test
    fun fieldsOfManyKindsFinishAsValidJson() {
        // Holds both a string and an int, so the test can read n back as 3 from the nested bundle
        // object.
        val bundle = PersistableBundle().apply { putString("k", "v"); putInt("n", 3) }
        // One field per value kind; several values carry a null inside, such as the second
        // argument of PaymentServiceProvider, yet all 19 names must still appear.
        val text = json("text" to "a\"b", "amount" to amountOf(1250, eur), "country" to Country("DE", "DEU", 276, "de"),
            "aid" to Aid("A1", "VISA", "visa"), "chunk" to ChunkedList.Chunk(0, 0, 5, false, true),
            "item" to ItemRecord(7, "tea", main = true), "token" to PaymentToken("t", Scheme(1, "visa"), null, Aid("A1", "V", "")),
            "card" to CardToken("c", PaymentServiceProvider("p", null)), "processor" to ProcessorInfo("1", named("acq"), "acq"),
            "error" to Failure("E1", "bad", Locale.UK), "component" to ComponentName("pkg", "pkg.Cls"), "bundle" to bundle,
            "map" to mapOf("x" to listOf(1, 2)), "locale" to Locale.UK, "zone" to TimeZone.getTimeZone("UTC"),
            "named" to named("n"), "enum" to Thread.State.NEW, "class" to String::class.java, "number" to 1.5)
        // JSONObject throws on text that is not a valid object, so this parse alone checks that
        // the output is well formed.
        val parsed = JSONObject(text)
        assertEquals(19, parsed.length())
        // The number given to amountOf, 1250, comes back as value, with the currency nested as an
        // object whose code is EUR.
        assertEquals(1250, parsed.getJSONObject("amount").getInt("value"))
        assertEquals("EUR", parsed.getJSONObject("amount").getJSONObject("currency").getString("code"))
        assertTrue(parsed.getJSONObject("chunk").getBoolean("capped"))
        assertTrue(parsed.getJSONObject("item").getBoolean("main"))
        assertFalse(parsed.getJSONObject("token").getJSONObject("aid").has("scheme"))
        assertFalse(parsed.getJSONObject("processor").has("name"))
        assertEquals("E1", parsed.getJSONObject("error").getString("code"))
        assertEquals(3, parsed.getJSONObject("bundle").getInt("n"))
        // A Class value is written as its name string, not as an object.
        assertEquals("java.lang.String", parsed.getString("class"))
        // A delta of 0.0 asks for exact equality, which holds because 1.5 has an exact binary
        // form.
        assertEquals(1.5, parsed.getDouble("number"), 0.0)
    }

    @Test
    fun quoteEscapes() {
        assertEquals("\"\\u0001\\t\\n\\r\\b\\\"\\\\\\u2028\\u2029é\"", JsonOutput.quote("\u0001\t\n\r\b\"\\\u2028\u2029é"))
        // Text that already forms a whole JSON object comes back unquoted, while the lone brace
        // below is quoted, so a leading brace alone does not decide it.
        assertEquals("{\"a\":1}", JsonOutput.quote("{\"a\":1}"))
        assertEquals("\"{\"", JsonOutput.quote("{"))
    }

    @Test
    fun nullsAndEmptyCollectionsDropTheFieldWithoutIfNull() {
        // Of eight appends, n keeps its null because its third argument is true, gone, list and
        // map drop out because theirs is false, and the two-argument appends keep empty
        // collections as [] and {}.
        val output = JsonOutput().append("a", 1).append("n", null, true).append("gone", null, false)
            .append("list", emptyList<Int>(), false).append("map", emptyMap<String, Int>(), false)
            .append("emptyList", emptyList<Int>()).append("emptyMap", emptyMap<String, Int>()).append("items", listOf(null, "x"))
        assertEquals("{\"a\":1,\"n\":null,\"emptyList\":[],\"emptyMap\":{},\"items\":[null,\"x\"]}", output.content())
        // fieldCount is 8 although only five members are written, so it counts every append,
        // dropped ones included.
        assertEquals(8, output.fieldCount)
        // A dropped first field must not leave a stray comma before b.
        assertEquals("{\"b\":2}", JsonOutput().append("a", null, false).append("b", 2).content())
        assertEquals("{}", JsonOutput().content())
    }

    @Test
    fun arraysOfEachPrimitiveKind() {
        // Bytes come out as numbers, chars as one-letter strings, and a null element of an object
        // array stays null.
        assertEquals("{\"i\":[1,2],\"l\":[3],\"b\":[4],\"s\":[5],\"d\":[6.5],\"c\":[\"x\"],\"z\":[true],\"o\":[\"s\",null]}",
            json("i" to intArrayOf(1, 2), "l" to longArrayOf(3), "b" to byteArrayOf(4), "s" to shortArrayOf(5),
                "d" to doubleArrayOf(6.5), "c" to charArrayOf('x'), "z" to booleanArrayOf(true), "o" to arrayOf("s", null)))
    }

    @Test
    fun pairAndNameValueSides() {
        // A Pair writes its first side as name and its second as value; a null side is left out,
        // and with both sides null the field itself is null.
        assertEquals("{\"p\":{\"name\":\"a\",\"value\":1},\"q\":{\"value\":2},\"r\":{\"name\":\"b\"},\"s\":null}",
            json("p" to ("a" to 1), "q" to (null to 2), "r" to ("b" to null), "s" to (null to null)))
        assertEquals("{\"p\":{\"name\":\"a\",\"value\":\"1\"},\"q\":{\"value\":\"2\"},\"r\":{\"name\":\"b\"},\"s\":null}",
            json("p" to NameValue("a", "1"), "q" to NameValue(null, "2"), "r" to NameValue("b", null), "s" to NameValue(null, null)))
    }

    @Test
    fun serverTimeNestsDates() {
        val time = JSONObject(json("t" to ServerTime("raw", 1000, 500))).getJSONObject("t")
        assertEquals("1970-01-01T00:00:01.000Z", time.getJSONObject("server").getString("timeUtc"))
        assertEquals(500, time.getJSONObject("device").getLong("time"))
        assertEquals(500, time.getLong("skew"))
        assertTrue(time.getJSONObject("estimated").getLong("time") >= 1000)
    }

    @Test
    fun displayMembersOnlyForTheDisplayType() {
        val values = arrayOf("amount" to amountOf(1250, eur), "currency" to eur, "date" to Date(0),
            "zone" to TimeZone.getTimeZone("UTC"), "country" to Country("DE", "DEU", 276, null))
        val plain = JSONObject(json(*values))
        val shown = JSONObject(json(*values, type = OutputTypes.JSON_DISPLAY))
        for ((name, _) in values) {
            assertFalse(plain.getJSONObject(name).has("display"))
            assertTrue(shown.getJSONObject(name).getString("display").isNotBlank())
        }
        // The country's last argument is null, yet its display text is still Germany.
        assertEquals("Germany", shown.getJSONObject("country").getString("display"))
    }

    @Test
    fun concurrentModificationIsRetriedOnce() {
        // Throws ConcurrentModificationException on each of the first failures reads and returns 1
        // after that, counting reads across retries.
        class Flaky(private val failures: Int) : AbstractList<Int>() {
            var calls = 0
            override val size get() = 1
            override fun get(index: Int) = if (calls++ < failures) throw ConcurrentModificationException() else 1
        }
        // With one failure the first read throws, the retry reads 1, and the field is written as
        // [1].
        assertEquals("{\"f\":[1]}", JsonOutput().append("f", Flaky(1)).content())
        // With two failures the retry throws too and the exception leaves append, which shows
        // there is only one retry.
        assertThrows(ConcurrentModificationException::class.java) { JsonOutput().append("f", Flaky(2)) }
    }
}
