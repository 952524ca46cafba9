/*
 * Checked exception whose message comes from the code; code 1105 gives "Device error 1105".
 */
package com.norvazo.csjposlib.core.error;

/** A failed device exchange, with the library's result code. */
public class PosException extends Exception {
    private final int code;

    public PosException(int code) {
        super("Device error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
