/*
 * Runs as a daemon loop while readRunning is set. Each round drains at most one status and one
 * deposit event.
 */
package com.norvazo.csjposlib.device.cashchanger;

/**
 * Hands queued status and deposit events to the app's listeners; an event stays queued until its
 * listener is set, so listeners set after open still receive what happened at open.
 */
final class ReadThread extends Thread {
    private final DepositDevice device;

    ReadThread(DepositDevice device) {
        super("CashChangerRead");
        this.device = device;
        setDaemon(true);
    }

    @Override
    public void run() {
        String[] counts = new String[1];
        while (device.readRunning) {
            DeviceStatusListener statusListener = device.statusListener;
            // The listener is read once; no event is taken from the queue while it is null.
            int status = statusListener == null ? 0 : device.nextStatusEvent();
            if (status != 0) {
                statusListener.onStatus(status);
            }
            DeviceEventListener eventListener = device.eventListener;
            // Cleared every round, so an earlier deposit is never delivered twice.
            counts[0] = "";
            int amount = eventListener == null ? 0 : DepositDevice.pollDepositEvent(device, counts);
            if (!counts[0].isEmpty()) {
                eventListener.onDeposit(amount, counts[0]);
            }
            // Sleeps only when both queues were empty, so a backlog is delivered without pauses;
            // an interrupt ends the thread.
            if (status == 0 && counts[0].isEmpty()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
