// Stand-in for FastBle's BleManager (library not served). There is no Bluetooth radio here: scans,
// connections, writes and notifications go to the Peripheral objects registered with
// addPeripheral (a device stand-in supplies them). Every callback runs on the main thread, after
// the call that asked for it has returned. Peripheral side: addPeripheral, removePeripheral,
// sendNotification, dropConnection; setBlueEnable switches the simulated Bluetooth on and off.
package com.clj.fastble;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.Peripheral;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final String TAG = "FastBle";
    /** Packet size of a split write (the default 23-byte MTU less the 3-byte ATT header). */
    private static final int SPLIT_WRITE_NUM = 20;
    private static final int DEFAULT_MTU = 23;
    private static final int MAX_MTU = 512;
    /** How long one connection attempt waits for the device to show up. */
    private static final long CONNECT_OVER_TIME = 10000;
    /** How often a running scan or connection attempt looks at the peripherals again. */
    private static final long POLL_INTERVAL = 500;
    private static final int STATUS_SUCCESS = 0;
    /** Status of a lost link (GATT_CONN_TIMEOUT). */
    private static final int STATUS_LINK_LOST = 8;

    private static final BleManager INSTANCE = new BleManager();

    private boolean enableLog;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    /** Kept for the API; operations on the peripherals complete at once and never time out. */
    private int operateTimeout = 5000;
    private volatile boolean blueEnable = true;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig();
    private Handler handler;

    // Keys are upper-case MACs. Guarded by this; links, attempts and scan change only on the main
    // thread.
    private final Map<String, Peripheral> peripherals = new LinkedHashMap<>();
    private final Map<String, Link> links = new LinkedHashMap<>();
    private final Map<String, Attempt> attempts = new HashMap<>();
    private volatile ScanSession scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called once per process by the app. A new process starts with no scan and no connection;
     * registered peripherals stay.
     */
    public void init(Application app) {
        post(this::closeAll);
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    /** A connection attempt that times out is tried count more times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        return blueEnable;
    }

    /**
     * Switches the simulated Bluetooth (on by default). Switching it off ends a running scan and
     * any connection attempt with a failure, and loses every link.
     */
    public void setBlueEnable(boolean enable) {
        blueEnable = enable;
        if (!enable) {
            post(() -> {
                if (blueEnable) {
                    return;
                }
                if (scan != null) {
                    finishScan(scan);
                }
                for (Attempt attempt : snapshot(attempts)) {
                    failAttempt(attempt, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
                }
                for (Link link : snapshot(links)) {
                    closeLink(link, false, STATUS_LINK_LOST);
                }
            });
        }
    }

    // ---------------------------------------------------------------- peripheral side

    /** Puts a device in the world; a later one with the same MAC replaces it. */
    public void addPeripheral(Peripheral peripheral) {
        synchronized (this) {
            peripherals.put(key(peripheral.getMac()), peripheral);
        }
    }

    /** Takes a device out of the world; its link, if any, is lost. */
    public void removePeripheral(Peripheral peripheral) {
        synchronized (this) {
            String key = key(peripheral.getMac());
            if (peripherals.get(key) == peripheral) {
                peripherals.remove(key);
            }
        }
        dropConnection(peripheral);
    }

    /**
     * Sends value from the peripheral on (serviceUuid, charUuid) to the app's notify and indicate
     * callbacks for that characteristic, in call order. A real link carries at most MTU-3 (20)
     * bytes per notification; the value is delivered as given. Returns false when the peripheral
     * is not connected or the app listens on no such characteristic (the value is then lost).
     */
    public boolean sendNotification(Peripheral peripheral, String serviceUuid, String charUuid, byte[] value) {
        String charKey = charKey(serviceUuid, charUuid);
        byte[] copy = value == null ? new byte[0] : value.clone();
        synchronized (this) {
            Link link = links.get(key(peripheral.getMac()));
            if (link == null || link.peripheral != peripheral
                    || (!link.notifyCallbacks.containsKey(charKey) && !link.indicateCallbacks.containsKey(charKey))) {
                return false;
            }
        }
        post(() -> {
            Link link = linkOf(peripheral.getMac());
            if (link == null || link.peripheral != peripheral) {
                return;
            }
            BleNotifyCallback notifyCallback = link.notifyCallbacks.get(charKey);
            BleIndicateCallback indicateCallback = link.indicateCallbacks.get(charKey);
            if (notifyCallback != null) {
                notifyCallback.onCharacteristicChanged(copy.clone());
            }
            if (indicateCallback != null) {
                indicateCallback.onCharacteristicChanged(copy.clone());
            }
        });
        return true;
    }

    /** The peripheral loses its link to the app (out of range, switched off, reset). */
    public void dropConnection(Peripheral peripheral) {
        post(() -> {
            Link link = linkOf(peripheral.getMac());
            if (link != null && link.peripheral == peripheral) {
                closeLink(link, false, STATUS_LINK_LOST);
            }
        });
    }

    // ---------------------------------------------------------------- scan

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config == null ? new BleScanRuleConfig() : config;
    }

    /** Scans with the rule set by initScanRule (10 s and no filter by default). */
    public void scan(BleScanCallback callback) {
        scan(scanRule, callback);
    }

    /** Scans with the given rule; used by the BluetoothKit stand-in, which has its own duration. */
    public void scan(BleScanRuleConfig rule, BleScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        }
        post(() -> {
            if (scan != null && scan.cancelled) {
                finishScan(scan);
            }
            if (!blueEnable || scan != null) {
                log("scan not started: " + (blueEnable ? "already scanning" : "Bluetooth not enable"));
                callback.onScanStarted(false);
                return;
            }
            ScanSession session = new ScanSession(rule, callback);
            scan = session;
            callback.onScanStarted(true);
            scanTick(session);
            if (rule.getScanTimeOut() > 0) {
                handler().postDelayed(() -> finishScan(session), rule.getScanTimeOut());
            }
        });
    }

    /** Stops the running scan; its onScanFinished follows with what it found. */
    public void cancelScan() {
        ScanSession session = scan;
        if (session != null) {
            session.cancelled = true;
        }
        post(() -> {
            if (scan != null && scan.cancelled) {
                finishScan(scan);
            }
        });
    }

    private void scanTick(ScanSession session) {
        if (scan != session || session.cancelled) {
            return;
        }
        for (Peripheral peripheral : snapshot(peripherals)) {
            String key = key(peripheral.getMac());
            // A connected peripheral stops advertising, as single-link BLE modules do.
            if (session.found.containsKey(key) || linkOf(key) != null
                    || !peripheral.isAvailable() || !matches(session.rule, peripheral)) {
                continue;
            }
            // Addresses are reported in upper case, as Android does.
            BleDevice device = new BleDevice(key, peripheral.getName(), peripheral.getRssi(), peripheral.isDeviceType());
            session.found.put(key, device);
            log("found " + device.getName() + " " + device.getMac());
            session.callback.onLeScan(device);
            if (scan != session || session.cancelled) {
                return;
            }
            session.callback.onScanning(device);
            if (scan != session || session.cancelled) {
                return;
            }
        }
        handler().postDelayed(() -> scanTick(session), POLL_INTERVAL);
    }

    private void finishScan(ScanSession session) {
        if (scan != session) {
            return;
        }
        scan = null;
        session.cancelled = true;
        session.callback.onScanFinished(new ArrayList<>(session.found.values()));
    }

    private static boolean matches(BleScanRuleConfig rule, Peripheral peripheral) {
        String mac = rule.getDeviceMac();
        if (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(peripheral.getMac())) {
            return false;
        }
        String[] names = rule.getDeviceNames();
        if (names != null && names.length > 0) {
            String name = peripheral.getName();
            boolean nameMatch = false;
            for (String wanted : names) {
                if (name != null && wanted != null
                        && (rule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                    nameMatch = true;
                }
            }
            if (!nameMatch) {
                return false;
            }
        }
        UUID[] services = rule.getServiceUuids();
        if (services != null && services.length > 0) {
            UUID[] advertised = peripheral.getServiceUuids();
            List<UUID> list = advertised == null ? new ArrayList<>() : Arrays.asList(advertised);
            return list.containsAll(Arrays.asList(services));
        }
        return true;
    }

    // ---------------------------------------------------------------- connection

    /**
     * onStartConnect, then onConnectSuccess as soon as the device is available, or onConnectFail
     * after 10 s without it (times 1 + the reconnect count).
     */
    public void connect(BleDevice bleDevice, BleGattCallback bleGattCallback) {
        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        post(() -> startConnect(bleDevice, bleGattCallback));
    }

    public void connect(String mac, BleGattCallback bleGattCallback) {
        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        post(() -> {
            Peripheral peripheral = peripheralOf(mac);
            String name = peripheral == null ? null : peripheral.getName();
            boolean deviceType = peripheral != null && peripheral.isDeviceType();
            startConnect(new BleDevice(mac == null ? null : key(mac), name, 0, deviceType), bleGattCallback);
        });
    }

    private void startConnect(BleDevice device, BleGattCallback callback) {
        if (!blueEnable) {
            callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
            return;
        }
        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            return;
        }
        String key = key(device.getMac());
        Attempt attempt = new Attempt(device, callback, reConnectCount);
        synchronized (this) {
            attempts.put(key, attempt);
        }
        log("connect " + device.getMac());
        callback.onStartConnect();
        tryConnect(attempt, SystemClock.uptimeMillis() + CONNECT_OVER_TIME);
    }

    private void tryConnect(Attempt attempt, long deadline) {
        String key = key(attempt.device.getMac());
        if (attemptOf(key) != attempt) {
            return;
        }
        Link existing = linkOf(key);
        if (existing != null) {
            synchronized (this) {
                attempts.remove(key);
                existing.gattCallback = attempt.callback;
            }
            attempt.callback.onConnectSuccess(existing.device, null, STATUS_SUCCESS);
            return;
        }
        Peripheral peripheral = peripheralOf(key);
        if (peripheral != null && peripheral.isAvailable()) {
            Link link = new Link(attempt.device, peripheral, attempt.callback);
            synchronized (this) {
                attempts.remove(key);
                links.put(key, link);
            }
            log("connected " + attempt.device.getMac());
            peripheral.onConnected();
            attempt.callback.onConnectSuccess(attempt.device, null, STATUS_SUCCESS);
            return;
        }
        if (SystemClock.uptimeMillis() < deadline) {
            handler().postDelayed(() -> tryConnect(attempt, deadline), POLL_INTERVAL);
        } else if (attempt.retriesLeft > 0) {
            attempt.retriesLeft--;
            log("connect timeout, retry " + attempt.device.getMac());
            handler().postDelayed(() -> tryConnect(attempt, SystemClock.uptimeMillis() + CONNECT_OVER_TIME), reConnectInterval);
        } else {
            failAttempt(attempt, new BleException(BleException.ERROR_CODE_TIMER, "Timeout Exception Occurred!"));
        }
    }

    private void failAttempt(Attempt attempt, BleException exception) {
        String key = key(attempt.device.getMac());
        synchronized (this) {
            if (attempts.get(key) != attempt) {
                return;
            }
            attempts.remove(key);
        }
        log("connect fail " + attempt.device.getMac() + " " + exception);
        attempt.callback.onConnectFail(attempt.device, exception);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        return mac != null && linkOf(mac) != null;
    }

    /** The connected devices, each as the BleDevice it was connected with. */
    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : snapshot(links)) {
            devices.add(link.device);
        }
        return devices;
    }

    /** Ends the link to the device (a connection still being attempted is not affected). */
    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        post(() -> {
            Link link = linkOf(bleDevice.getMac());
            if (link != null) {
                closeLink(link, true, STATUS_SUCCESS);
            }
        });
    }

    public void disconnectAllDevice() {
        post(() -> {
            for (Link link : snapshot(links)) {
                closeLink(link, true, STATUS_SUCCESS);
            }
        });
    }

    /** Later connection events of this device's link are no longer reported. */
    public void removeConnectGattCallback(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        post(() -> {
            Link link = linkOf(bleDevice.getMac());
            if (link != null) {
                link.gattCallback = null;
            }
        });
    }

    /**
     * Disconnects everything and forgets attempts and the scan, without reporting any of it.
     * The manager stays usable.
     */
    public void destroy() {
        post(this::closeAll);
    }

    private void closeAll() {
        ScanSession session = scan;
        scan = null;
        if (session != null) {
            session.cancelled = true;
        }
        synchronized (this) {
            attempts.clear();
        }
        for (Link link : snapshot(links)) {
            link.gattCallback = null;
            closeLink(link, true, STATUS_SUCCESS);
        }
    }

    private void closeLink(Link link, boolean active, int status) {
        String key = key(link.device.getMac());
        synchronized (this) {
            if (links.get(key) != link) {
                return;
            }
            links.remove(key);
        }
        log("disconnected " + link.device.getMac() + (active ? " (active)" : " (lost)"));
        link.peripheral.onDisconnected();
        if (link.gattCallback != null) {
            link.gattCallback.onDisConnected(active, link.device, null, status);
        }
    }

    // ---------------------------------------------------------------- operations

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        post(() -> {
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link == null) {
                callback.onNotifyFailure(notConnected());
                return;
            }
            link.notifyCallbacks.put(charKey(uuid_service, uuid_notify), callback);
            callback.onNotifySuccess();
        });
    }

    public void stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        post(() -> {
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link != null) {
                link.notifyCallbacks.remove(charKey(uuid_service, uuid_notify));
            }
        });
    }

    public void indicate(BleDevice bleDevice, String uuid_service, String uuid_indicate, BleIndicateCallback callback) {
        post(() -> {
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link == null) {
                callback.onIndicateFailure(notConnected());
                return;
            }
            link.indicateCallbacks.put(charKey(uuid_service, uuid_indicate), callback);
            callback.onIndicateSuccess();
        });
    }

    public void stopIndicate(BleDevice bleDevice, String uuid_service, String uuid_indicate) {
        post(() -> {
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link != null) {
                link.indicateCallbacks.remove(charKey(uuid_service, uuid_indicate));
            }
        });
    }

    /** Writes data split into 20-byte packets. */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        write(bleDevice, uuid_service, uuid_write, data, true, callback);
    }

    /**
     * Writes data to the peripheral, split into 20-byte packets when split is true (else as one
     * packet). onWriteSuccess follows each packet; onWriteFailure ends the write when the device is
     * not connected (or the link is lost between packets).
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, boolean split, BleWriteCallback callback) {
        byte[] copy = data == null ? null : data.clone();
        post(() -> {
            if (copy == null) {
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is Null!"));
                return;
            }
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link == null) {
                callback.onWriteFailure(notConnected());
                return;
            }
            List<byte[]> packets = new ArrayList<>();
            if (split && copy.length > SPLIT_WRITE_NUM) {
                for (int from = 0; from < copy.length; from += SPLIT_WRITE_NUM) {
                    packets.add(Arrays.copyOfRange(copy, from, Math.min(from + SPLIT_WRITE_NUM, copy.length)));
                }
            } else {
                packets.add(copy);
            }
            writePacket(link, uuid_service, uuid_write, packets, 0, callback);
        });
    }

    private void writePacket(Link link, String service, String characteristic, List<byte[]> packets, int index, BleWriteCallback callback) {
        if (linkOf(link.device.getMac()) != link) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "This device not connect!"));
            return;
        }
        byte[] packet = packets.get(index);
        link.peripheral.onWrite(service, characteristic, packet.clone());
        callback.onWriteSuccess(index + 1, packets.size(), packet);
        if (index + 1 < packets.size()) {
            post(() -> writePacket(link, service, characteristic, packets, index + 1, callback));
        }
    }

    /** Reads a characteristic through Peripheral.onRead (used by the BluetoothKit stand-in). */
    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        post(() -> {
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link == null) {
                callback.onReadFailure(notConnected());
                return;
            }
            byte[] value = link.peripheral.onRead(uuid_service, uuid_read);
            if (value == null) {
                callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "this characteristic not support read!"));
            } else {
                callback.onReadSuccess(value.clone());
            }
        });
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        post(() -> {
            if (mtu > MAX_MTU) {
                callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "requiredMtu should lower than 512 !"));
                return;
            }
            if (mtu < DEFAULT_MTU) {
                callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "requiredMtu should higher than 23 !"));
                return;
            }
            Link link = bleDevice == null ? null : linkOf(bleDevice.getMac());
            if (link == null) {
                callback.onSetMTUFailure(notConnected());
                return;
            }
            link.mtu = mtu;
            callback.onMtuChanged(mtu);
        });
    }

    // ---------------------------------------------------------------- helpers

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    private static String key(String mac) {
        return mac == null ? "" : mac.trim().toUpperCase();
    }

    private static String charKey(String service, String characteristic) {
        return (service == null ? "" : service.toLowerCase()) + "|" + (characteristic == null ? "" : characteristic.toLowerCase());
    }

    private synchronized Link linkOf(String mac) {
        return links.get(key(mac));
    }

    private synchronized Attempt attemptOf(String mac) {
        return attempts.get(key(mac));
    }

    private synchronized Peripheral peripheralOf(String mac) {
        return peripherals.get(key(mac));
    }

    private synchronized <T> List<T> snapshot(Map<String, T> map) {
        return new ArrayList<>(map.values());
    }

    /** Main-thread handler; rebuilt if the main looper was replaced (a new Robolectric test). */
    private synchronized Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    private void post(Runnable runnable) {
        handler().post(runnable);
    }

    private void log(String message) {
        if (enableLog) {
            Log.d(TAG, message);
        }
    }

    /** A connected device. */
    private static class Link {
        final BleDevice device;
        final Peripheral peripheral;
        volatile BleGattCallback gattCallback;
        final Map<String, BleNotifyCallback> notifyCallbacks = Collections.synchronizedMap(new HashMap<>());
        final Map<String, BleIndicateCallback> indicateCallbacks = Collections.synchronizedMap(new HashMap<>());
        /** Recorded by setMtu; notifications are not cut to it. */
        int mtu = DEFAULT_MTU;

        Link(BleDevice device, Peripheral peripheral, BleGattCallback gattCallback) {
            this.device = device;
            this.peripheral = peripheral;
            this.gattCallback = gattCallback;
        }
    }

    /** A connection being attempted. */
    private static class Attempt {
        final BleDevice device;
        final BleGattCallback callback;
        int retriesLeft;

        Attempt(BleDevice device, BleGattCallback callback, int retries) {
            this.device = device;
            this.callback = callback;
            this.retriesLeft = retries;
        }
    }

    /** A running scan. */
    private static class ScanSession {
        final BleScanRuleConfig rule;
        final BleScanCallback callback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        volatile boolean cancelled;

        ScanSession(BleScanRuleConfig rule, BleScanCallback callback) {
            this.rule = rule;
            this.callback = callback;
        }
    }
}
