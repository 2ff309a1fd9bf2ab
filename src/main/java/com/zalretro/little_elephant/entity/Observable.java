/*
 * Lets observers register, unregister and be notified with a given BLE device.
 */
package com.zalretro.little_elephant.entity;

import com.clj.fastble.data.BleDevice;

public interface Observable {
    void addObserver(Observer observer);
    void notifyObserver(BleDevice bleDevice);
    void deleteObserver(Observer observer);
}
