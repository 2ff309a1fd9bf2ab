/*
 * Extends the BluetoothClient library with fixed scan and connect options, and with the service
 * and characteristic UUIDs of one of two BLE module types. getInstance shares one client. setUUIDS
 * must run before write, read, notify or indicate, because those pass the chosen UUIDs, which
 * start as null. Writes go to rwCharaUUID, while read, notify and indicate use readCharaUUID. For
 * type 1 both are ffe1.
 */
package com.zalretro.little_elephant.entity;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

public class BluetoothClientSingle extends BluetoothClient {

    // 特征值
    public UUID rwServiceUUID;
    public UUID rwCharaUUID;
    public UUID readCharaUUID;


    // 类型1的蓝牙模块特征值
    public static final UUID rwServiceUUID_1 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID rwCharaUUID_1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharaUUID_1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // 类型2的蓝牙模块特征值
    public static final UUID rwServiceUUID_2 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID rwCharaUUID_2 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharaUUID_2 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    private static BluetoothClientSingle instance = null;
    private SearchRequest mSearchRequst;
    private BleConnectOptions mConOptions;


    /**
     * Lazily creates one shared client on first use. Only the context of the first call is kept.
     */
    public static synchronized BluetoothClientSingle getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothClientSingle(context);
        }
        return instance;
    }

    /**
     * Construct bluetooth client from context.
     *
     * @param context
     */
    public BluetoothClientSingle(Context context) {
        super(context);
        // Scans for BLE devices in 3000 ms rounds, two times.
        mSearchRequst = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 2).build();

        // A connection is retried twice with a 10 s timeout. Service discovery is retried three
        // times with a 4 s timeout.
        mConOptions = new BleConnectOptions.Builder()
                .setConnectRetry(2)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(4000)
                .build();
    }

    @Override
    public void connect(String mac, BleConnectResponse response) {
        // Callers of this overload always get mConOptions.
        super.connect(mac, mConOptions, response);
    }

    public void setUUIDS(int uuid_type){
        // Any value other than 1 selects the type 2 UUIDs.
        if(uuid_type == 1){
            rwServiceUUID = rwServiceUUID_1;
            rwCharaUUID = rwCharaUUID_1;
            readCharaUUID = readCharaUUID_1;
        }else {
            rwServiceUUID = rwServiceUUID_2;
            rwCharaUUID = rwCharaUUID_2;
            readCharaUUID = readCharaUUID_2;

        }
    }

    public void search(
            SearchResponse response) {
        super.search(mSearchRequst, response);
    }

    public void write(String mac, byte[] value,
                      BleWriteResponse response) {
        super.write(mac, rwServiceUUID, rwCharaUUID, value,
                response);
    }

    public void read(String mac, BleReadResponse response){
        super.read(mac, rwServiceUUID, readCharaUUID, response);
    }

    public void notify(String mac, BleNotifyResponse response){
        super.notify(mac, rwServiceUUID, readCharaUUID, response);
    }

    public void indicate(String mac, BleNotifyResponse response){
        super.indicate(mac, rwServiceUUID, readCharaUUID, response);
    }
}
