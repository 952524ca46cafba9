/*
 * Stand-in for the customer display (a device that cannot be had here): keeps the bytes it
 * receives, and reports a status byte by itself every [interval] ms; with tunnel mode set, inside
 * 7F 'D' 'T' frames with a two-byte length.
 */
package standin

class DisplayStandIn(private val tunnelMode: Boolean = false, private val status: Byte = 0x40, interval: Long = 100) : TcpStandIn() {
    private val reporter = Thread {
        while (true) {
            try {
                Thread.sleep(interval)
            } catch (e: InterruptedException) {
                break
            }
            send(if (tunnelMode) byteArrayOf(0x7F, 'D'.code.toByte(), 'T'.code.toByte(), 0, 1, status) else byteArrayOf(status))
        }
    }.apply { isDaemon = true; start() }

    override fun close() {
        reporter.interrupt()
        super.close()
    }
}
