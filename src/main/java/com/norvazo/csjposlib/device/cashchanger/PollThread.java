/*
 * Runs as a daemon loop while pollRunning is set, all under the port's lock. Each round calls
 * pollStatus and, when that returns 0 with depositing set, updates the deposit counts.
 */
package com.norvazo.csjposlib.device.cashchanger;

/** Polls the status, and the deposit counts while depositing. */
final class PollThread extends Thread {
    private final DepositDevice device;

    PollThread(DepositDevice device) {
        super("CashChangerPoll");
        this.device = device;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] state = new byte[1];
        boolean[] depositing = new boolean[1];
        while (device.pollRunning) {
            // pollStatus and the count update happen under one lock, so no other exchange on the
            // port can come between them.
            synchronized (device.port.lock) {
                if (DepositDevice.pollStatus(device, state, depositing) == 0 && depositing[0]) {
                    device.updateDepositCounts();
                }
            }
            try {
                // The pause is outside the lock, which lets other callers use the port between
                // polls; an interrupt ends the thread.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
