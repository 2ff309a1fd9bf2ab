/*
 * Receives a callback carrying the BLE device that disconnected.
 */
package com.zalretro.little_elephant.entity;

import com.clj.fastble.data.BleDevice;

public interface Observer {
    void disConnected(BleDevice bleDevice);
}
