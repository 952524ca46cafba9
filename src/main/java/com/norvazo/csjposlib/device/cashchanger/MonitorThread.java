/*
 * Runs as a daemon loop while monitorRunning is set. Each round asks DepositDevice.checkConnection
 * and calls markPoweredOff when it returns false.
 */
package com.norvazo.csjposlib.device.cashchanger;

import com.norvazo.csjposlib.core.error.PosException;

/** Asks the network adapter whether the changer is on, and marks it off when it is not. */
final class MonitorThread extends Thread {
    private final DepositDevice device;

    MonitorThread(DepositDevice device) {
        super("CashChangerMonitor");
        this.device = device;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (device.monitorRunning) {
            try {
                if (!DepositDevice.checkConnection(device)) {
                    DepositDevice.markPoweredOff(device);
                }
            } catch (PosException ignored) {
                // the adapter gave no usable answer: the state is left as it is
            }
            // Called every round, whether or not the check threw.
            DepositDevice.sleepWhileMonitoring(device);
        }
    }
}
