package com.zalretro.little_elephant.db;

import android.content.Context;

import com.meltatia.greendao.BleDeviceListBeanDao;

import java.util.List;

/**
 * Entry point to the remembered BLE devices (table BLE_DEVICE_LIST_BEAN). The table has no
 * primary key, so rows are matched by MAC address here. Uses the database session opened by
 * BMSRealTimeController.
 */
public class BleDeviceController {

    private static BleDeviceController mController;

    private final BleDeviceListBeanDao mDao;

    private BleDeviceController(Context context) {
        mDao = BMSRealTimeController.getDaoSession(context).getBleDeviceListBeanDao();
    }

    public static synchronized BleDeviceController getInstance(Context context) {
        if (mController == null) {
            mController = new BleDeviceController(context);
        }
        return mController;
    }

    /**
     * Remembers the device: any row with the same MAC is removed first, so each device is stored
     * once with its latest name.
     */
    public void insertOrReplace(final BleDeviceListBean bean) {
        mDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                delete(bean.getBleMacAddress());
                mDao.insert(bean);
            }
        });
    }

    /**
     * Forgets every row stored under this MAC.
     */
    public void delete(String mac) {
        mDao.queryBuilder()
                .where(BleDeviceListBeanDao.Properties.BleMacAddress.eq(mac))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public List<BleDeviceListBean> searchAll() {
        return mDao.loadAll();
    }
}
