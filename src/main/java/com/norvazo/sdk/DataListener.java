/*
 * DeviceEventForwarder calls onDataReceived after logging each chunk.
 */
package com.norvazo.sdk;

/** The app's receiver of the data a device sends by itself. */
public interface DataListener {
    void onDataReceived(byte[] data);
}
