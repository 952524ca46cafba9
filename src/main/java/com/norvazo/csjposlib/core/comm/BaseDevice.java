/*
 * Gives device classes a send and a bounded receive over their TcpPort, and turns every
 * PortException into an unchecked DisplayException. receive collects reads until it has enough
 * bytes or its time is up. It treats a read timeout as "keep waiting" and any other port failure
 * as fatal. Subclasses must set port before calling send, receive or closePort.
 */
package com.norvazo.csjposlib.core.comm;

import com.norvazo.csjposlib.core.error.DisplayException;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.core.port.TcpPort;
import com.norvazo.csjposlib.core.util.ByteArrayBuilder;

/**
 * A device on a port. Port failures become DisplayException: 108 when the device is gone, 111
 * otherwise, with the port's result code as detail.
 */
public abstract class BaseDevice {
    private static final long RECEIVE_WAIT = 500L;

    protected TcpPort port;
    protected String textEncoding;

    /**
     * GONE (1009) becomes error 108 and anything else becomes 111. The port code always goes into
     * the detail, so a lost device gives DisplayException(108, 1009).
     */
    private static DisplayException failure(PortException e) {
        return new DisplayException(e.getResultCode() == PortException.GONE ? 108 : 111, e.getResultCode(), e.getMessage());
    }

    protected void send(byte[] data) {
        try {
            port.write(data);
        } catch (PortException e) {
            throw failure(e);
        }
    }

    /** Reads up to length bytes, waiting at most a short while for them. */
    protected byte[] receive(int length) {
        ByteArrayBuilder received = new ByteArrayBuilder();
        // A negative length gives an empty buffer. The loop is then skipped and an empty array is
        // returned.
        byte[] buffer = new byte[Math.max(length, 0)];
        int total = 0;
        long deadline = System.currentTimeMillis() + RECEIVE_WAIT;
        // The deadline is checked only before each read, and each read may wait up to TcpPort's
        // 100 ms. A full wait can therefore reach about 600 ms and return fewer bytes than asked
        // for.
        while (total < length && System.currentTimeMillis() < deadline) {
            try {
                int count = port.read(buffer, length - total);
                received.append(buffer, 0, count);
                total += count;
            } catch (PortException e) {
                // A timeout only means nothing came yet, so the loop tries again until the
                // deadline. Any other code ends the receive at once.
                if (e.getResultCode() != PortException.TIMEOUT) {
                    throw failure(e);
                }
            }
        }
        return received.getBytes();
    }

    protected void closePort() {
        try {
            // A failed close is ignored, so closePort never throws.
            port.close((byte) 0);
        } catch (PortException ignored) {
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code higher up can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
