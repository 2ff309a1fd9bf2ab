// Stand-in for FastBle's BleScanCallback (library not served): scan events, delivered on the
// main thread by the stand-in BleManager.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** success is false when Bluetooth is off or another scan is running. */
    public abstract void onScanStarted(boolean success);

    /** Called once for each device found, just before onScanning. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Called once for each device found. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Called when the scan times out or is cancelled, with every device it found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
