/*
 * PrinterEventForwarder calls onStatusUpdate after logging each status.
 */
package com.norvazo.sdk;

/** The app's receiver of a device's status changes (2001 online, 2003 offline). */
public interface StatusUpdateListener {
    void onStatusUpdate(int status);
}
