// Stand-in for BluetoothKit's BleNotifyResponse (library not served): result of enabling
// notifications or indications, then each value received.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {

    void onNotify(UUID service, UUID character, byte[] value);

    /** code is Constants.REQUEST_SUCCESS or Constants.REQUEST_FAILED. */
    void onResponse(int code);
}
