/*
 * Adds optional call logging around a Device. Most public calls log their name and arguments,
 * delegate to the matching Device method, then log the returned code before returning it
 * unchanged. Logging happens only while logger.enabled is true, and setLog passes its settings to
 * that logger. Connect calls also log super.getLastError() after the attempt. logDE and logSE only
 * record data and status events.
 */
package com.norvazo.csjposlib.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.logging.Logger2;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public class LoggedPrinter extends Device
{
  /**
   * Created once in the constructor; every method reads its enabled flag before each log call.
   */
  private Logger2 logger = null;
  
  public LoggedPrinter()
  {
    this.logger = new Logger2("");
  }

  public int connect(int connectionType, UsbDevice usbDev)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      // The USB device is logged as the placeholder text "[UsbDevice]", not its contents.
      this.logger.log("connect", connectionType, "[UsbDevice]");
    }
    // getLastError is read only after connectLib returns, so the logged error belongs to this
    // attempt.
    reserr = super.connectLib(connectionType, usbDev);
    if (this.logger.enabled) {
      this.logger.log("connect", reserr, super.getLastError());
    }
    return reserr;
  }

  public int connect(int connectionType, String connectionString)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      this.logger.log("connect", connectionType, connectionString);
    }
    reserr = super.connectLib(connectionType, connectionString);
    if (this.logger.enabled) {
      this.logger.log("connect", reserr, super.getLastError());
    }
    return reserr;
  }

  public int connect(int connectionType, String connectionString, int port)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      this.logger.log("connect", connectionType, connectionString, port);
    }
    reserr = super.connectLib(connectionType, connectionString, port);
    if (this.logger.enabled) {
      this.logger.log("connect", reserr, super.getLastError());
    }
    return reserr;
  }

  public int connect(int connectionType, String connectionString, int port, int timeout)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      this.logger.log("connect", connectionType, connectionString, port, timeout);
    }
    reserr = super.connectLib(connectionType, connectionString, port, timeout);
    if (this.logger.enabled) {
      this.logger.log("connect", reserr, super.getLastError());
    }
    return reserr;
  }

  public int disconnect()
  {
    if (this.logger.enabled) {
      this.logger.log("disconnect");
    }
    // The result of disconnectLib is logged and returned unchanged.
    int reserr = super.disconnectLib();
    if (this.logger.enabled) {
      this.logger.log("disconnect", reserr);
    }
    return reserr;
  }

  @Override
  public int getVersionCode()
  {
    // Only the result is logged, converted to a string; no entry is made before the call.
    int retval = super.getVersionCode();
    if (this.logger.enabled) {
      this.logger.log("getVersionCode", Integer.toString(retval));
    }
    return retval;
  }

  @Override
  public String getVersionName() {
    String retval = super.getVersionName();
    if (this.logger.enabled) {
      this.logger.log("getVersionName", retval);
    }
    return retval;
  }

  /**
   * Records the received data only; nothing is passed to Device.
   */
  @Override
  public void logDE(byte[] data)
  {
    if (this.logger.enabled) {
      this.logger.logEvent("DataEvent", data);
    }
  }

  @Override
  public void logSE(int status) {
    if (this.logger.enabled) {
      this.logger.logEvent("StatusUpdateEvent", status);
    }
  }

  @Override
  public int setContext(Context context) {
    if (this.logger.enabled) {
      // The context is logged as the placeholder "[Context]".
      this.logger.log("setContext", "[Context]");
    }
    int retval = super.setContext(context);
    if (this.logger.enabled) {
      this.logger.log("setContext", retval);
    }
    return retval;
  }

  @Override
  public int setDataEventCallback(DataListener callBackObject) {
    if (this.logger.enabled) {
      this.logger.log("setDataEventCallback", "[DataListener]");
    }
    int retval = super.setDataEventCallback(callBackObject);
    if (this.logger.enabled) {
      this.logger.log("setDataEventCallback", retval);
    }
    return retval;
  }

  @Override
  public int setDataEventCallback(DataListener callBackObject, byte[] endMode)
  {
    if (this.logger.enabled) {
      // The endMode array is passed to the logger alongside the listener placeholder.
      this.logger.log("setDataEventCallback", "[DataListener]", endMode);
    }
    int retval = super.setDataEventCallback(callBackObject, endMode);
    if (this.logger.enabled) {
      this.logger.log("setDataEventCallback", retval);
    }
    return retval;
  }

  /**
   * Forwards mode, path and size to logger.configure without any log entry or enabled check of its
   * own.
   */
  public void setLog(int mode, String logPath, int maxSize) {
    this.logger.configure(mode, logPath, maxSize);
  }

  @Override
  public int setStatusUpdateEventCallback(StatusUpdateListener callBackObject)
  {
    if (this.logger.enabled) {
      // The listener is logged as the placeholder "[StatusListener]".
      this.logger.log("setStatusUpdateEventCallback", "[StatusListener]");
    }
    int retval = super.setStatusUpdateEventCallback(callBackObject);
    if (this.logger.enabled) {
      this.logger.log("setStatusUpdateEventCallback", retval);
    }
    return retval;
  }
}
