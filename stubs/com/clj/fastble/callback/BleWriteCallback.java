// Stand-in for FastBle's BleWriteCallback (library not served): the result of a write, delivered
// on the main thread by the stand-in BleManager once per packet written.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** current counts from 1 to total; justWrite is the packet just written. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
