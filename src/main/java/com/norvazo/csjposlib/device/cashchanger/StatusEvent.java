/*
 * Holds one status code as an immutable value.
 */
package com.norvazo.csjposlib.device.cashchanger;

final class StatusEvent {
    private final int status;

    StatusEvent(int status) {
        this.status = status;
    }

    int getStatus() {
        return status;
    }
}
