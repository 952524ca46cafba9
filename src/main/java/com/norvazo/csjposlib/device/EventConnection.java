/*
 * Runs a daemon reader thread that loops on the port until disconnect or a non-timeout failure.
 * Received bytes collect in pending, which only that thread touches. They are cut into messages
 * ending in eventData, or passed through as they arrive when eventData is not set. Listeners and
 * eventData are volatile, so the app can change them from any thread while the reader runs. A
 * non-timeout read failure ends the loop. OFFLINE is sent only if disconnect has not been called
 * first.
 */
package com.norvazo.csjposlib.device;

import com.norvazo.csjposlib.b.c.DeviceListener;
import com.norvazo.csjposlib.b.c.PrinterListener;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.core.port.TcpPort;
import com.norvazo.csjposlib.core.util.ByteArrayBuilder;

import java.util.Arrays;

/**
 * Reads what a device sends by itself. Data goes to the device listener, cut after each
 * occurrence of the event data bytes when they are set; the connection's status goes to the
 * printer listener: online when it is set on an open connection, offline when the device drops
 * the connection.
 */
final class EventConnection {
    private final TcpPort port;
    private final Thread reader;
    /**
     * disconnect writes this from another thread, and the reader checks it on every pass.
     */
    private volatile boolean running = true;
    private volatile PrinterListener printerListener;
    private volatile DeviceListener deviceListener;
    private volatile byte[] eventData;
    /**
     * Holds bytes received after the last end marker. Only the reader thread reads or replaces it.
     */
    private byte[] pending = new byte[0];

    EventConnection(PortConnection connection) {
        this.port = connection.port;
        this.reader = new Thread(this::readLoop, "EventConnection");
        // As a daemon, the reader never keeps the JVM alive; it starts as soon as the object is
        // built.
        this.reader.setDaemon(true);
        this.reader.start();
    }

    void setPrinterListener(PrinterListener listener) {
        printerListener = listener;
        // ONLINE is sent at once on the caller's thread, but only when the port is still open.
        if (listener != null && port.isAlive()) {
            listener.onStatus(PrinterListener.ONLINE);
        }
    }

    void setDeviceListener(DeviceListener listener) {
        deviceListener = listener;
    }

    void setEventData(byte[] data) {
        // An empty marker is stored as null, so indexOf never searches for an empty pattern. The
        // clone keeps later changes to the caller's array from affecting the cuts.
        eventData = data == null || data.length == 0 ? null : data.clone();
    }

    int disconnect() {
        // running is cleared before the close. The read failure the close causes is then not
        // reported as OFFLINE.
        running = false;
        try {
            port.close((byte) 0);
            // Waits at most one second for the reader to stop; disconnect always returns 0.
            reader.join(1000L);
        } catch (PortException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                int count = port.read(buffer, buffer.length);
                // The copy is trimmed to the bytes actually read, because the buffer is reused on
                // every pass.
                received(Arrays.copyOf(buffer, count));
            } catch (PortException e) {
                if (e.getResultCode() != PortException.TIMEOUT) {
                    PrinterListener listener = printerListener;
                    // After the app's own disconnect the connection was not meant to run on.
                    if (running && listener != null) {
                        listener.onStatus(PrinterListener.OFFLINE);
                    }
                    running = false;
                }
            }
        }
    }

    private void received(byte[] data) {
        // Read once, so one call uses a single marker even if setEventData runs concurrently.
        byte[] end = eventData;
        pending = new ByteArrayBuilder().appendAll(pending).appendAll(data).getBytes();
        if (end == null) {
            // What waited for end bytes that are now cleared comes first, with the new data.
            deliver(pending);
            pending = new byte[0];
            return;
        }
        // Cuts off every complete message; the rest waits for more data. With end 0D and pending
        // 41 42 0D 43, 41 42 0D is delivered and 43 is kept.
        for (int cut = indexOf(pending, end); cut >= 0; cut = indexOf(pending, end)) {
            deliver(Arrays.copyOf(pending, cut + end.length));
            pending = Arrays.copyOfRange(pending, cut + end.length, pending.length);
        }
    }

    private void deliver(byte[] data) {
        DeviceListener listener = deviceListener;
        // Empty chunks are never passed on. Data that arrives while no listener is set is dropped.
        if (listener != null && data.length > 0) {
            listener.onData(data);
        }
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Stops when fewer than part.length bytes remain, so the range compare never runs past the
        // end.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }
}
