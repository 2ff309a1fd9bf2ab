// Stand-in for BluetoothKit's BleConnectResponse (library not served): result of a connection.
package com.inuker.bluetooth.library.connect.response;

public interface BleConnectResponse {

    /** code is Constants.REQUEST_SUCCESS or Constants.REQUEST_FAILED. */
    void onResponse(int code);
}
