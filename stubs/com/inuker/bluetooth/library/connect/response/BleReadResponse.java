// Stand-in for BluetoothKit's BleReadResponse (library not served): result of a read.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {

    /** code is Constants.REQUEST_SUCCESS (data holds the value) or Constants.REQUEST_FAILED. */
    void onResponse(int code, byte[] data);
}
