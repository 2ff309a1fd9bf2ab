/*
 * Subclass of the FastBle BleDevice that only hands the Android BluetoothDevice to its parent.
 */
package com.zalretro.little_elephant.entity;

import android.bluetooth.BluetoothDevice;

import com.clj.fastble.data.BleDevice;

public class BleBMSDevice extends BleDevice {

    public BleBMSDevice(BluetoothDevice device) {
        super(device);
    }

}
