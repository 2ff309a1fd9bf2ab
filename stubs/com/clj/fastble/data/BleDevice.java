// Stand-in for FastBle's BleDevice (library not served): a device found by a scan or named by MAC
// for a connection. Name, MAC and RSSI are plain fields, so Gson and Parcel keep them; the
// android BluetoothDevice is transient and rebuilt from the MAC on demand.
package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    private transient BluetoothDevice mDevice;
    private String mName;
    private String mMac;
    private int mRssi;
    private boolean mDeviceType;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
        mMac = device.getAddress();
        try {
            mName = device.getName();
        } catch (RuntimeException e) {
            // The name needs BLUETOOTH_CONNECT; without it the device simply has no name here.
            mName = null;
        }
    }

    /** Used by the stand-in BleManager for scan results and connections by MAC. */
    public BleDevice(String mac, String name, int rssi, boolean deviceType) {
        mMac = mac;
        mName = name;
        mRssi = rssi;
        mDeviceType = deviceType;
    }

    protected BleDevice(Parcel in) {
        mMac = in.readString();
        mName = in.readString();
        mRssi = in.readInt();
        mDeviceType = in.readByte() != 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMac);
        dest.writeString(mName);
        dest.writeInt(mRssi);
        dest.writeByte(mDeviceType ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    /** Name followed by MAC; identifies a scan result. */
    public String getKey() {
        return (mName == null ? "" : mName) + mMac;
    }

    public int getRssi() {
        return mRssi;
    }

    /** Whether this scan result is a battery a display can pair with (see Peripheral.isDeviceType). */
    public boolean isDeviceType() {
        return mDeviceType;
    }

    /**
     * The android device for this MAC, from the default adapter; null when there is no adapter or
     * the MAC is not a valid address.
     */
    public BluetoothDevice getDevice() {
        if (mDevice == null && mMac != null) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    mDevice = adapter.getRemoteDevice(mMac.toUpperCase());
                    setAdvertisedName(mDevice, mName);
                }
            } catch (RuntimeException e) {
                mDevice = null;
            }
        }
        return mDevice;
    }

    /**
     * A real stack remembers the advertised name, so BluetoothDevice.getName() returns it. Under
     * Robolectric the device is a shadow whose name must be set; elsewhere this does nothing.
     */
    private static void setAdvertisedName(BluetoothDevice device, String name) {
        if (device == null || name == null) {
            return;
        }
        try {
            Class<?> shadowApi = Class.forName("org.robolectric.shadow.api.Shadow");
            Object shadow = shadowApi.getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Not running under Robolectric.
        }
    }
}
