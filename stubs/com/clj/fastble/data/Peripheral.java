// Part of the stand-in for FastBle (library not served): there is no Bluetooth radio here, so the
// stand-in BleManager talks to Peripheral objects registered with BleManager.addPeripheral.
// A peripheral answers the app through BleManager.sendNotification and can drop its link with
// BleManager.dropConnection.
package com.clj.fastble.data;

import java.util.UUID;

public interface Peripheral {

    /** Advertised name (null if it advertises none). */
    String getName();

    /** Bluetooth address, "AA:BB:CC:DD:EE:FF"; compared ignoring case. */
    String getMac();

    /** Signal strength reported by scans, in dBm. */
    int getRssi();

    /** Services it advertises; scans filtered by service UUID (BleScanRuleConfig) need them. */
    UUID[] getServiceUuids();

    /**
     * True while it is present, in range and switched on. Checked when a scan looks for devices and
     * while a connection is being attempted. Going away while connected is reported by calling
     * BleManager.dropConnection (or removePeripheral).
     */
    boolean isAvailable();

    /**
     * One packet written by the app to (serviceUuid, charUuid), at most 20 bytes when the app lets
     * the write be split. Called on the main thread, in write order. Replies go back through
     * BleManager.sendNotification.
     */
    void onWrite(String serviceUuid, String charUuid, byte[] packet);

    /**
     * What BleDevice.isDeviceType reports for this device in scan results: whether it is a battery
     * a display can pair with.
     */
    default boolean isDeviceType() {
        return true;
    }

    /** Value of a characteristic read (BluetoothKit stand-in only); null fails the read. */
    default byte[] onRead(String serviceUuid, String charUuid) {
        return null;
    }

    /** The app connected to it (main thread). */
    default void onConnected() {
    }

    /** Its link to the app closed, whichever side closed it (main thread). */
    default void onDisconnected() {
    }
}
