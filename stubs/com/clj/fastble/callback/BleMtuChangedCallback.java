// Stand-in for FastBle's BleMtuChangedCallback (library not served): the result of an MTU
// request, delivered on the main thread by the stand-in BleManager.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
