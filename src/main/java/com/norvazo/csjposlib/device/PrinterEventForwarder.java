/*
 * Serves as a PrinterListener for a Device. Each status is first passed to Device.logSE. It then
 * goes to the device's statusListener, which is read once per event and skipped while null.
 */
package com.norvazo.csjposlib.device;

import com.norvazo.csjposlib.b.c.PrinterListener;
import com.norvazo.sdk.StatusUpdateListener;

/** Hands each status event to the device's log and to the app's status listener. */
final class PrinterEventForwarder implements PrinterListener {
    private final Device device;

    PrinterEventForwarder(Device device) {
        this.device = device;
    }

    @Override
    public void onStatus(int status) {
        device.logSE(status);
        StatusUpdateListener listener = device.statusListener;
        if (listener != null) {
            listener.onStatusUpdate(status);
        }
    }
}
