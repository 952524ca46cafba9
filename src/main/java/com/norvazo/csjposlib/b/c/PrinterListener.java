/*
 * EventConnection sends ONLINE from the thread that sets the listener and OFFLINE from its reader
 * thread.
 */
package com.norvazo.csjposlib.b.c;

/** Receives an event connection's status. */
public interface PrinterListener {
    int ONLINE = 2001;
    int OFFLINE = 2003;

    void onStatus(int status);
}
