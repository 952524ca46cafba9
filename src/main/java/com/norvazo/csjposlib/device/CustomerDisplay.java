/*
 * Drives a customer display through the port taken from a DeviceConnection. Each public call turns
 * its arguments into a short byte command and passes it to super.send. Most calls return 0 on
 * success and 1101 for a rejected argument; when sending fails with something other than
 * DisplayException they return 1104, while a DisplayException is rethrown to the caller. Text is
 * encoded with the configured encoding. awaitResponse, used by displayCheck and disconnect, drains
 * input, sends, then polls for a reply until a deadline.
 */
package com.norvazo.csjposlib.device;

import com.norvazo.csjposlib.core.error.DisplayException;
import com.norvazo.csjposlib.core.util.ByteArrayBuilder;
import com.norvazo.csjposlib.core.comm.BaseDevice;
import com.norvazo.csjposlib.core.port.PortConstants;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

final class CustomerDisplay extends BaseDevice
{
  /**
   * Shared by all instances and fetched once from the JVM; keyed by canonical charset name.
   */
  private static SortedMap<String, Charset> charsets = Charset.availableCharsets();
  /**
   * Kept equal to textEncoding by setEncoding.
   */
  private String encoding = "";
  private ArrayList<String> shiftJisAliases = new ArrayList<>();
  private ArrayList<String> utf8Aliases = new ArrayList<>();

  public CustomerDisplay(String encoding, DeviceConnection connection)
  {
    // Aliases must be loaded before setEncoding, which looks the chosen name up in these lists.
    loadCharsetAliases();
    setEncoding(encoding);
    this.port = connection.port;
  }

  /**
   * Compares each charset's lowercased canonical name with "shift_jis" and "utf-8" and stores that
   * charset's aliases lowercased, so later lookups can lowercase the user's name and match
   * case-insensitively; the found flags skip any further match.
   */
  private void loadCharsetAliases()
  {
    boolean shiftJisFound = false;
    boolean utf8Found = false;

    for (Charset currentCharSet : charsets.values()) {
      if ((!shiftJisFound) && (currentCharSet.name().toLowerCase().equals("shift_jis")))
      {
        Iterator<String> aliases = currentCharSet.aliases().iterator();
        while (aliases.hasNext()) {
          String currentAlias = aliases.next();
          this.shiftJisAliases.add(currentAlias.toLowerCase());
        }
        shiftJisFound = true;
      } else if ((!utf8Found) && (currentCharSet.name().toLowerCase().equals("utf-8")))
      {
        Iterator<String> aliases = currentCharSet.aliases().iterator();
        while (aliases.hasNext()) {
          String currentAlias = aliases.next();
          this.utf8Aliases.add(currentAlias.toLowerCase());
        }
        utf8Found = true;
      }
    }
  }

  /**
   * Throws DisplayException(106, 60002) if draining or sending fails, or if no acceptable reply
   * arrives within limit milliseconds.
   */
  private void awaitResponse(long limit) throws DisplayException {
    byte[] responseBuffer = new byte[0];
    byte[] bufTemp = new byte[256];

    int error = 0;
    try
    {
      // drain is called again with the count it last returned, until it returns zero or less, so
      // stale bytes are discarded before the new exchange.
      int clearedSize = bufTemp.length;
      while (clearedSize > 0) {
        clearedSize = this.port.drain(bufTemp, clearedSize);
      }
      super.send(responseBuffer);
    } catch (Exception e) {
      error = 1;
    }
    if (error != 0) {
      throw new DisplayException(106, 60002);
    }

    // A fixed 60 ms pause before the first read.
    sleep(60L);

    bufTemp = new byte[256];
    long current = System.currentTimeMillis();
    // With limit 2000 the loop polls until about two seconds have passed, pausing 60 ms between
    // reads.
    long timeout = current + limit;
    boolean commError = true;
    while (current < timeout) {
      int resLen = 0;
      try {
        // A failed read is ignored and counts as no data, so polling continues until the deadline.
        resLen = this.port.read(bufTemp, bufTemp.length);
      }
      catch (Exception ie) {
      }
      if (resLen > 0) {
        commError = false;
        // when enabled, only a reply containing 0x7F 'D' 'T' counts
        if (this.port.tunnelMode) {
          commError = true;
          // Checks every start offset from 0 to resLen-3; a reply shorter than three bytes never
          // matches and keeps commError set.
          for (int i = 0; i <= resLen - 3; i++) {
            if ((bufTemp[i] == PortConstants.TUNNEL_HEADER[0]) && 
              (bufTemp[(i + 1)] == PortConstants.TUNNEL_HEADER[1]) && 
              (bufTemp[(i + 2)] == PortConstants.TUNNEL_HEADER[2])) {
              commError = false;
              break;
            }
          }
        }
      }
      if (!commError) {
        break;
      }
      sleep(60L);
      current = System.currentTimeMillis();
    }

    if (commError) {
      throw new DisplayException(106, 60002);
    }
  }

