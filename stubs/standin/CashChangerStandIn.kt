/*
 * Stand-in for the cash changer (a device that cannot be had here): a TCP server on 127.0.0.1 that
 * reads the changer's frames (STX, 0x11, command, two length nibbles, data, ETX, XOR checksum) and
 * answers a control byte for commands (ACK done, CAN refused, NAK bad frame) and DLE STX frames
 * for status ('H'), deposit counts ('o') and cash counts ('2'). It keeps its cash by denomination
 * and a deposit in progress that a run feeds as a person would insert coins and notes, and carries
 * out fix, end (returns the deposit; both refused when none is in progress), dispense cash,
 * dispense change, reset and the clock; it can report a jam, empty or full denominations and an
 * alarm, and speaks tunnel mode too.
 */
package standin

import java.text.SimpleDateFormat

class CashChangerStandIn(private val tunnelMode: Boolean = false, private val capacity: Int = 100, initial: Int = 10) : TcpStandIn() {
    companion object {
        val DENOMINATIONS = intArrayOf(1, 5, 10, 50, 100, 500, 1000, 2000, 5000, 10000)
        private const val ACK: Byte = 6
        private const val NAK: Byte = 21
        private const val CAN: Byte = 24
    }

    private val holdings = IntArray(DENOMINATIONS.size) { initial }
    private val deposit = IntArray(DENOMINATIONS.size)
    private var depositing = false
    private var raw = ByteArray(0)
    private var stream = ByteArray(0)

    @Volatile var jam = false
    @Volatile var alarm = false
    /** The clock as last set, yyyyMMddHHmmss. */
    @Volatile var clock: String? = null

    private fun index(denomination: Int) = DENOMINATIONS.indexOf(denomination).also { require(it >= 0) { "$denomination" } }

    /** Inserts coins or notes into the deposit in progress; refused when none is. */
    @Synchronized
    fun insert(denomination: Int, count: Int = 1): Boolean = depositing.also { if (it) deposit[index(denomination)] += count }

    @Synchronized
    fun holding(denomination: Int) = holdings[index(denomination)]

    @Synchronized
    fun setHolding(denomination: Int, count: Int) {
        holdings[index(denomination)] = count
    }

    @Synchronized
    override fun onReceived(data: ByteArray) {
        if (tunnelMode) {
            raw += data
            while (raw.isNotEmpty()) {
                if (raw[0] != 0x7F.toByte()) { raw = raw.copyOfRange(1, raw.size); continue }
                if (raw.size < 7) break
                val end = 7 + ((raw[3].toInt() and 0xff) shl 8) + (raw[4].toInt() and 0xff)
                if (raw.size < end) break
                stream += raw.copyOfRange(7, end)
                raw = raw.copyOfRange(end, raw.size)
            }
        } else {
            stream += data
        }
        while (stream.isNotEmpty()) {
            val first = stream[0].toInt()
            val size = when {
                first == 5 -> 1.also { answer(byteArrayOf(ACK)) }
                first != 2 -> 1
                stream.size < 5 -> break
                else -> 7 + ((stream[3].toInt() and 15) shl 4) + (stream[4].toInt() and 15)
            }
            if (stream.size < size) break
            if (first == 2) answer(command(stream.copyOf(size)))
            stream = stream.copyOfRange(size, stream.size)
        }
    }

    private fun answer(payload: ByteArray) = send(
        if (tunnelMode) byteArrayOf(0x7F, 'D'.code.toByte(), 'T'.code.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
        else payload)

    private fun command(frame: ByteArray): ByteArray {
        val sum = xor(frame.copyOfRange(1, frame.size - 1))
        if (frame[1] != 0x11.toByte() || frame[frame.size - 2] != 3.toByte() || sum != frame.last()) return byteArrayOf(NAK)
        val data = String(frame, 5, frame.size - 7, Charsets.US_ASCII)
        val done = when (frame[2].toInt().toChar()) {
            'H' -> return frame(status())
            'o' -> return frame(counts(deposit, false))
            '2' -> return frame(counts(holdings, true))
            'F' -> !jam && !depositing && true.also { depositing = true; deposit.fill(0) }
            '_' -> when (data) {
                "><" -> depositing.also { if (it) { for (i in holdings.indices) holdings[i] += deposit[i]; depositing = false } }
                ">>", ">=" -> depositing.also { endDeposit() }
                else -> false
            }
            '5' -> !jam && dispense(data)
            'm' -> !jam && change(data.toIntOrNull() ?: -1)
            '0' -> true.also { jam = false; endDeposit() }
            'r' -> runCatching { SimpleDateFormat("yyyyMMddHHmmss").apply { isLenient = false }.parse(data) }.isSuccess
                && data.length == 14 && true.also { clock = data }
            else -> false
        }
        return byteArrayOf(if (done) ACK else CAN)
    }

    /** Returns the deposit in progress, if any. */
    private fun endDeposit() {
        if (depositing) deposit.fill(0)
        depositing = false
    }

    /** Four 3-digit note counts (10000 first), then six 4-digit coin counts (500 first). */
    private fun parseCounts(data: String): IntArray? {
        if (data.length != 36 || !data.all { it.isDigit() }) return null
        val counts = IntArray(DENOMINATIONS.size)
        for (n in 0..3) counts[9 - n] = data.substring(n * 3, n * 3 + 3).toInt()
        for (n in 0..5) counts[5 - n] = data.substring(12 + n * 4, 16 + n * 4).toInt()
        return counts
    }

    private fun take(counts: IntArray): Boolean = counts.indices.all { counts[it] <= holdings[it] }
        .also { if (it) for (i in holdings.indices) holdings[i] -= counts[i] }

    private fun dispense(data: String) = parseCounts(data)?.let { take(it) } ?: false

    /** Change from what it holds, largest denominations first; refused unless exact. */
    private fun change(amount: Int): Boolean {
        if (amount < 0) return false
        var rest = amount
        val counts = IntArray(DENOMINATIONS.size)
        for (i in DENOMINATIONS.indices.reversed()) {
            counts[i] = minOf(holdings[i], rest / DENOMINATIONS[i])
            rest -= counts[i] * DENOMINATIONS[i]
        }
        return rest == 0 && take(counts)
    }

    private fun counts(counts: IntArray, cashLayout: Boolean) = buildString {
        for (i in 9 downTo 6) append("%03d".format(counts[i]))
        if (cashLayout) append("0".repeat(12))
        for (i in 5 downTo 0) append("%04d".format(counts[i]))
        if (cashLayout) append("0".repeat(24))
    }.toByteArray()

    private fun status() = ByteArray(22) { '0'.code.toByte() }.also { data ->
        if (jam) data[1] = '1'.code.toByte()
        if (depositing) data[2] = '1'.code.toByte()
        if (alarm) data[9] = '1'.code.toByte()
        for (i in 0..7) data[10 + i] = when {
            holdings[i] == 0 -> '1'
            holdings[i] >= capacity -> '4'
            else -> '0'
        }.code.toByte()
        for (i in 8..9) if (holdings[i] >= capacity) data[10 + i] = '1'.code.toByte()
    }

    /** DLE STX, two length nibbles, payload, ETX, and the XOR of length through ETX. */
    private fun frame(payload: ByteArray): ByteArray {
        val body = byteArrayOf((0x30 or (payload.size shr 4)).toByte(), (0x30 or (payload.size and 15)).toByte()) + payload + 3
        return byteArrayOf(16, 2) + body + xor(body)
    }

    private fun xor(bytes: ByteArray) = bytes.fold(0) { acc, b -> acc xor b.toInt() }.toByte()
}
