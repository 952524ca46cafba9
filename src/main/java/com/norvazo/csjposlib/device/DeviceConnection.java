/*
 * PortConnection.open fills both fields only after a successful connect; until then port is null.
 */
package com.norvazo.csjposlib.device;

import com.norvazo.csjposlib.core.port.TcpPort;

/**
 * An open connection to a device: its port and the port number it was opened on.
 */
public class DeviceConnection {
    public TcpPort port;
    public int portNumber;
}
