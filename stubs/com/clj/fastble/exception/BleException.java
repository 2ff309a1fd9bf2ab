// Stand-in for FastBle's BleException (library not served): the error handed to the failure
// callbacks of the stand-in BleManager, with a code and a description.
package com.clj.fastble.exception;

public class BleException {

    /** An operation that got no answer in time, e.g. a connection to a device not in range. */
    public static final int ERROR_CODE_TIMER = 100;
    /** The link failed or was lost. */
    public static final int ERROR_CODE_GATT = 101;
    /** Anything else: Bluetooth off, device not connected, bad arguments. */
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
