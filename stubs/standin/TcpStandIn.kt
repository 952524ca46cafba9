/*
 * Base of the device stand-ins (devices that cannot be had here): a TCP server on 127.0.0.1 at a
 * free port that takes one connection at a time, keeps the bytes it receives, and sends what it is
 * given.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Serves one client at a time on a single accept thread. Bytes from every connection pile up until
 * takeReceived, and send or drop act on the socket accepted last.
 */
abstract class TcpStandIn : Closeable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val received = ByteArrayOutputStream()

    @Volatile
    protected var client: Socket? = null

    val port: Int get() = server.localPort

    /** host:port, as the library's address strings carry it. */
    val address: String get() = "127.0.0.1:$port"

    init {
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                client = socket
                serve(socket)
            }
        }, javaClass.simpleName).apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) {
        val buffer = ByteArray(1024)
        while (true) {
            val count = runCatching { socket.getInputStream().read(buffer) }.getOrDefault(-1)
            if (count < 0) break
            val data = buffer.copyOf(count)
            synchronized(received) { received.write(data) }
            onReceived(data)
        }
        runCatching { socket.close() }
    }

    /** Called with each piece of data the library sent. */
    protected open fun onReceived(data: ByteArray) {}

    /** All bytes received so far, emptied by the call. */
    fun takeReceived(): ByteArray = synchronized(received) { received.toByteArray().also { received.reset() } }

    /** Sends bytes to the connected library, if any. */
    @Synchronized
    fun send(data: ByteArray) {
        client?.let { runCatching { it.getOutputStream().write(data) } }
    }

    /** Drops the current connection. */
    fun drop() {
        client?.close()
    }

    override fun close() {
        server.close()
        client?.close()
    }
}
