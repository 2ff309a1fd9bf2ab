package com.meltatia.greendao;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows every table of the schema and opens sessions on a
 * database. Both DAO classes are registered here, so DaoSession finds a config for each.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates every table of the schema through its DAO. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        BMSRealTimeDataBeanDao.createTable(db, ifNotExists);
        BleDeviceListBeanDao.createTable(db, ifNotExists);
    }

    /** Drops every table of the schema through its DAO. */
    public static void dropAllTables(Database db, boolean ifExists) {
        BMSRealTimeDataBeanDao.dropTable(db, ifExists);
        BleDeviceListBeanDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(BMSRealTimeDataBeanDao.class);
        registerDaoClass(BleDeviceListBeanDao.class);
    }

    /**
     * A session with a per-session identity scope: entities loaded twice by key are the same
     * object until DaoSession.clear().
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}. Upgrades
     * are left to subclasses.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /**
     * Meets any schema version change by dropping every table and creating them anew, so stored
     * rows do not survive an upgrade.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Schema " + oldVersion + " -> " + newVersion + ": dropping and recreating all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
