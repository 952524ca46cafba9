/*
 * Unchecked, so it passes through send, receive and the open calls without throws clauses.
 * BaseDevice raises it as 108 or 111 with the port's result code, and PortConnection as 111 with
 * 60001–60003. The two-argument form uses a fixed message.
 */
package com.norvazo.csjposlib.core.error;

/**
 * A display or connection failure: the error code says what failed, the detail code why.
 */
public class DisplayException extends RuntimeException {
    private final int errorCode;
    private final int detailCode;

    public DisplayException(int errorCode, int detailCode) {
        this(errorCode, detailCode, "Display error");
    }

    public DisplayException(int errorCode, int detailCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.detailCode = detailCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetailCode() {
        return detailCode;
    }
}
