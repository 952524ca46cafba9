/*
 * Gathers byte chunks in memory and hands them back as one array.
 */
package com.norvazo.csjposlib.core.util;

import java.io.ByteArrayOutputStream;

/** Builds a byte array piece by piece. */
public class ByteArrayBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public ByteArrayBuilder append(byte[] data, int offset, int length) {
        // A negative offset or a range past the array's end throws IndexOutOfBoundsException.
        bytes.write(data, offset, length);
        return this;
    }

    public ByteArrayBuilder appendAll(byte[] data) {
        return append(data, 0, data.length);
    }

    /**
     * Each call returns a new copy, so later appends do not change an array already returned.
     */
    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
