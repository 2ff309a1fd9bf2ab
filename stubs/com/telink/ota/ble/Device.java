// Stand-in for the Telink OTA library's Device (library not served). It stands in for the library,
// not for the target: there is no radio here, so it reaches the target through the FastBle
// stand-in (BleManager), whose registered Peripheral for the MAC receives every packet in
// Peripheral.onWrite and answers reads in Peripheral.onRead. All callbacks are delivered on the
// main thread, after the call that caused them has returned; call the methods on the main thread.
//
// Connection: connect(BluetoothDevice) reports STATE_CONNECTING, then STATE_CONNECTED or
// STATE_DISCONNECTED. When the app already holds a BleManager link to that MAC (the usual case:
// OtaActivity opens on the device the app is connected to), the OTA client shares it, as a second
// GATT client on a phone does, and disconnect() only releases the OTA client's share; otherwise it
// connects by MAC and disconnect() ends that link. A lost link is reported as STATE_DISCONNECTED
// (and fails a running OTA). getServices() lists the target's OTA service (OtaProfile.SERVICE_UUID
// with the characteristic OtaProfile.CHARACTERISTIC_UUID) while connected, null otherwise.
//
// OTA packets, all written without split (one Peripheral.onWrite per packet) to the service and
// characteristic of the OtaSetting (OtaProfile's by default); integers are little-endian:
//   START (6 bytes):  01 FF | firmware length, uint32
//   DATA  (20 bytes): index, uint16 (0, 1, 2 ... n-1) | 16 firmware bytes from index*16 (the last
//                     packet padded with FF) | CRC-16/MODBUS of the 18 bytes before it, uint16
//   END   (6 bytes):  02 FF | last index (n-1), uint16 | CRC-16/MODBUS of the whole firmware, uint16
// n = ceil(length / 16), at most 0xFF00 packets, so an index never reads as an opcode. Each packet
// is written after the previous one has been written. With OtaSetting.readInterval k > 0, after
// every k-th DATA packet (but the last) the characteristic is read (BleManager.read ->
// Peripheral.onRead) and sending goes on when the read answers; a read answered with null fails
// the OTA. onOtaProgressUpdate reports the percentage of DATA packets written, whenever it changes;
// SUCCESS follows the written END packet. The CRC helpers are in OtaProfile.
package com.telink.ota.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.telink.ota.fundation.OtaSetting;
import com.telink.ota.fundation.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Device {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /** How often a link is checked for loss (a shared link reports its loss to its owner only). */
    private static final long LINK_CHECK_INTERVAL = 1000;

    public interface DeviceStateCallback {

        /** connectionState is one of the STATE_ constants. */
        void onConnectionStateChange(Device device, int connectionState);

        void onOtaStateChanged(Device device, StatusCode state);

        /** Percentage (0..100) of the firmware written. */
        void onOtaProgressUpdate(int progress);
    }

    private final Handler handler;
    private DeviceStateCallback callback;
    private int connectionState = STATE_DISCONNECTED;
    private Link link;
    private OtaTask ota;

    /** The context is not needed: the target is reached through BleManager. */
    public Device(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    public void connect(BluetoothDevice device) {
        if (device == null || device.getAddress() == null) {
            setState(STATE_DISCONNECTED);
            return;
        }
        String mac = device.getAddress().toUpperCase();
        if (link != null) {
            if (link.mac.equals(mac) && (connectionState == STATE_CONNECTING || connectionState == STATE_CONNECTED)) {
                return;
            }
            release(link);
        }
        Link newLink = new Link(mac, new BleDevice(device));
        link = newLink;
        setState(STATE_CONNECTING);
        if (BleManager.getInstance().isConnected(mac)) {
            linkUp(newLink, false);
            return;
        }
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if (link == newLink) {
                    link = null;
                    setState(STATE_DISCONNECTED);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if (newLink.cancelled) {
                    // disconnect() or clearAll(true) came while connecting.
                    BleManager.getInstance().disconnect(bleDevice);
                } else if (link == newLink) {
                    linkUp(newLink, true);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (link == newLink) {
                    linkDown(newLink);
                }
            }
        });
    }

    public void disconnect() {
        Link current = link;
        if (current == null) {
            return;
        }
        if (connectionState == STATE_CONNECTING) {
            current.cancelled = true;
            link = null;
            setState(STATE_DISCONNECTED);
            return;
        }
        endOta(StatusCode.FAILURE_CONNECTION_INTERRUPT);
        setState(STATE_DISCONNECTING);
        if (current.own && BleManager.getInstance().isConnected(current.mac)) {
            // onDisConnected (or the link check) then reports STATE_DISCONNECTED.
            BleManager.getInstance().disconnect(current.bleDevice);
        } else {
            link = null;
            setState(STATE_DISCONNECTED);
        }
    }

    /** The target's services while connected; null when not connected. */
    public List<BluetoothGattService> getServices() {
        Link current = link;
        return connectionState == STATE_CONNECTED && current != null ? current.services : null;
    }

    public void startOta(OtaSetting setting) {
        if (ota != null) {
            notifyOtaState(StatusCode.BUSY);
            return;
        }
        Link current = link;
        if (current == null || connectionState != STATE_CONNECTED || !BleManager.getInstance().isConnected(current.mac)) {
            notifyOtaState(StatusCode.FAILURE_DEVICE_NOT_CONNECTED);
            return;
        }
        byte[] firmware = setting == null ? null : setting.getFirmwareData();
        if (firmware == null || firmware.length == 0) {
            notifyOtaState(StatusCode.FAILURE_FIRMWARE_EMPTY);
            return;
        }
        int total = OtaProfile.packetCount(firmware.length);
        if (total - 1 > OtaProfile.MAX_INDEX) {
            notifyOtaState(StatusCode.FAILURE_FIRMWARE_TOO_BIG);
            return;
        }
        UUID service = setting.getServiceUUID() == null ? OtaProfile.SERVICE_UUID : setting.getServiceUUID();
        UUID characteristic = setting.getCharacteristicUUID() == null ? OtaProfile.CHARACTERISTIC_UUID : setting.getCharacteristicUUID();
        OtaTask task = new OtaTask(current, firmware.clone(), service.toString(), characteristic.toString(),
                setting.getReadInterval(), total);
        ota = task;
        notifyOtaState(StatusCode.STARTED);
        write(task, OtaProfile.startPacket(firmware.length), () -> sendNext(task));
    }

    /** Stops a running OTA; report tells the callback (StatusCode.STOPPED). */
    public void stopOta(boolean report) {
        if (ota == null) {
            return;
        }
        ota = null;
        if (report) {
            notifyOtaState(StatusCode.STOPPED);
        }
    }

    /**
     * Stops a running OTA and forgets the callback, without reporting; disconnect also ends (or
     * releases) the connection.
     */
    public void clearAll(boolean disconnect) {
        callback = null;
        ota = null;
        Link current = link;
        if (disconnect && current != null) {
            current.cancelled = true;
            link = null;
            connectionState = STATE_DISCONNECTED;
            if (current.own && BleManager.getInstance().isConnected(current.mac)) {
                BleManager.getInstance().disconnect(current.bleDevice);
            }
        }
    }

    // ---------------------------------------------------------------- connection

    private void linkUp(Link up, boolean own) {
        up.own = own;
        up.services = buildServices();
        setState(STATE_CONNECTED);
        watch(up);
    }

    private void watch(Link watched) {
        handler.postDelayed(() -> {
            if (link != watched) {
                return;
            }
            if (BleManager.getInstance().isConnected(watched.mac)) {
                watch(watched);
            } else {
                linkDown(watched);
            }
        }, LINK_CHECK_INTERVAL);
    }

    private void linkDown(Link down) {
        if (link != down) {
            return;
        }
        link = null;
        endOta(StatusCode.FAILURE_CONNECTION_INTERRUPT);
        setState(STATE_DISCONNECTED);
    }

    /** Leaves the current link for another device. */
    private void release(Link old) {
        old.cancelled = true;
        link = null;
        endOta(StatusCode.FAILURE_CONNECTION_INTERRUPT);
        if (old.own && BleManager.getInstance().isConnected(old.mac)) {
            BleManager.getInstance().disconnect(old.bleDevice);
        }
        setState(STATE_DISCONNECTED);
    }

    /** The GATT table of a Telink OTA target: the OTA service and its characteristic. */
    private static List<BluetoothGattService> buildServices() {
        BluetoothGattService service = new BluetoothGattService(OtaProfile.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(OtaProfile.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service);
        return services;
    }

    // ---------------------------------------------------------------- OTA

    private void sendNext(OtaTask task) {
        if (task.next < task.total) {
            int index = task.next;
            write(task, OtaProfile.dataPacket(task.firmware, index), () -> {
                task.next = index + 1;
                int progress = (int) (task.next * 100L / task.total);
                if (progress != task.lastProgress) {
                    task.lastProgress = progress;
                    notifyProgress(progress);
                }
                if (task.readInterval > 0 && task.next % task.readInterval == 0 && task.next < task.total) {
                    readThenSend(task);
                } else {
                    sendNext(task);
                }
            });
        } else {
            write(task, OtaProfile.endPacket(task.firmware), () -> endOta(StatusCode.SUCCESS));
        }
    }

    private void write(OtaTask task, byte[] packet, Runnable onWritten) {
        BleManager.getInstance().write(task.link.bleDevice, task.service, task.characteristic, packet, false,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (ota == task) {
                            onWritten.run();
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (ota == task) {
                            fail(task, StatusCode.FAILURE_PACKET_SENT_ERR);
                        }
                    }
                });
    }

    private void readThenSend(OtaTask task) {
        BleManager.getInstance().read(task.link.bleDevice, task.service, task.characteristic, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (ota == task) {
                    sendNext(task);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (ota == task) {
                    fail(task, StatusCode.FAILURE_READ_ERR);
                }
            }
        });
    }

    /** An operation failed: a lost link ends the OTA as interrupted, else with code. */
    private void fail(OtaTask task, StatusCode code) {
        if (BleManager.getInstance().isConnected(task.link.mac)) {
            endOta(code);
        } else if (link == task.link) {
            linkDown(task.link);
        } else {
            endOta(StatusCode.FAILURE_CONNECTION_INTERRUPT);
        }
    }

    private void endOta(StatusCode code) {
        if (ota == null) {
            return;
        }
        ota = null;
        notifyOtaState(code);
    }

    // ---------------------------------------------------------------- callbacks

    private void setState(int state) {
        connectionState = state;
        handler.post(() -> {
            DeviceStateCallback cb = callback;
            if (cb != null) {
                cb.onConnectionStateChange(this, state);
            }
        });
    }

    private void notifyOtaState(StatusCode code) {
        handler.post(() -> {
            DeviceStateCallback cb = callback;
            if (cb != null) {
                cb.onOtaStateChanged(this, code);
            }
        });
    }

    private void notifyProgress(int progress) {
        handler.post(() -> {
            DeviceStateCallback cb = callback;
            if (cb != null) {
                cb.onOtaProgressUpdate(progress);
            }
        });
    }

    /** The connection to one target. */
    private static class Link {
        final String mac;
        final BleDevice bleDevice;
        /** Connected by this Device (else shared with the app's BleManager link). */
        boolean own;
        /** Given up before its connection attempt ended. */
        boolean cancelled;
        List<BluetoothGattService> services;

        Link(String mac, BleDevice bleDevice) {
            this.mac = mac;
            this.bleDevice = bleDevice;
        }
    }

    /** A running OTA. */
    private static class OtaTask {
        final Link link;
        final byte[] firmware;
        final String service;
        final String characteristic;
        final int readInterval;
        /** Number of DATA packets. */
        final int total;
        /** Index of the next DATA packet to write. */
        int next;
        int lastProgress = -1;

        OtaTask(Link link, byte[] firmware, String service, String characteristic, int readInterval, int total) {
            this.link = link;
            this.firmware = firmware;
            this.service = service;
            this.characteristic = characteristic;
            this.readInterval = readInterval;
            this.total = total;
        }
    }
}
