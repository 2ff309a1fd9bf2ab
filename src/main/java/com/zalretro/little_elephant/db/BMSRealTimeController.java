package com.zalretro.little_elephant.db;

import android.content.Context;

import com.meltatia.greendao.BMSRealTimeDataBeanDao;
import com.meltatia.greendao.DaoMaster;
import com.meltatia.greendao.DaoSession;
import com.zalretro.little_elephant.util.RxTimeTool;

import java.util.List;

/**
 * Entry point to the stored live-data samples (table BMSREAL_TIME_DATA_BEAN). It also opens the
 * app's greenDAO database, whose single session BleDeviceController shares, so the background
 * service and the screens never write through two connections.
 */
public class BMSRealTimeController {

    /**
     * File of the app's database; it holds both tables.
     */
    private static final String DB_NAME = "little_elephant.db";

    private static DaoSession mDaoSession;
    private static BMSRealTimeController mController;

    private final BMSRealTimeDataBeanDao mDao;

    private BMSRealTimeController(Context context) {
        mDao = getDaoSession(context).getBMSRealTimeDataBeanDao();
    }

    /**
     * Only the application context is kept, so any context may be passed.
     */
    public static synchronized BMSRealTimeController getInstance(Context context) {
        if (mController == null) {
            mController = new BMSRealTimeController(context);
        }
        return mController;
    }

    /**
     * Opens the database on first use (tables are created with it).
     */
    static synchronized DaoSession getDaoSession(Context context) {
        if (mDaoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME);
            mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return mDaoSession;
    }

    /**
     * Stores the bean as a new row (its id must be null) and sets its id.
     */
    public void insert(BMSRealTimeDataBean bean) {
        stampTime(bean);
        mDao.insert(bean);
    }

    /**
     * Replaces the row with the bean's id, or adds a new row when the id is null.
     */
    public void insertOrReplace(BMSRealTimeDataBean bean) {
        stampTime(bean);
        mDao.insertOrReplace(bean);
    }

    public void deleteAll() {
        mDao.deleteAll();
    }

    /**
     * The samples of the device with this MAC whose timeDateDec lies in [startTime, endTime]
     * (both given as the digits of RxTimeTool.formatDate_HHMM), newest first.
     */
    public List<BMSRealTimeDataBean> searchByWhereTime(long startTime, long endTime, String mac) {
        return mDao.queryBuilder()
                .where(BMSRealTimeDataBeanDao.Properties.TimeDateDec.between(startTime, endTime),
                        BMSRealTimeDataBeanDao.Properties.BleMacAddress.eq(mac))
                .orderDesc(BMSRealTimeDataBeanDao.Properties.TimeStamp, BMSRealTimeDataBeanDao.Properties.Id)
                .list();
    }

    /**
     * The writers only fill the measured values, so a bean without a time gets the moment it is
     * stored: seconds for the chart labels, and the formatDate_HHMM digits that
     * searchByWhereTime compares.
     */
    private void stampTime(BMSRealTimeDataBean bean) {
        if (bean.getTimeStamp() == 0) {
            long now = System.currentTimeMillis();
            bean.setTimeStamp(now / 1000);
            bean.setTimeDateDec(Long.parseLong(RxTimeTool.milliseconds2String(now, RxTimeTool.formatDate_HHMM)));
        }
    }
}
