/*
 * Serves as a DeviceListener for a Device. Each chunk is first passed to Device.logDE. It then
 * goes to the device's dataListener, which is read once per chunk and skipped while null.
 */
package com.norvazo.csjposlib.device;

import com.norvazo.csjposlib.b.c.DeviceListener;
import com.norvazo.sdk.DataListener;

/** Hands each data event to the device's log and to the app's data listener. */
final class DeviceEventForwarder implements DeviceListener {
    private final Device device;

    DeviceEventForwarder(Device device) {
        this.device = device;
    }

    @Override
    public void onData(byte[] data) {
        device.logDE(data);
        DataListener listener = device.dataListener;
        if (listener != null) {
            listener.onDataReceived(data);
        }
    }
}
