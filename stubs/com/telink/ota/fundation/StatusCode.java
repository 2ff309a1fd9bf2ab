// Stand-in for the Telink OTA library's StatusCode (library not served): the OTA states reported
// by Device through DeviceStateCallback.onOtaStateChanged. isComplete is true for the states that
// end an OTA. The failures a user must see have codes in the set OtaActivity shows in a dialog
// (0, 2, 4, 10, 16, 17, 20-22, 24, 25); a stop asked for by the user (3) is only logged.
package com.telink.ota.fundation;

public enum StatusCode {

    SUCCESS(0, "OTA success", true),
    STARTED(1, "OTA started", false),
    /** startOta while an OTA is running; the running one goes on. */
    BUSY(2, "OTA busy: an OTA is already running", false),
    STOPPED(3, "OTA stopped", true),
    FAILURE_DEVICE_NOT_CONNECTED(4, "OTA failure: device not connected", true),
    FAILURE_FIRMWARE_EMPTY(10, "OTA failure: firmware empty", true),
    FAILURE_PACKET_SENT_ERR(16, "OTA failure: packet write error", true),
    FAILURE_READ_ERR(17, "OTA failure: characteristic read error", true),
    FAILURE_CONNECTION_INTERRUPT(20, "OTA failure: connection interrupted", true),
    FAILURE_FIRMWARE_TOO_BIG(21, "OTA failure: firmware too big", true);

    private final int code;
    private final String desc;
    private final boolean complete;

    StatusCode(int code, String desc, boolean complete) {
        this.code = code;
        this.desc = desc;
        this.complete = complete;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** True when the OTA has ended (success, stop or failure). */
    public boolean isComplete() {
        return complete;
    }
}
