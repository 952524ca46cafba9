/*
 * Wraps one connected Socket and turns its IOExceptions into PortException result codes. The
 * constructor sets a 100 ms read timeout, so read never blocks longer than that. A timeout becomes
 * TIMEOUT, and end of stream or any other I/O error becomes GONE. drain reads only what is already
 * buffered, and write flushes each call. Callers doing a multi-step exchange synchronize on lock
 * so exchanges from different threads do not interleave.
 */
package com.norvazo.csjposlib.core.port;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP port to a device. Reads wait at most a short while and throw 1010 when nothing came.
 */
public class TcpPort {
    private static final int READ_WAIT = 100;

    /** The device's host. */
    public final String address;
    /** True when the device's data travels inside tunnel frames. */
    public final boolean tunnelMode;
    /** The monitor for a whole exchange with the device. */
    public final Object lock = new Object();
    private final Socket socket;

    public TcpPort(String address, boolean tunnelMode, Socket socket) throws IOException {
        this.address = address;
        this.tunnelMode = tunnelMode;
        this.socket = socket;
        socket.setSoTimeout(READ_WAIT);
    }

    /** Reads up to length bytes; 0 when nothing is there yet. */
    public int read(byte[] buffer, int length) throws PortException {
        try {
            int count = socket.getInputStream().read(buffer, 0, length);
            // A count of -1 means the device closed its end, so it is reported as GONE, not as
            // zero bytes.
            if (count < 0) {
                throw new PortException(PortException.GONE, "Connection closed by the device");
            }
            return count;
        } catch (SocketTimeoutException e) {
            throw new PortException(PortException.TIMEOUT, "Nothing came in time");
        } catch (IOException e) {
            throw new PortException(PortException.GONE, e.toString());
        }
    }

    /** Reads what has already arrived, up to length bytes, without waiting. */
    public int drain(byte[] buffer, int length) throws PortException {
        try {
            InputStream in = socket.getInputStream();
            // available caps the read at what has already arrived, so this read does not wait. It
            // returns 0 when nothing is buffered.
            int count = Math.min(in.available(), length);
            return count > 0 ? in.read(buffer, 0, count) : 0;
        } catch (IOException e) {
            throw new PortException(PortException.GONE, e.toString());
        }
    }

    public void write(byte[] data) throws PortException {
        try {
            socket.getOutputStream().write(data);
            // Flushing after each write sends the bytes immediately, not when a buffer fills.
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new PortException(PortException.GONE, e.toString());
        }
    }

    public boolean isAlive() {
        // This reflects only local state. It stays true after the device drops the connection
        // until close is called; a drop shows up as GONE on the next read.
        return socket.isConnected() && !socket.isClosed();
    }

    /** Closes the port; the reason is the caller's code for why. */
    public void close(byte reason) throws PortException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new PortException(PortException.GONE, e.toString());
        }
    }
}
