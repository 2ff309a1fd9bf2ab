package com.zalretro.little_elephant.db;

import org.greenrobot.greendao.annotation.Entity;

/**
 * A remembered BLE device (table BLE_DEVICE_LIST_BEAN, see BleDeviceListBeanDao). The table has
 * no primary key; BleDeviceController keys rows by MAC address.
 */
@Entity
public class BleDeviceListBean {
    private String bleMacAddress;
    private String bleName;

    public BleDeviceListBean(String bleMacAddress, String bleName) {
        this.bleMacAddress = bleMacAddress;
        this.bleName = bleName;
    }

    public String getBleMacAddress() {
        return bleMacAddress;
    }

    public void setBleMacAddress(String bleMacAddress) {
        this.bleMacAddress = bleMacAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    @Override
    public String toString() {
        return "BleDeviceListBean{" +
                "bleMacAddress='" + bleMacAddress + '\'' +
                ", bleName='" + bleName + '\'' +
                '}';
    }
}
