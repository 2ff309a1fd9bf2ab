// Stand-in for BluetoothKit's BluetoothClient (library not served): searches, connects, reads,
// writes and listens through the stand-in FastBle BleManager, so it reaches the same simulated
// peripherals. Results arrive on the main thread.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.List;
import java.util.UUID;

public class BluetoothClient {

    /** The context is not needed: the simulated peripherals live in BleManager. */
    public BluetoothClient(Context context) {
    }

    public void connect(String mac, BleConnectResponse response) {
        connect(mac, null, response);
    }

    public void connect(String mac, BleConnectOptions options, final BleConnectResponse response) {
        // The options are not used here, unlike BluetoothKit, which applies their connect and
        // service-discovery retries and timeouts; BleManager's own retry settings decide.
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                response.onResponse(Constants.REQUEST_FAILED);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                response.onResponse(Constants.REQUEST_SUCCESS);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
    }

    public void search(SearchRequest request, final SearchResponse response) {
        // The request runs as one scan lasting the sum of its scan times, whereas BluetoothKit
        // runs the requested scans one after another.
        BleScanRuleConfig rule = new BleScanRuleConfig.Builder()
                .setScanTimeOut(request.getDuration())
                .build();
        BleManager.getInstance().scan(rule, new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (success) {
                    response.onSearchStarted();
                } else {
                    response.onSearchCanceled();
                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                response.onDeviceFounded(new SearchResult(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi()));
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                response.onSearchStopped();
            }
        });
    }

    /** Writes value as one packet (no splitting). */
    public void write(String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        BleManager.getInstance().write(device(mac), service.toString(), character.toString(), value, false, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                response.onResponse(Constants.REQUEST_SUCCESS);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                response.onResponse(Constants.REQUEST_FAILED);
            }
        });
    }

    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        BleManager.getInstance().read(device(mac), service.toString(), character.toString(), new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                response.onResponse(Constants.REQUEST_SUCCESS, data);
            }

            @Override
            public void onReadFailure(BleException exception) {
                response.onResponse(Constants.REQUEST_FAILED, null);
            }
        });
    }

    public void notify(String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        BleManager.getInstance().notify(device(mac), service.toString(), character.toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                response.onResponse(Constants.REQUEST_SUCCESS);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                response.onResponse(Constants.REQUEST_FAILED);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                response.onNotify(service, character, data);
            }
        });
    }

    public void indicate(String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        BleManager.getInstance().indicate(device(mac), service.toString(), character.toString(), new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                response.onResponse(Constants.REQUEST_SUCCESS);
            }

            @Override
            public void onIndicateFailure(BleException exception) {
                response.onResponse(Constants.REQUEST_FAILED);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                response.onNotify(service, character, data);
            }
        });
    }

    /** BleManager finds a link by MAC, so a bare device names it. */
    private static BleDevice device(String mac) {
        return new BleDevice(mac, null, 0, false);
    }
}
