/*
 * Carries a result code with the message. TcpPort throws GONE for closed or failed sockets and
 * TIMEOUT when a read waits too long. Callers branch on getResultCode.
 */
package com.norvazo.csjposlib.core.port;

/**
 * A port failure: 1009 the device is gone, 1010 nothing came in time.
 */
public class PortException extends Exception {
    public static final int GONE = 1009;
    public static final int TIMEOUT = 1010;

    private final int resultCode;

    public PortException(int resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
