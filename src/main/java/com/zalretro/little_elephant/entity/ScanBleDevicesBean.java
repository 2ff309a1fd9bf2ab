/*
 * Holds one scanned BLE device for a selection list, with a checked flag, a key-visibility flag
 * and a stored key for the device. It can be passed between Android components as a Parcelable.
 */
package com.zalretro.little_elephant.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.clj.fastble.data.BleDevice;

public class ScanBleDevicesBean implements Parcelable {
    private boolean checkState;

    //蓝牙设备加入密钥后的永久密钥
    private String baseAppKey;

    private boolean showKeyState;

    public String getBaseAppKey() {
        return baseAppKey;
    }

    public void setBaseAppKey(String baseAppKey) {
        this.baseAppKey = baseAppKey;
    }

    public boolean isShowKeyState() {
        return showKeyState;
    }

    public void setShowKeyState(boolean showKeyState) {
        this.showKeyState = showKeyState;
    }

    public ScanBleDevicesBean(boolean checkState, BleDevice bleDevice) {
        this.checkState = checkState;
        this.bleDevice = bleDevice;
    }

    private BleDevice bleDevice;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean isCheckState() {
        return checkState;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only checkState and bleDevice are written: one byte for the flag, then the device.
        // baseAppKey and showKeyState are not written, so a copy rebuilt from a parcel has null
        // and false for them.
        dest.writeByte(this.checkState ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.bleDevice, flags);
    }

    public ScanBleDevicesBean() {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other breaks the read.
     */
    protected ScanBleDevicesBean(Parcel in) {
        this.checkState = in.readByte() != 0;
        this.bleDevice = in.readParcelable(BleDevice.class.getClassLoader());
    }

    public static final Parcelable.Creator<ScanBleDevicesBean> CREATOR = new Parcelable.Creator<ScanBleDevicesBean>() {
        @Override
        public ScanBleDevicesBean createFromParcel(Parcel source) {
            return new ScanBleDevicesBean(source);
        }

        @Override
        public ScanBleDevicesBean[] newArray(int size) {
            return new ScanBleDevicesBean[size];
        }
    };
}
