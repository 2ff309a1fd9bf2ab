package com.zalretro.little_elephant.entity;

import java.util.List;

/**
 * Gson model of the bound-device list reply (socket command 0x84 / message 132):
 * {"status":1,"code":..,"data":[{"name":"..","macAddr":".."}, ...]}. Callers read status and code
 * from the raw JSON; only the device list is taken from here.
 */
public class BindDeviceListBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String name;
        private String macAddr;

        public String getName() {
            return name;
        }

        public String getMacAddr() {
            return macAddr;
        }
    }
}
