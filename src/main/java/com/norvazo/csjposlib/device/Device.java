/*
 * Abstract base that owns one EventConnection built on a PortConnection and reports results as
 * integer codes. connectLib opens the port per channel and, only when opening returns 0, wraps it
 * in an EventConnection wired to this object's printer and device forwarders and to the latest
 * eventData. The callback setters store listeners in volatile fields and may run before or after
 * connecting; only the data buffer is pushed into an open connection. disconnectLib clears the
 * connection once it returns 0, and lastError holds the last connection failure until getLastError
 * reads it. Subclasses supply logDE and logSE.
 */
package com.norvazo.csjposlib.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.core.error.DisplayException;
import com.norvazo.csjposlib.b.c.DeviceListener;
import com.norvazo.csjposlib.b.c.PrinterListener;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public abstract class Device
{
    private static int versionCode = 208;
    private static String versionName = "2.08";

    /**
     * The port when none is given, which only channel 0 passes on to openWithPort.
     */
    private static int defaultPort = 9210;
    /**
     * Connect timeouts below this are raised to it.
     */
    private static int minTimeout = 1000;
    /**
     * Non-null while connected; a second connectLib returns 1001 until disconnectLib gets 0 back.
     */
    private EventConnection connection;
    private String lastError = "";
    private int timeout0 = 4000;
    private int timeout12 = 8000;
    private int timeout3 = 8000;
    /**
     * Both forwarders are built once with this object and attached to every new EventConnection.
     */
    private PrinterListener printerListener = new PrinterEventForwarder(this);
    private DeviceListener deviceListener = new DeviceEventForwarder(this);

    /**
     * Volatile so that an update made on one thread is visible to other threads reading the field.
     */
    volatile DataListener dataListener = null;
    volatile StatusUpdateListener statusListener = null;
    /**
     * Kept here so a buffer given before connecting is attached when the next EventConnection is
     * built.
     */
    private volatile byte[] eventData = null;

    /**
     * Returns 1001 when already connected. Otherwise it builds a PortConnection it does not keep
     * and returns 1101. Only an exception from the constructor gives logging, lastError and 1104.
     */
    public int connectLib(int channel, UsbDevice usbDevice)
    {
        int result = 0;
        lastError = "";
        try
        {
            if (connection != null)
                return 1001;

            new PortConnection((byte) 16);
            result = 1101;
        }
        catch (Exception e)
        {
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            result = 1104;
        }
        return result;
    }

    public int connectLib(int channel, String address)
    {
        return connectLib(channel, address, defaultPort);
    }

    /**
     * Channel 0 uses timeout0 (4000), channels 1 to 3 use their 8000 fields, and any other channel
     * gets the literal 8000.
     */
    public int connectLib(int channel, String address, int port)
    {
        int connectTimeout = 0;
        switch (channel)
        {
            default:
                connectTimeout = 8000;
                break;

            case 3:
                connectTimeout = timeout3;
                break;

            case 0:
                connectTimeout = timeout0;
                break;

            case 1:
            case 2:
                connectTimeout = timeout12; // 8000
                break;
        }
        return connectLib(channel, address, port, connectTimeout);
    }

    /**
     * Channel 0 opens by port. Channels 1 and 2 call openWithMode with false and true
     * respectively. Any other channel returns 1101 without opening.
     */
    public int connectLib(int channel, String address, int port, int timeout)
    {
        int result = 0;
        lastError = "";
        try
        {
            if (connection != null)
                return 1001;

            // Built before the channel check, so an unsupported channel still constructs one and
            // returns 1101.
            PortConnection portConnection = new PortConnection((byte) 16);

            // A timeout of 500 becomes 1000 here.
            if (timeout < minTimeout)
                timeout = minTimeout;

            switch (channel)
            {
                default:
                    result = 1101;
                    break;

                case 0:
                    try
                    {
                        result = portConnection.openWithPort(address, port, timeout);
                    }
                    catch (DisplayException displayException2)
                    {
                        // Detail 60001 maps to 1004, 60003 to 1005, and anything else to 1003. The
                        // message goes to the log and to lastError, and the non-zero result blocks
                        // the EventConnection below.
                        if (displayException2.getDetailCode() == 60001)
                        {
                            result = 1004;
                        }
                        else if (displayException2.getDetailCode() == 60003)
                        {
                            result = 1005;
                        }
                        else
                        {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", displayException2.getMessage() + " (" + displayException2.getErrorCode() + "," + displayException2.getDetailCode() + ")");
                        lastError = displayException2.getMessage();
                    }
                    break;


                case 1:
                    try
                    {
                        result = portConnection.openWithMode(address, false, timeout);
                    }
                    catch (DisplayException displayException)
                    {
                        if (displayException.getDetailCode() == 60001)
                        {
                            result = 1004;
                        }
                        else if (displayException.getDetailCode() == 60003)
                        {
                            result = 1005;
                        }
                        else
                        {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", displayException.getMessage() + " (" + displayException.getErrorCode() + "," + displayException.getDetailCode() + ")");
                        lastError = displayException.getMessage();
                    }
                    break;

                case 2:
                    try
                    {
                        result = portConnection.openWithMode(address, true, timeout);
                    }
                    catch (DisplayException displayException1)
                    {
                        if (displayException1.getDetailCode() == 60001)
                        {
                            result = 1004;
                        }
                        else if (displayException1.getDetailCode() == 60003)
                        {
                            result = 1005;
                        }
                        else
                        {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", displayException1.getMessage() + " (" + displayException1.getErrorCode() + "," + displayException1.getDetailCode() + ")");
                        lastError = displayException1.getMessage();
                    }
                    break;
            }

            // Only an open result of 0 creates the EventConnection; any other value is returned
            // unchanged with connection left null.
            if (result == 0)
            {
                connection = new EventConnection(portConnection);
                connection.setPrinterListener(printerListener);
                connection.setDeviceListener(deviceListener);
                connection.setEventData(eventData);
            }
        }
        catch (Exception exception) {
            // Failures are logged and stored; disconnectLib's result is discarded and 1104 is
            // returned.
            Log.e("CSJPOSLib", exception.toString());
            lastError = exception.toString();
            disconnectLib();
            result = 1104;
        }
        return result;
    }

    /**
     * A non-zero disconnect code, or an exception mapped to 1002, keeps connection set.
     */
    public int disconnectLib()
    {
        int result = 0;
        try
        {
            if (connection != null)
                result = connection.disconnect();
            else
                result = 1002;
            if (result == 0)
                connection = null;
        }
        catch (Exception exception)
        {
            Log.e("CSJPOSLib", exception.toString());
            result = 1002;
        }
        return result;
    }

    public abstract void logDE(byte[] bytes);

    public abstract void logSE(int status);

    /**
     * Read-and-clear, so a second call returns an empty string until another connect attempt
     * fails.
     */
    public String getLastError()
    {
        String info = lastError;
        lastError = "";
        return info;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public String getVersionName()
    {
        return versionName;
    }

    /**
     * Returns 1101 for null and 0 for any other context.
     */
    public int setContext(Context context)
    {
        int result = 0;
        if (context == null)
            result = 1101;
        return result;
    }

    /**
     * Replaces only the listener; any buffer given earlier stays in eventData.
     */
    public int setDataEventCallback(DataListener dataListener)
    {
        this.dataListener = dataListener;
        return 0;
    }

    /**
     * When connected, the buffer goes straight to the EventConnection; otherwise it waits in
     * eventData for the next successful connect.
     */
    public int setDataEventCallback(DataListener dataListener, byte[] data)
    {
        this.dataListener = dataListener;
        eventData = data;
        if (connection != null)
            connection.setEventData(eventData);
        return 0;
    }

    /**
     * Always returns 0; a null listener is stored as given.
     */
    public int setStatusUpdateEventCallback(StatusUpdateListener statusListener)
    {
        this.statusListener = statusListener;
        return 0;
    }
}
