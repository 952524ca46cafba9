/*
 * EventConnection calls onData from its reader thread, and never with an empty array.
 */
package com.norvazo.csjposlib.b.c;

/** Receives the data an event connection reads. */
public interface DeviceListener {
    void onData(byte[] data);
}
