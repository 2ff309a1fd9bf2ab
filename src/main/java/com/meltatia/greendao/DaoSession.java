/*
 * Holds one DAO for each of the two entity tables over a single database, building both from a
 * shared map of DaoConfig objects at construction. Each config is cloned so that the identity
 * scope chosen by type belongs to this session alone. clear() empties those scopes.
 */
package com.meltatia.greendao;

import com.zalretro.little_elephant.db.BMSRealTimeDataBean;
import com.zalretro.little_elephant.db.BleDeviceListBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig bMSRealTimeDataBeanDaoConfig;
    private final DaoConfig bleDeviceListBeanDaoConfig;

    private final BMSRealTimeDataBeanDao bMSRealTimeDataBeanDao;
    private final BleDeviceListBeanDao bleDeviceListBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold an entry for each DAO class, or get returns null and the clone call
        // throws. Cloning keeps this session's identity scope apart from other sessions built from
        // the same map.
        bMSRealTimeDataBeanDaoConfig = daoConfigMap.get(BMSRealTimeDataBeanDao.class).clone();
        // The scope is initialised here, before the DAOs below are built from this config.
        bMSRealTimeDataBeanDaoConfig.initIdentityScope(type);

        bleDeviceListBeanDaoConfig = daoConfigMap.get(BleDeviceListBeanDao.class).clone();
        bleDeviceListBeanDaoConfig.initIdentityScope(type);

        bMSRealTimeDataBeanDao = new BMSRealTimeDataBeanDao(bMSRealTimeDataBeanDaoConfig, this);
        bleDeviceListBeanDao = new BleDeviceListBeanDao(bleDeviceListBeanDaoConfig, this);

        // Registering links each entity class to its DAO so that the session's generic entity
        // methods can find the right one.
        registerDao(BMSRealTimeDataBean.class, bMSRealTimeDataBeanDao);
        registerDao(BleDeviceListBean.class, bleDeviceListBeanDao);
    }
    
    /**
     * Discards cached entities from both identity scopes; rows in the database are untouched.
     */
    public void clear() {
        bMSRealTimeDataBeanDaoConfig.clearIdentityScope();
        bleDeviceListBeanDaoConfig.clearIdentityScope();
    }

    public BMSRealTimeDataBeanDao getBMSRealTimeDataBeanDao() {
        return bMSRealTimeDataBeanDao;
    }

    public BleDeviceListBeanDao getBleDeviceListBeanDao() {
        return bleDeviceListBeanDao;
    }

}
