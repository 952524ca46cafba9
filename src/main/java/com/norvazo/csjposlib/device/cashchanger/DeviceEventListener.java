/*
 * ReadThread calls onDeposit from its own thread, never with empty counts.
 */
package com.norvazo.csjposlib.device.cashchanger;

/** The app's receiver of deposit events: the amount deposited so far and its counts. */
public interface DeviceEventListener {
    void onDeposit(int amount, String counts);
}
