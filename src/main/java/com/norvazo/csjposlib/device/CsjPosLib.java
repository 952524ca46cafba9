/*
 * Exposes a customer display as integer result codes around one CustomerDisplay held in display. A
 * connectLib overload opens a PortConnection by channel and, only when opening returns 0, wraps it
 * in a CustomerDisplay with the current encoding; disconnectLib drops it again once the display
 * reports 0. Most display methods forward to that object, returning 1002 when nothing is
 * connected, mapping a DisplayException through toLibCode and any other exception to 1104.
 * Connection failures also leave text in lastError, which getLastError hands out once. setEncoding
 * checks a name against the charsets read at class load and stores it for the live and later
 * displays.
 */
package com.norvazo.csjposlib.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.core.error.DisplayException;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

public class CsjPosLib
{
    private static int versionCode = 208;
    private static String versionName = "2.08";
    /**
     * Read once at class load; setEncoding searches its canonical names and then its aliases.
     */
    private static SortedMap<String, Charset> charsets = Charset.availableCharsets();
    /**
     * The port when none is given, which only channel 0 passes on to openWithPort. The connect
     * timeout comes from the per-channel fields.
     */
    private static int defaultPort = 9200;
    /**
     * Any connect timeout below this is raised to it, so 500 becomes 1000.
     */
    private static int minTimeout = 1000;
    /**
     * Written only by the connectLib overloads, cleared at the start of each connect attempt and
     * again by getLastError.
     */
    private String lastError = "";

    /**
     * Non-null means connected: connectLib refuses with 1001 while it is set, and disconnectLib
     * clears it only on a 0 result.
     */
    private CustomerDisplay display;
    /**
     * Connect timeouts by channel: 0 uses timeout0, 1 and 2 use timeout12, and 3 uses timeout3.
     */
    private int timeout0 = 4000;
    private int timeout12 = 8000;
    private int timeout3 = 8000;
    /**
     * Empty until setEncoding accepts a name; each new CustomerDisplay receives the current value.
     */
    private String encoding = "";

    /**
     * Maps a display error code to a library code: 111 gives 1104, 108 gives 1102, and any other
     * code, 106 included, falls through to 1101.
     */
    private static int toLibCode(int deviceCode)
    {
        switch (deviceCode)
        {
            case 111:
                return 1104;

            case 108:
                return 1102;

            case 106:
                break;
        }
        return 1101;
    }


