/*
 * ReadThread calls onStatus from its own thread, never with status 0.
 */
package com.norvazo.csjposlib.device.cashchanger;

/** The app's receiver of the cash changer's status events. */
public interface DeviceStatusListener {
    void onStatus(int status);
}
