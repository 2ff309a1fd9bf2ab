/*
 * Maps BMSRealTimeDataBean objects to rows of one SQLite table for greenDAO. createTable and
 * dropTable issue the DDL, the two bindValues methods copy an entity's fields into a prepared
 * statement, and the readEntity methods rebuild an entity from a cursor row. Every method relies
 * on one column order, set by the ordinals in Properties: the field with ordinal n is bound to
 * statement parameter n + 1 and read from cursor column offset + n. The autoincrement _id column
 * is the key, and after an insert updateKeyAfterInsert writes the new row id back onto the entity.
 * Adding or moving a column means changing the Properties ordinal, the DDL, both bindValues bodies
 * and both readEntity bodies together.
 */
package com.meltatia.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalretro.little_elephant.db.BMSRealTimeDataBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BMSREAL_TIME_DATA_BEAN".
 * */
public class BMSRealTimeDataBeanDao extends AbstractDao<BMSRealTimeDataBean, Long> {

    /**
     * The createTable and dropTable SQL strings repeat this name literally, so renaming the table
     * means changing all three places.
     */
    public static final String TABLENAME = "BMSREAL_TIME_DATA_BEAN";

    /**
     * Properties of entity BMSRealTimeDataBean.
     * Can be used for QueryBuilder and for referencing column names.
     * */
    public static class Properties {
        /**
         * Ordinal 0 plus the primary-key flag makes this the key column; it is a boxed Long so a
         * new entity can carry null until the database assigns a row id.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Primitive long, so the column is NOT NULL and neither bindValues nor readEntity has a
         * null case for it.
         */
        public static final Property TimeStamp = new Property(1, long.class, "timeStamp", false, "TIME_STAMP");
        /**
         * Boxed Long, unlike TimeStamp, so the column allows NULL and both read paths check isNull
         * before reading it.
         */
        public static final Property TimeDateDec = new Property(2, Long.class, "timeDateDec", false, "TIME_DATE_DEC");
        /**
         * This, Temperatures and VoltageSeries are the three TEXT columns, and all three may be
         * NULL.
         */
        public static final Property BleMacAddress = new Property(3, String.class, "bleMacAddress", false, "BLE_MAC_ADDRESS");
        /**
         * int properties become INTEGER NOT NULL and float properties become REAL NOT NULL in
         * createTable.
         */
        public static final Property Soc = new Property(4, int.class, "soc", false, "SOC");
        public static final Property SurplusCapacity = new Property(5, float.class, "surplusCapacity", false, "SURPLUS_CAPACITY");
        public static final Property TotalVoltage = new Property(6, float.class, "totalVoltage", false, "TOTAL_VOLTAGE");
        public static final Property Electricity = new Property(7, float.class, "electricity", false, "ELECTRICITY");
        public static final Property Power = new Property(8, float.class, "power", false, "POWER");
        public static final Property CeilingVoltage = new Property(9, float.class, "ceilingVoltage", false, "CEILING_VOLTAGE");
        public static final Property MinimumVoltage = new Property(10, float.class, "minimumVoltage", false, "MINIMUM_VOLTAGE");
        public static final Property AvgVoltage = new Property(11, float.class, "avgVoltage", false, "AVG_VOLTAGE");
        public static final Property CycleIndex = new Property(12, int.class, "cycleIndex", false, "CYCLE_INDEX");
        public static final Property DropoutVoltage = new Property(13, float.class, "dropoutVoltage", false, "DROPOUT_VOLTAGE");
        public static final Property Humidity = new Property(14, float.class, "humidity", false, "HUMIDITY");
        public static final Property RatedChargingVoltage = new Property(15, float.class, "RatedChargingVoltage", false, "RATED_CHARGING_VOLTAGE");
        public static final Property RatedChargingCurrent = new Property(16, float.class, "RatedChargingCurrent", false, "RATED_CHARGING_CURRENT");
        public static final Property RatedDischargeCurrent = new Property(17, float.class, "RatedDischargeCurrent", false, "RATED_DISCHARGE_CURRENT");
        public static final Property RatedDischargePower = new Property(18, float.class, "RatedDischargePower", false, "RATED_DISCHARGE_POWER");
        public static final Property EquilibriumStatus = new Property(19, int.class, "equilibriumStatus", false, "EQUILIBRIUM_STATUS");
        public static final Property ChargeSwitch = new Property(20, int.class, "chargeSwitch", false, "CHARGE_SWITCH");
        public static final Property DischargeSwitch = new Property(21, int.class, "dischargeSwitch", false, "DISCHARGE_SWITCH");
        public static final Property ProtectStatus = new Property(22, int.class, "protectStatus", false, "PROTECT_STATUS");
        /**
         * Stored and read back as an unparsed TEXT value; this class never looks inside the
         * string.
         */
        public static final Property Temperatures = new Property(23, String.class, "temperatures", false, "TEMPERATURES");
        public static final Property VoltageSeries = new Property(24, String.class, "voltageSeries", false, "VOLTAGE_SERIES");
    }

