package com.norvazo.csjposlib.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.logging.Logger2;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public class LoggedPrinter extends Device
{
  private Logger2 logger = null;
  
  public LoggedPrinter()
  {
    this.logger = new Logger2("");
  }

  public int connect(int connectionType, UsbDevice usbDev)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      this.logger.log("connect", new Object[] { Integer.valueOf(connectionType), "[UsbDevice]" });
    }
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
      this.logger.log("connect", new Object[] { Integer.valueOf(connectionType), connectionString });
    }
    reserr = super.connectLib(connectionType, connectionString);
    if (this.logger.enabled) {
      this.logger.log("connect", reserr, super.getLastError());
    }
    return reserr;
  }

  public int connect(int connectionType, String connectionString, int timeout)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      this.logger.log("connect", Integer.valueOf(connectionType), connectionString, 
        Integer.valueOf(timeout));
    }
    reserr = super.connectLib(connectionType, connectionString, timeout);
    if (this.logger.enabled) {
      this.logger.log("connect", reserr, super.getLastError());
    }
    return reserr;
  }

  public int connect(int connectionType, String connectionString, int timeout, int wakeupPeriod)
  {
    int reserr = 0;
    if (this.logger.enabled) {
      this.logger.log("connect", 
        Integer.valueOf(connectionType), connectionString, Integer.valueOf(timeout), 
        Integer.valueOf(wakeupPeriod));
    }
    reserr = super.connectLib(connectionType, connectionString, timeout, wakeupPeriod);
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
    int reserr = super.disconnectLib();
    if (this.logger.enabled) {
      this.logger.log("disconnect", reserr);
    }
    return reserr;
  }

  @Override
  public int getVersionCode()
  {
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
      this.logger.log("setContext", new Object[] { "[Context]" });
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
      this.logger.log("setDataEventCallback", new Object[] { "[DataListener]" });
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
      this.logger.log("setDataEventCallback", new Object[] { "[DataListener]", endMode });
    }
    int retval = super.setDataEventCallback(callBackObject, endMode);
    if (this.logger.enabled) {
      this.logger.log("setDataEventCallback", retval);
    }
    return retval;
  }

  public void setLog(int mode, String logPath, int maxSize) {
    this.logger.configure(mode, logPath, maxSize);
  }

  @Override
  public int setStatusUpdateEventCallback(StatusUpdateListener callBackObject)
  {
    if (this.logger.enabled) {
      this.logger.log("setStatusUpdateEventCallback", new Object[] { "[StatusListener]" });
    }
    int retval = super.setStatusUpdateEventCallback(callBackObject);
    if (this.logger.enabled) {
      this.logger.log("setStatusUpdateEventCallback", retval);
    }
    return retval;
  }
}
