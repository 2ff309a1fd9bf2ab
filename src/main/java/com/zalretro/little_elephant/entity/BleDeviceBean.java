/*
 * Holds one scanned Bluetooth device: its signal strength, name, MAC and connection flags. It can
 * be passed between components as a Parcelable. Equality and hashing use only the MAC, so beans
 * for the same address from different scans count as one device in sets and list lookups, whatever
 * their rssi or name.
 */
package com.zalretro.little_elephant.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class BleDeviceBean implements Parcelable {
    public int rssi;
    private String name;
    private String mac;
    private boolean isConnect;//连接状态
    private boolean batteryConnected;
    public boolean isConnect(){
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isBatteryConnected() {
        return batteryConnected;
    }

    public void setBatteryConnected(boolean batteryConnected) {
        this.batteryConnected = batteryConnected;
    }

    public BleDeviceBean(int rssi, String name, String mac) {
        this.rssi = rssi;
        this.name = name;
        this.mac = mac;
    }


    /**
     * Reads in exactly the order writeToParcel writes: rssi, name, mac, then the connection flag
     * as a byte, where any nonzero value means connected. Changing one side without the other
     * corrupts the restored bean.
     */
    protected BleDeviceBean(Parcel in) {
        this.rssi = in.readInt();
        this.name = in.readString();
        this.mac = in.readString();
        this.isConnect = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleDeviceBean device = (BleDeviceBean) o;
        // The MAC must be non-null here; for example, beans with rssi -60 and -80 but the same
        // address compare equal.
        return mac.equals(device.mac);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mac);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rssi);
        dest.writeString(this.name);
        dest.writeString(this.mac);
        dest.writeByte(this.isConnect ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<BleDeviceBean> CREATOR = new Parcelable.Creator<BleDeviceBean>() {
        @Override
        public BleDeviceBean createFromParcel(Parcel source) {
            return new BleDeviceBean(source);
        }

        @Override
        public BleDeviceBean[] newArray(int size) {
            return new BleDeviceBean[size];
        }
    };
}
