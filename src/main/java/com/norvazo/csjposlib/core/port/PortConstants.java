/*
 * Holds port-level constants; the private constructor prevents instances.
 */
package com.norvazo.csjposlib.core.port;

public final class PortConstants {
    /** Starts each tunnel frame: 7F 'D' 'T', then a two-byte big-endian length. */
    public static final byte[] TUNNEL_HEADER = {0x7F, 'D', 'T'};

    private PortConstants() {
    }
}
