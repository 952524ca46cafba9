/*
 * Pairs a server timestamp and its raw text with the device time at which it was received. Later
 * device times can then be mapped onto server time, and the gap between the two clocks can be
 * reported.
 */
package app.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ServerTime(val raw: String, val serverTime: Long, val deviceTime: Long = System.currentTimeMillis()) {

    companion object DateFormatter {

        /**
         * SimpleDateFormat keeps mutable state, so format only uses this one shared instance
         * inside synchronized(isoFormat).
         */
        private val isoFormat = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
        ).also { it.timeZone = TimeZone.getTimeZone("UTC") }

        fun format(date: Long) = synchronized(isoFormat) { isoFormat.format(Date(date)) }

        fun formatDate(date: Date?): String? = date?.let { format(it.time) }
    }

    val defaultTimeZone: TimeZone
        get() = TimeZone.getDefault()

    // skew is only calculated as positive
    fun clampedSkew(time: Long = System.currentTimeMillis()) = (time - deviceTime).coerceAtLeast(0)

    /**
     * A serverTime of zero means no server time is known and gives zero skew; for example, server
     * 5000 and device 2000 give 3 in SECONDS.
     */
    fun skewIn(unit: TimeUnit = TimeUnit.MILLISECONDS) =
        if (serverTime != 0L) unit.convert(serverTime - deviceTime, TimeUnit.MILLISECONDS) else 0L

    /**
     * Adds the device time elapsed since receipt to serverTime; for example, server 10000, device
     * 4000 and time 4500 give 10500, while any time before deviceTime adds nothing.
     */
    fun adjust(time: Long = System.currentTimeMillis()) =
        if (serverTime != 0L) serverTime + clampedSkew(time) else time

    fun describe(unit: TimeUnit) =
        format(serverTime).let { if (it != raw) "$it / $raw" else it }.let { timeStr ->
            skewIn(unit).let { skew ->
                when (skew) {
                    0L -> timeStr
                    else -> "$timeStr - skew: $skew ${unit.name.lowercase(Locale.US)}: ${format(deviceTime)}"
                }
            }
        }

    fun withDeviceTime(deviceTime: Long) =
        if (deviceTime != this.deviceTime)
            ServerTime(this.raw, this.serverTime, deviceTime)
        else
            this

    /**
     * Equality and the hash use only raw, so copies made by withDeviceTime compare equal.
     */
    override fun equals(other: Any?) = when {
        other !is ServerTime -> false
        other === this -> true
        else -> raw == other.raw
    }

    override fun hashCode() = raw.hashCode()

    override fun toString() = describe(TimeUnit.SECONDS)
}
