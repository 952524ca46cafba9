/*
 * Static entry point that builds a ready cash changer. Nothing is returned unless both steps
 * succeed: opening the port and the device's own connect.
 */
package com.norvazo.csjposlib.device.cashchanger;

import com.norvazo.csjposlib.core.error.DisplayException;
import com.norvazo.csjposlib.device.PortConnection;

/** Opens a cash changer. */
public final class CashChanger {
    private CashChanger() {
    }

    /**
     * Opens host:port of the address (in tunnel mode when asked), connects a deposit device with
     * the device function, and hands it back; throws DisplayException when either fails.
     */
    public static CashChangerBase open(String address, boolean tunnelMode, int deviceFunction, int timeout) {
        PortConnection connection = new PortConnection((byte) 32);
        // Throws DisplayException on a bad address or failed open, before any device exists.
        connection.openWithMode(address, tunnelMode, timeout);
        DepositDevice device = new DepositDevice(connection, deviceFunction);
        int result = device.connect();
        if (result != 0) {
            // The half-opened device is disconnected before the throw, so the connection does not
            // stay open. connect's result becomes the detail code.
            device.disconnect();
            throw new DisplayException(111, result, "The cash changer did not answer");
        }
        return device;
    }
}
