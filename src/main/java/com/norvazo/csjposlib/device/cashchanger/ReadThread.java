package com.norvazo.csjposlib.device.cashchanger;

/** Hands queued status and deposit events to the app's listeners. */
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
            int status = device.nextStatusEvent();
            DeviceStatusListener statusListener = device.statusListener;
            if (status != 0 && statusListener != null) {
                statusListener.onStatus(status);
            }
            int amount = DepositDevice.pollDepositEvent(device, counts);
            DeviceEventListener eventListener = device.eventListener;
            if (!counts[0].isEmpty() && eventListener != null) {
                eventListener.onDeposit(amount, counts[0]);
            }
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
