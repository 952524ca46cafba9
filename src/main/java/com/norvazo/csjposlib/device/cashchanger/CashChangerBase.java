/*
 * Defines the cash changer's operations as int-returning calls, with the state an implementation
 * keeps between them. CashChanger.open builds the implementation, calls connect and returns it
 * only when connect gives 0. Any operation can therefore assume the port was opened and connect
 * succeeded. Status and deposit events reach the app through the two listeners.
 */
package com.norvazo.csjposlib.device.cashchanger;

import com.norvazo.csjposlib.core.port.TcpPort;

/**
 * The cash changer's public calls. Each returns 0 on success or a result code: 1003 not open,
 * 1101 unsupported or a bad argument, 1102 powered off or gone, 1104 an unusable answer, 1105 no
 * answer, 1301/1302 refused, 1304 alarm, 1305 jam.
 */
public abstract class CashChangerBase {
    protected int deviceFunction;
    /**
     * PollThread synchronizes on this port's lock for each poll. Other exchanges must take the
     * same lock so they do not interleave with polling.
     */
    protected TcpPort port;
    /** 2001 online, 2002 off, 2003 offline. */
    protected int statusCode;
    protected int mode;
    protected int fullStatus;
    protected int deviceStatus;
    /** The last deposit counts read, in CashCountParser's form. */
    protected String cashOutText;
    protected int totalCash;

    public abstract void setStatusListener(DeviceStatusListener statusListener);

    public abstract void setEventListener(DeviceEventListener eventListener);

    /**
     * CashChanger.open calls this right after the port opens. Any result but 0 makes open
     * disconnect and throw with that result as the detail code.
     */
    public abstract int connect();

    /**
     * Also called on a device whose connect failed, so it has to cope with a device that was never
     * fully connected.
     */
    public abstract int disconnect();

    public abstract int beginCashReturn();

    public abstract int beginDeposit();

    public abstract int beginDepositOutside();

    public abstract int changeMode(int mode);

    public abstract int childLock(int lock);

    public abstract int close(int type, int option, byte[][] response);

    public abstract int closeDataRead(int type, byte[][] response);

    public abstract int collect(int type, int option);

    public abstract int collectCount(String counts);

    public abstract int depositDataRead(String[] counts);

    public abstract int dispenseCash(String cash);

    public abstract int dispenseCashOutside(String cash);

    public abstract int dispenseChange(int amount);

    public abstract int dispenseChangeOutside(int amount);

    public abstract int endDeposit(int action);

    public abstract int fixDeposit();

    public abstract int getDeviceFunction();

    public abstract int memoryClear(int type);

    public abstract int openDrawer(int drawer);

    public abstract int pauseDeposit();

    public abstract int readCashCounts(String[] counts, boolean[] discrepancy);

    public abstract int readDepositMode(int[] mode);

    public abstract int reset();

    public abstract int restartDeposit();

    public abstract int sendCommand(byte[] command, byte[][] response);

    public abstract int setDepositMode(int mode);

    public abstract int setDeviceFunction(int deviceFunction);

    public abstract int sswSet(int type, int option, int value);

    public abstract int supply();

    public abstract int supplyCounts(int type, String[] counts);

    public abstract int timeSet(String time);
}