  public final byte[] readData(int length)
    throws DisplayException
  {
    // Delegates directly to BaseDevice.receive; any DisplayException reaches the caller.
    return super.receive(length);
  }

  public final int blinkDisplay(int duration)
  {
    boolean error = false;
    int errorLocationCode = 0;
    byte[] blinkTimeCommand = new byte[3];
    int blinkIncremental = 0;
    try
    {
      if (duration < 0) {
        return 1101;
      }
      // Rounds up to 50 ms units: 120 gives (120+49)/50 = 3, 0 gives 0. A result above 255, such
      // as 400 for 20000, is replaced by 254, while exactly 255 (for example from 12750) is sent
      // as is.
      blinkIncremental = (duration + 49) / 50;
      if (blinkIncremental > 255) {
        blinkIncremental = 254;
      }
      blinkTimeCommand[0] = 31;
      blinkTimeCommand[1] = 69;
      blinkTimeCommand[2] = ((byte)blinkIncremental);
      super.send(blinkTimeCommand);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }

    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int clearDisplay(int clearMode)
  {
    boolean error = false;
    int errorLocationCode = 0;
    byte[] clearCode = new byte[0];
    try {
      // Modes 0 and 1 both send the same clearCode array; any other mode returns 1101 without
      // sending.
      switch (clearMode) {
      case 0:
        super.send(clearCode);
        break;
      case 1:
        super.send(clearCode);
        break;
      default:
        return 1101;
      }
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }

    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int disconnect()
  {
    try {
      // A failed wait is ignored so the port is closed in every case, and the method returns 0.
      awaitResponse(500L);
    }
    catch (Exception ie)
    {
    }
    super.closePort();
    return 0;
  }

  public final int displayCheck()
  {
    boolean error = false;
    try {
      // Waits up to two seconds; any failure, including the DisplayException from a timeout, maps
      // to 1104.
      awaitResponse(2000L);
    } catch (Exception ie) {
      error = true;
    }
    if (error) {
      return 1104;
    }
    return 0;
  }

  public final int displayData(byte[] data)
  {
    // Only null is rejected; exceptions from send are not caught here.
    if (data == null) {
      return 1101;
    }
    super.send(data);

    return 0;
  }

  public final int displayText(String data, boolean wrap)
  {
    boolean error = false;
    int errorLocationCode = 0;
    try {
      if (data == null) {
        return 1101;
      }
      ByteArrayBuilder sendDataStream = new ByteArrayBuilder();
      byte[] command = new byte[3];
      command[0] = 31;
      command[1] = 114;
      // The third byte stays 0 unless wrap is set, so the prefix is 0x1F 0x72 followed by 1 or 0.
      if (wrap) {
        command[2] = 1;
      }
      sendDataStream.appendAll(command);
      // An encoding name the JVM does not support throws UnsupportedEncodingException here, which
      // is reported as 1104.
      byte[] convBuff = data.getBytes(this.textEncoding);
      sendDataStream.appendAll(convBuff);
      super.send(sendDataStream.getBytes());
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }

    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int initializeDisplay()
    throws DisplayException
  {
    boolean error = false;
    int errorLocationCode = 0;
    try {
      byte[] command = new byte[0];
      super.send(command);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int moveCursor(int right, int down)
  {
    boolean error = false;
    int errorLocationCode = 0;
    // Each offset must fit a signed byte; out-of-range values return 1101 before anything is sent.
    if ((right < -128) || (right > 127)) {
      return 1101;
    }

    if ((down < -128) || (down > 127)) {
      return 1101;
    }
    try
    {
      // A zero move returns success without sending anything.
      if ((right == 0) && (down == 0)) {
        return 0;
      }
      ByteArrayBuilder command = new ByteArrayBuilder();
      int i;
      // Horizontal bytes come first: 0x08 per step left, 0x09 per step right. Vertical follows:
      // 0x1F 0x0A per step up, 0x0A per step down. For example, right=-2 and down=1 give 08 08 0A.
      if (right < 0) {
        i = right;
        while (i < 0) {
          byte[] commandSub = new byte[1];
          commandSub[0] = 8;
          command.appendAll(commandSub);
          i++;
        }
      } else {
        for (i = 0; i < right; i++) {
          byte[] commandSub = new byte[1];
          commandSub[0] = 9;
          command.appendAll(commandSub);
        }
      }
      if (down < 0) {
        i = down;
        while (i < 0) {
          byte[] commandSub = new byte[2];
          commandSub[0] = 31;
          commandSub[1] = 10;
          command.appendAll(commandSub);
          i++;
        }
      } else {
        for (i = 0; i < down; i++) {
          byte[] commandSub = new byte[1];
          commandSub[0] = 10;
          command.appendAll(commandSub);
        }
      }
      super.send(command.getBytes());
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }

    return 0;
  }

  public final int setCodePage(int codepage)
  {
    boolean error = false;
    int errorLocationCode = 0;
    if ((codepage < 0) || (codepage > 255))
    {
      return 1101;
    }
    try
    {
      byte[] command = new byte[3];
      command[0] = 27;
      command[1] = 116;
      // Values 128 to 255 become negative Java bytes but keep the same bit pattern on the wire.
      command[2] = ((byte)codepage);
      super.send(command);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int setCursorPosition(int characterPosition, int row) {
    boolean error = false;
    int errorLocationCode = 0;
    // Columns 1 to 20 and rows 1 to 2 are accepted, one-based.
    if ((characterPosition <= 0) || (characterPosition > 20) || (row <= 0) || (row > 2))
    {
      return 1101;
    }
    try
    {
      byte[] command = new byte[4];
      command[0] = 31;
      command[1] = 36;
      command[2] = ((byte)characterPosition);
      command[3] = ((byte)row);
      super.send(command);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int setCursorType(int cursorType) {
    boolean error = false;
    int errorLocationCode = 0;
    if ((cursorType != 0) && (cursorType != 1))
    {
      return 1101;
    }
    try
    {
      byte[] command = new byte[3];
      command[0] = 31;
      command[1] = 67;
      command[2] = ((byte)cursorType);
      super.send(command);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int setDisplayConfig(int brightness) {
    boolean error = false;
    int errorLocationCode = 0;
    if ((brightness < 0) || (brightness > 100))
    {
      return 1101;
    }
    try
    {
      // Zero sends an empty array. Any other value sends 1F 45 00 1F 58 n; for 50 that is 1F 45 00
      // 1F 58 32. The third byte is never assigned and so stays 0.
      if (brightness == 0) {
        byte[] command = new byte[0];
        super.send(command);
      } else {
        byte[] command = new byte[6];
        command[0] = 31;
        command[1] = 69;

        command[3] = 31;
        command[4] = 88;
        command[5] = ((byte)brightness);
        super.send(command);
      }

    }
    catch (DisplayException te)
    {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int setDisplayMode(int mode) {
    boolean error = false;
    int errorLocationCode = 0;
    // Only modes 1, 2 and 3 are accepted; the mode value itself is the second byte after 0x1F.
    if ((mode != 1) && (mode != 2) && (mode != 3))
    {
      return 1101;
    }
    try
    {
      byte[] command = new byte[2];
      command[0] = 31;
      command[1] = ((byte)mode);
      super.send(command);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  public final int setEncoding(String encoding)
  {
    // An empty name selects the JVM's file.encoding property for both fields. A null name falls
    // through to the else branch and throws NullPointerException at toLowerCase. The method
    // returns 0 in every other case.
    if ("".equals(encoding)) {
      this.textEncoding = (this.encoding = System.getProperty("file.encoding"));
    }
    else {
      this.encoding = encoding;
      this.textEncoding = encoding;
      if (!this.shiftJisAliases.contains(this.textEncoding.toLowerCase()))
      {
        if (this.utf8Aliases.contains(this.textEncoding.toLowerCase()));
      }
    }

    return 0;
  }

  public final int setInternationalCharacterset(int characterSet)
  {
    boolean error = false;
    int errorLocationCode = 0;
    // Sets are numbered 0 to 16 and sent as ESC 'R' n (27, 82, n).
    if ((characterSet < 0) || (characterSet > 16)) {
      return 1101;
    }
    try
    {
      byte[] command = new byte[3];
      command[0] = 27;
      command[1] = 82;
      command[2] = ((byte)characterSet);
      super.send(command);
    } catch (DisplayException te) {
      error = true;
      throw te;
    } catch (Exception e) {
      error = true;
      errorLocationCode = 1104;
    }
    if (error) {
      return errorLocationCode;
    }
    return 0;
  }

  /**
   * Sends the array unchecked; unlike displayData it has no null test and always reports 0 unless
   * send throws.
   */
  public final int writeData(byte[] data) {
    super.send(data);

    return 0;
  }
}