    /**
     * Constructor without a session; DaoSession uses the two-argument form instead.
     */
    public BMSRealTimeDataBeanDao(DaoConfig config) {
        super(config);
    }

    /**
     * DaoSession calls this with a cloned config whose identity scope it has already initialised.
     */
    public BMSRealTimeDataBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists; without it, a
        // second call fails in SQLite.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here must match the Properties ordinals because binding and reading are
        // positional. AUTOINCREMENT makes SQLite assign a rising, never-reused id whenever _id is
        // inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"BMSREAL_TIME_DATA_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TIME_STAMP\" INTEGER NOT NULL ," + // 1: timeStamp
                "\"TIME_DATE_DEC\" INTEGER," + // 2: timeDateDec
                "\"BLE_MAC_ADDRESS\" TEXT," + // 3: bleMacAddress
                "\"SOC\" INTEGER NOT NULL ," + // 4: soc
                "\"SURPLUS_CAPACITY\" REAL NOT NULL ," + // 5: surplusCapacity
                "\"TOTAL_VOLTAGE\" REAL NOT NULL ," + // 6: totalVoltage
                "\"ELECTRICITY\" REAL NOT NULL ," + // 7: electricity
                "\"POWER\" REAL NOT NULL ," + // 8: power
                "\"CEILING_VOLTAGE\" REAL NOT NULL ," + // 9: ceilingVoltage
                "\"MINIMUM_VOLTAGE\" REAL NOT NULL ," + // 10: minimumVoltage
                "\"AVG_VOLTAGE\" REAL NOT NULL ," + // 11: avgVoltage
                "\"CYCLE_INDEX\" INTEGER NOT NULL ," + // 12: cycleIndex
                "\"DROPOUT_VOLTAGE\" REAL NOT NULL ," + // 13: dropoutVoltage
                "\"HUMIDITY\" REAL NOT NULL ," + // 14: humidity
                "\"RATED_CHARGING_VOLTAGE\" REAL NOT NULL ," + // 15: RatedChargingVoltage
                "\"RATED_CHARGING_CURRENT\" REAL NOT NULL ," + // 16: RatedChargingCurrent
                "\"RATED_DISCHARGE_CURRENT\" REAL NOT NULL ," + // 17: RatedDischargeCurrent
                "\"RATED_DISCHARGE_POWER\" REAL NOT NULL ," + // 18: RatedDischargePower
                "\"EQUILIBRIUM_STATUS\" INTEGER NOT NULL ," + // 19: equilibriumStatus
                "\"CHARGE_SWITCH\" INTEGER NOT NULL ," + // 20: chargeSwitch
                "\"DISCHARGE_SWITCH\" INTEGER NOT NULL ," + // 21: dischargeSwitch
                "\"PROTECT_STATUS\" INTEGER NOT NULL ," + // 22: protectStatus
                "\"TEMPERATURES\" TEXT," + // 23: temperatures
                "\"VOLTAGE_SERIES\" TEXT);"); // 24: voltageSeries
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, a missing table does nothing instead of raising an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BMSREAL_TIME_DATA_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Fills a prepared insert or update statement from the entity, using parameter n + 1 for
     * property ordinal n. This DatabaseStatement overload and the SQLiteStatement overload have
     * identical bodies and must be changed together.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BMSRealTimeDataBean entity) {
        // Clearing first resets every parameter to NULL. Each bind skipped below therefore stores
        // NULL, not a value left over from an earlier entity that used the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id bound as NULL, so on insert SQLite picks the next id; a non-null id
        // is written as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTimeStamp());
 
        Long timeDateDec = entity.getTimeDateDec();
        // A null value stays NULL in TIME_DATE_DEC, and readEntity turns it back into a null Long
        // rather than a number.
        if (timeDateDec != null) {
            stmt.bindLong(3, timeDateDec);
        }
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(4, bleMacAddress);
        }
        // int fields are widened to long for binding; cycleIndex and the status and switch ints at
        // parameters 20 to 23 are bound the same way.
        stmt.bindLong(5, entity.getSoc());
        // float values are widened to double for binding, and widening is exact, so 3.7f is stored
        // as 3.700000047683716 and reads back as 3.7f.
        stmt.bindDouble(6, entity.getSurplusCapacity());
        stmt.bindDouble(7, entity.getTotalVoltage());
        stmt.bindDouble(8, entity.getElectricity());
        stmt.bindDouble(9, entity.getPower());
        stmt.bindDouble(10, entity.getCeilingVoltage());
        stmt.bindDouble(11, entity.getMinimumVoltage());
        stmt.bindDouble(12, entity.getAvgVoltage());
        stmt.bindLong(13, entity.getCycleIndex());
        stmt.bindDouble(14, entity.getDropoutVoltage());
        stmt.bindDouble(15, entity.getHumidity());
        stmt.bindDouble(16, entity.getRatedChargingVoltage());
        stmt.bindDouble(17, entity.getRatedChargingCurrent());
        stmt.bindDouble(18, entity.getRatedDischargeCurrent());
        stmt.bindDouble(19, entity.getRatedDischargePower());
        stmt.bindLong(20, entity.getEquilibriumStatus());
        stmt.bindLong(21, entity.getChargeSwitch());
        stmt.bindLong(22, entity.getDischargeSwitch());
        stmt.bindLong(23, entity.getProtectStatus());
 
        String temperatures = entity.getTemperatures();
        // The two Long fields and the three String fields are the only ones bound conditionally;
        // every int and float is always bound.
        if (temperatures != null) {
            stmt.bindString(24, temperatures);
        }
 
        String voltageSeries = entity.getVoltageSeries();
        if (voltageSeries != null) {
            // Parameter 25 is the last, one for each of the 25 columns created by createTable.
            stmt.bindString(25, voltageSeries);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, written against the Android
     * SQLiteStatement; edit both together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BMSRealTimeDataBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTimeStamp());
 
        Long timeDateDec = entity.getTimeDateDec();
        if (timeDateDec != null) {
            stmt.bindLong(3, timeDateDec);
        }
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(4, bleMacAddress);
        }
        stmt.bindLong(5, entity.getSoc());
        stmt.bindDouble(6, entity.getSurplusCapacity());
        stmt.bindDouble(7, entity.getTotalVoltage());
        stmt.bindDouble(8, entity.getElectricity());
        stmt.bindDouble(9, entity.getPower());
        stmt.bindDouble(10, entity.getCeilingVoltage());
        stmt.bindDouble(11, entity.getMinimumVoltage());
        stmt.bindDouble(12, entity.getAvgVoltage());
        stmt.bindLong(13, entity.getCycleIndex());
        stmt.bindDouble(14, entity.getDropoutVoltage());
        stmt.bindDouble(15, entity.getHumidity());
        stmt.bindDouble(16, entity.getRatedChargingVoltage());
        stmt.bindDouble(17, entity.getRatedChargingCurrent());
        stmt.bindDouble(18, entity.getRatedDischargeCurrent());
        stmt.bindDouble(19, entity.getRatedDischargePower());
        stmt.bindLong(20, entity.getEquilibriumStatus());
        stmt.bindLong(21, entity.getChargeSwitch());
        stmt.bindLong(22, entity.getDischargeSwitch());
        stmt.bindLong(23, entity.getProtectStatus());
 
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(24, temperatures);
        }
 
        String voltageSeries = entity.getVoltageSeries();
        if (voltageSeries != null) {
            stmt.bindString(25, voltageSeries);
        }
    }

    /**
     * Reads only the key column, the first one in this entity's slice of the row; offset shifts
     * every read when that slice does not start at column 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull is checked first because getLong has no way to report a NULL column as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BMSRealTimeDataBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-arguments constructor, whose parameter order must
        // equal the column order. Nullable columns go through isNull, while NOT NULL columns are
        // read directly.
        BMSRealTimeDataBean entity = new BMSRealTimeDataBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // timeStamp
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // timeDateDec
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bleMacAddress
            cursor.getInt(offset + 4), // soc
            cursor.getFloat(offset + 5), // surplusCapacity
            cursor.getFloat(offset + 6), // totalVoltage
            cursor.getFloat(offset + 7), // electricity
            cursor.getFloat(offset + 8), // power
            cursor.getFloat(offset + 9), // ceilingVoltage
            cursor.getFloat(offset + 10), // minimumVoltage
            cursor.getFloat(offset + 11), // avgVoltage
            cursor.getInt(offset + 12), // cycleIndex
            cursor.getFloat(offset + 13), // dropoutVoltage
            cursor.getFloat(offset + 14), // humidity
            cursor.getFloat(offset + 15), // RatedChargingVoltage
            cursor.getFloat(offset + 16), // RatedChargingCurrent
            cursor.getFloat(offset + 17), // RatedDischargeCurrent
            cursor.getFloat(offset + 18), // RatedDischargePower
            cursor.getInt(offset + 19), // equilibriumStatus
            cursor.getInt(offset + 20), // chargeSwitch
            cursor.getInt(offset + 21), // dischargeSwitch
            cursor.getInt(offset + 22), // protectStatus
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // temperatures
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24) // voltageSeries
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BMSRealTimeDataBean entity, int offset) {
        // Refreshes an existing entity in place, using the same column-to-field mapping as the
        // constructor version and overwriting every field, including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimeStamp(cursor.getLong(offset + 1));
        entity.setTimeDateDec(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setBleMacAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSoc(cursor.getInt(offset + 4));
        // getFloat narrows the stored REAL back to float, which undoes the widening done in
        // bindValues.
        entity.setSurplusCapacity(cursor.getFloat(offset + 5));
        entity.setTotalVoltage(cursor.getFloat(offset + 6));
        entity.setElectricity(cursor.getFloat(offset + 7));
        entity.setPower(cursor.getFloat(offset + 8));
        entity.setCeilingVoltage(cursor.getFloat(offset + 9));
        entity.setMinimumVoltage(cursor.getFloat(offset + 10));
        entity.setAvgVoltage(cursor.getFloat(offset + 11));
        entity.setCycleIndex(cursor.getInt(offset + 12));
        entity.setDropoutVoltage(cursor.getFloat(offset + 13));
        entity.setHumidity(cursor.getFloat(offset + 14));
        entity.setRatedChargingVoltage(cursor.getFloat(offset + 15));
        entity.setRatedChargingCurrent(cursor.getFloat(offset + 16));
        entity.setRatedDischargeCurrent(cursor.getFloat(offset + 17));
        entity.setRatedDischargePower(cursor.getFloat(offset + 18));
        entity.setEquilibriumStatus(cursor.getInt(offset + 19));
        entity.setChargeSwitch(cursor.getInt(offset + 20));
        entity.setDischargeSwitch(cursor.getInt(offset + 21));
        entity.setProtectStatus(cursor.getInt(offset + 22));
        entity.setTemperatures(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setVoltageSeries(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(BMSRealTimeDataBean entity, long rowId) {
        // For an INTEGER PRIMARY KEY the SQLite row id equals _id, so after this getKey and hasKey
        // report the new row's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BMSRealTimeDataBean entity) {
        // A null entity yields a null key, the same result as an entity that has not been inserted
        // yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BMSRealTimeDataBean entity) {
        // True only once an id is present, whether the caller set it or updateKeyAfterInsert did.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class it may write into entities, for example the key set
        // after an insert.
        return true;
    }
    
}