    /**
     * Shared pattern for display calls: the display's own result is returned as is, 1002 means no
     * connection, a DisplayException becomes toLibCode of its error code (so 108 yields 1102), and
     * any other exception yields 1104. None of these paths touch lastError.
     */
    public int blinkDisplay(int delay)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.blinkDisplay(delay);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * flags go to clearDisplay unchanged, and results follow the blinkDisplay rules.
     */
    public int clearDisplayLib(int flags)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.clearDisplay(flags);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * Returns 1001 if a display is already open. Otherwise it builds a PortConnection, keeps no
     * reference to it and returns 1101, so no display is created. Only an exception from the
     * constructor leads to logging, lastError, disconnectLib and 1104.
     */
    public int connectLib(int channel, UsbDevice usbDevice)
    {
        int result = 0;
        lastError = "";
        try
        {
            if (display != null)
                return 1001;
            new PortConnection((byte) 8);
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
        // Uses defaultPort, so the timeout then comes from the channel.
        return connectLib(channel, address, defaultPort);
    }

    public int connectLib(int channel, String address, int port)
    {
        int connectTimeout = 0;
        // Channel 0 gives 4000, channels 1, 2 and 3 give 8000 from their fields, and any other
        // channel gets the literal 8000.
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
                connectTimeout = timeout12;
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
            // An existing display ends the call with 1001 before anything is opened, leaving
            // lastError empty.
            if (display != null)
                return 1001;

            // Built before the channel is checked, so an unsupported channel still constructs a
            // connection but returns 1101 and drops it.
            PortConnection connection = new PortConnection((byte) 8);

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
                        result = connection.openWithPort(address, port, timeout);
                    }
                    catch (DisplayException displayException2)
                    {
                        // Detail 60001 gives 1004, detail 60003 gives 1005, and any other detail
                        // gives 1003. The message is logged with both codes and kept in lastError,
                        // and the non-zero result means no display is created.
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

                case 2:
                    try
                    {
                        result = connection.openWithMode(address, true, timeout);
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


                case 1:
                    try
                    {
                        result = connection.openWithMode(address, false, timeout);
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
            }

            // A non-zero open result is returned unchanged and leaves display null.
            if (result == 0)
                display = new CustomerDisplay(encoding, connection);
        }
        catch (Exception exception)
        {
            // Any other failure, including one from the CustomerDisplay constructor, is logged and
            // stored; disconnectLib runs, its result is discarded, and 1104 is returned.
            Log.e("CSJPOSLib", exception.toString());
            lastError = exception.toString();
            disconnectLib();
            result = 1104;
        }
        return result;
    }

    /**
     * Returns the display's own disconnect code. A non-zero code, or an exception mapped to 1002,
     * keeps display set, so connectLib keeps answering 1001 until a disconnect returns 0.
     */
    public int disconnectLib()
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.disconnect();
            else
                result = 1002;
            if (result == 0)
                display = null;
        }
        catch (Exception exception)
        {
            Log.e("CSJPOSLib", exception.toString());
            result = 1002;
        }
        return result;
    }

    /**
     * Unlike the other display calls there is no try block, so exceptions from displayCheck reach
     * the caller.
     */
    public int displayCheck()
    {
        int result = 0;
        if (display != null)
            result = display.displayCheck();
        else
            result = 1002;
        return result;
    }

    public int displayData(byte[] dataBuffer)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.displayData(dataBuffer);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * displayText and enableWrap are forwarded unchanged, and results follow the blinkDisplay
     * rules.
     */
    public int displayTextLib(String displayText, boolean enableWrap)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.displayText(displayText, enableWrap);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * Read-and-clear: a second call returns an empty string until another connect attempt fails.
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

    public int initializeDisplay()
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.initializeDisplay();
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * row and column pass through to the display, with errors mapped as in blinkDisplay.
     */
    public int moveCursor(int row, int column)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.moveCursor(row, column);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * resultCode must hold at least one element, because slot 0 is written before the try block.
     * The returned array stays empty whenever resultCode[0] ends up as 1002, a toLibCode value or
     * 1104; on success the code is 0 and the bytes come from the display.
     */
    public byte[] readData(int length, int[] resultCode)
    {
        resultCode[0] = 0;
        byte[] result = new byte[0];
        try
        {
            if (display != null)
                result = display.readData(length);
            else
                resultCode[0] = 1002;
        }
        catch (DisplayException displayException)
        {
            resultCode[0] = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            resultCode[0] = 1104;
        }
        return result;
    }

    public int setCodePage(int codePage)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.setCodePage(codePage);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * Returns 1101 for a null context and 0 for any other.
     */
    public int setContext(Context context)
    {
        int result = 0;
        if (context == null)
            result = 1101;
        return result;
    }

    public int setCursorPosition(int x, int y)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.setCursorPosition(x, y);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    public int setCursorTypeLib(int cursorType)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.setCursorType(cursorType);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    public int setDisplayConfig(int config)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.setDisplayConfig(config);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    public int setDisplayMode(int mode)
    {
        int result = 0;
        try
        {
            if (display != null)
                result = display.setDisplayMode(mode);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * Looks for an exact, case-sensitive match on canonical names first, then on every alias. An
     * unknown name returns 1101 and leaves both the stored encoding and any open display
     * unchanged. A known name is applied to the open display and stored for the next
     * CustomerDisplay.
     */
    public int setEncoding(String encoding)
    {
        boolean found = false;
        Iterator<Charset> iterator = charsets.values().iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            if (iterator.next().name().equals(encoding))
            {
                found = true;
                break;
            }
        } while (true);

        if (!found)
        {
            // Second pass: a fresh iterator scans each charset's aliases, and the labeled break
            // leaves both loops on the first match.
            iterator = charsets.values().iterator();
            outerloop:
            do
            {
                if (!iterator.hasNext())
                    break;
                Charset charset = iterator.next();
                String aliases[] = charset.aliases().toArray(new String[0]);
                int j = aliases.length;

                for (int k = 0; k < j; k++)
                {
                    if (!aliases[k].equals(encoding))
                        continue;
                    found = true;
                    break outerloop;
                }
            } while (true);
        }
        if (!found)
            return 1101;
        if (display != null)
            display.setEncoding(encoding);
        this.encoding = encoding;
        return 0;
    }

    public int setInternationalCharacterset(int characterSet)
    {
        int result = 0;

        try
        {
            if (display != null)
                result = display.setInternationalCharacterset(characterSet);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }

    /**
     * data is forwarded unchanged, and results follow the blinkDisplay rules.
     */
    public int writeData(byte[] data)
    {
        int result = 0;

        try
        {
            if (display != null)
                result = display.writeData(data);
            else
                result = 1002;
        }
        catch (DisplayException displayException)
        {
            result = toLibCode(displayException.getErrorCode());
        }
        catch (Exception exception)
        {
            result = 1104;
        }
        return result;
    }
}
