// Stand-in for FastBle's BleReadCallback (library not served): the result of a characteristic
// read, delivered on the main thread. Used by the BluetoothKit stand-in (BluetoothClient.read).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
