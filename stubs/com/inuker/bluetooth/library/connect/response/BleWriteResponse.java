// Stand-in for BluetoothKit's BleWriteResponse (library not served): result of a write.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {

    /** code is Constants.REQUEST_SUCCESS or Constants.REQUEST_FAILED. */
    void onResponse(int code);
}
