/*
 * Maps BleDeviceListBean objects, each a pair of nullable strings, to a two-column SQLite table
 * for greenDAO. The table has no primary key, so the key type is Void: readKey and getKey return
 * null, and hasKey returns false. Binding and reading follow the same positional rule as the other
 * DAO, with property ordinal n at statement parameter n + 1 and at cursor column offset + n.
 */
package com.meltatia.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalretro.little_elephant.db.BleDeviceListBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BLE_DEVICE_LIST_BEAN".
 * */
public class BleDeviceListBeanDao extends AbstractDao<BleDeviceListBean, Void> {

    public static final String TABLENAME = "BLE_DEVICE_LIST_BEAN";

    /**
     * Properties of entity BleDeviceListBean.
     * Can be used for QueryBuilder and for referencing column names.
     * */
    public static class Properties {
        /**
         * Neither property is a key, and the DDL adds no UNIQUE constraint, so the same address
         * can appear in several rows.
         */
        public static final Property BleMacAddress = new Property(0, String.class, "bleMacAddress", false, "BLE_MAC_ADDRESS");
        public static final Property BleName = new Property(1, String.class, "bleName", false, "BLE_NAME");
    }

    public BleDeviceListBeanDao(DaoConfig config) {
        super(config);
    }

    public BleDeviceListBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Both columns are plain TEXT with no NOT NULL, so a row with two NULLs is accepted.
        // SQLite still gives each row a hidden rowid, which this DAO never reads.
        db.execSQL("CREATE TABLE " + constraint + "\"BLE_DEVICE_LIST_BEAN\" (" +
                "\"BLE_MAC_ADDRESS\" TEXT," + // 0: bleMacAddress
                "\"BLE_NAME\" TEXT);"); // 1: bleName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLE_DEVICE_LIST_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BleDeviceListBean entity) {
        // Clearing makes each null string that is skipped below go in as NULL rather than keep an
        // earlier value.
        stmt.clearBindings();
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(1, bleMacAddress);
        }
 
        String bleName = entity.getBleName();
        if (bleName != null) {
            stmt.bindString(2, bleName);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload; keep both in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BleDeviceListBean entity) {
        stmt.clearBindings();
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(1, bleMacAddress);
        }
 
        String bleName = entity.getBleName();
        if (bleName != null) {
            stmt.bindString(2, bleName);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so there is nothing to read from the cursor.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public BleDeviceListBean readEntity(Cursor cursor, int offset) {
        BleDeviceListBean entity = new BleDeviceListBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // bleMacAddress
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // bleName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BleDeviceListBean entity, int offset) {
        entity.setBleMacAddress(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBleName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(BleDeviceListBean entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(BleDeviceListBean entity) {
        return null;
    }

    @Override
    public boolean hasKey(BleDeviceListBean entity) {
        // Always false, matching getKey, which never returns a value for this entity.
        return false;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
