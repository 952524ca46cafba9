/*
 * Opens the socket for a device and records it in the inherited port and portNumber. Both open
 * methods funnel into open, which either sets the fields and returns 0 or closes the socket and
 * throws. Every failure carries error code 111; the detail distinguishes timeout, refusal and
 * everything else.
 */
package com.norvazo.csjposlib.device;

import com.norvazo.csjposlib.core.error.DisplayException;
import com.norvazo.csjposlib.core.port.TcpPort;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Opens the TCP connection to a device of the given kind. A failed open throws DisplayException
 * whose detail code says why: 60001 no answer in time, 60003 refused, 60002 anything else.
 */
public class PortConnection extends DeviceConnection {
    public final byte deviceKind;

    public PortConnection(byte deviceKind) {
        this.deviceKind = deviceKind;
    }

    /** Opens address:port. */
    public int openWithPort(String address, int port, int timeout) {
        return open(address, port, false, timeout);
    }

    /** Opens the host:port that the address carries; the flag is the port's tunnel mode. */
    public int openWithMode(String address, boolean tunnelMode, int timeout) {
        // The port comes after the last colon. For "h:9100" the colon index is 1, the port is 9100
        // and the host is "h". A null address or non-numeric port ends in the RuntimeException
        // below.
        int colon = address == null ? -1 : address.lastIndexOf(':');
        int port;
        try {
            port = Integer.parseInt(address.substring(colon + 1));
        } catch (RuntimeException e) {
            throw new DisplayException(111, 60002, "Bad address: " + address);
        }
        return open(address.substring(0, Math.max(colon, 0)), port, tunnelMode, timeout);
    }

    private int open(String host, int port, boolean tunnelMode, int timeout) {
        Socket socket = new Socket();
        try {
            // The timeout is in milliseconds, and 0 waits with no limit. An unresolvable host
            // fails here as an IOException and gets detail 60002.
            socket.connect(new InetSocketAddress(host, port), timeout);
            // The fields change only after the connect succeeds, so a failed open leaves them as
            // they were.
            this.port = new TcpPort(host, tunnelMode, socket);
            this.portNumber = port;
            return 0;
        } catch (SocketTimeoutException e) {
            throw closing(socket, 60001, e);
        } catch (ConnectException e) {
            throw closing(socket, 60003, e);
        } catch (IOException | IllegalArgumentException e) {
            throw closing(socket, 60002, e);
        }
    }

    private static DisplayException closing(Socket socket, int detailCode, Exception cause) {
        try {
            // The socket is closed before throwing so a failed open holds no socket; a failed
            // close is ignored.
            socket.close();
        } catch (IOException ignored) {
        }
        return new DisplayException(111, detailCode, cause.toString());
    }
}
