/*
 * Holds one battery sample as plain fields: a no-argument constructor for writers that fill it
 * with setters, an all-fields constructor in column order, a getter and setter per field, and a
 * shallow clone. Only id and timeDateDec are boxed, so only they can be null in a fresh bean;
 * every other number starts at zero and both strings at null.
 */
package com.zalretro.little_elephant.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One stored live-data sample of the battery (table BMSREAL_TIME_DATA_BEAN, see
 * BMSRealTimeDataBeanDao, whose property order the full constructor follows). Writers fill a bean
 * with setters and insert a clone of it; BMSRealTimeController stamps timeStamp and timeDateDec
 * when a row is stored without them.
 */
@Entity
public class BMSRealTimeDataBean implements Cloneable {
    /** Row key ("_id"); null until inserted. */
    @Id(autoincrement = true)
    private Long id;
    /**
     * When the row was stored, in seconds since the epoch (HistoryFragment multiplies by 1000 for
     * its labels).
     */
    private long timeStamp;
    /**
     * The same moment as the digits of RxTimeTool.formatDate_HHMM, which HistoryFragment's time
     * window is compared with.
     */
    private Long timeDateDec;
    /** MAC of the device the sample came from. */
    private String bleMacAddress;
    /**
     * From here to protectStatus are the readings the writers set before storing a clone; any
     * reading a writer leaves unset is stored as zero, not as missing.
     */
    private int soc;
    private float surplusCapacity;
    private float totalVoltage;
    private float electricity;
    private float power;
    private float ceilingVoltage;
    private float minimumVoltage;
    private float avgVoltage;
    private int cycleIndex;
    private float dropoutVoltage;
    private float humidity;
    /**
     * These four fields start with a capital letter, yet their accessors follow the usual
     * getRatedChargingVoltage form, so callers never see the odd spelling.
     */
    private float RatedChargingVoltage;
    private float RatedChargingCurrent;
    private float RatedDischargeCurrent;
    private float RatedDischargePower;
    private int equilibriumStatus;
    private int chargeSwitch;
    private int dischargeSwitch;
    private int protectStatus;
    /** Comma-separated temperatures, first one MOS. */
    private String temperatures;
    /** Comma-separated cell voltages. */
    private String voltageSeries;

    /**
     * Leaves id null and timeStamp at 0, which is the state BMSRealTimeController.stampTime looks
     * for before filling in both time fields.
     */
    public BMSRealTimeDataBean() {
    }

    /**
     * Takes every field in declaration order. Many neighbours share the float type, so a swapped
     * pair still compiles; keep this order, the field order and the DAO's columns in step when
     * adding a value.
     */
    public BMSRealTimeDataBean(Long id,
            long timeStamp,
            Long timeDateDec,
            String bleMacAddress,
            int soc,
            float surplusCapacity,
            float totalVoltage,
            float electricity,
            float power,
            float ceilingVoltage,
            float minimumVoltage,
            float avgVoltage,
            int cycleIndex,
            float dropoutVoltage,
            float humidity,
            float RatedChargingVoltage,
            float RatedChargingCurrent,
            float RatedDischargeCurrent,
            float RatedDischargePower,
            int equilibriumStatus,
            int chargeSwitch,
            int dischargeSwitch,
            int protectStatus,
            String temperatures,
            String voltageSeries) {
        // A null id here means an insert adds a new row, while a non-null id lets insertOrReplace
        // overwrite the row with that key.
        this.id = id;
        this.timeStamp = timeStamp;
        this.timeDateDec = timeDateDec;
        this.bleMacAddress = bleMacAddress;
        this.soc = soc;
        this.surplusCapacity = surplusCapacity;
        this.totalVoltage = totalVoltage;
        this.electricity = electricity;
        this.power = power;
        this.ceilingVoltage = ceilingVoltage;
        this.minimumVoltage = minimumVoltage;
        this.avgVoltage = avgVoltage;
        this.cycleIndex = cycleIndex;
        this.dropoutVoltage = dropoutVoltage;
        this.humidity = humidity;
        this.RatedChargingVoltage = RatedChargingVoltage;
        this.RatedChargingCurrent = RatedChargingCurrent;
        this.RatedDischargeCurrent = RatedDischargeCurrent;
        this.RatedDischargePower = RatedDischargePower;
        this.equilibriumStatus = equilibriumStatus;
        this.chargeSwitch = chargeSwitch;
        this.dischargeSwitch = dischargeSwitch;
        this.protectStatus = protectStatus;
        this.temperatures = temperatures;
        this.voltageSeries = voltageSeries;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Zero means not yet stamped. For example, a bean carrying timeStamp 1700000000 is stored as
     * is, and its timeDateDec is left exactly as given.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Setting a nonzero value before storing makes stampTime skip both fields, so the caller must
     * then set timeDateDec as well.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * May be null when a caller set timeStamp without it; such a row never matches the between
     * filter in searchByWhereTime, because an SQL comparison with NULL is never true.
     */
    public Long getTimeDateDec() {
        return timeDateDec;
    }

    public void setTimeDateDec(Long timeDateDec) {
        this.timeDateDec = timeDateDec;
    }

    /**
     * searchByWhereTime matches this with plain equality, so the stored text must have the same
     * letter case and separators as the MAC the query is given.
     */
    public String getBleMacAddress() {
        return bleMacAddress;
    }

    public void setBleMacAddress(String bleMacAddress) {
        this.bleMacAddress = bleMacAddress;
    }

    public int getSoc() {
        return soc;
    }

    public void setSoc(int soc) {
        this.soc = soc;
    }

    public float getSurplusCapacity() {
        return surplusCapacity;
    }

    public void setSurplusCapacity(float surplusCapacity) {
        this.surplusCapacity = surplusCapacity;
    }

    public float getTotalVoltage() {
        return totalVoltage;
    }

    public void setTotalVoltage(float totalVoltage) {
        this.totalVoltage = totalVoltage;
    }

    public float getElectricity() {
        return electricity;
    }

    public void setElectricity(float electricity) {
        this.electricity = electricity;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public float getCeilingVoltage() {
        return ceilingVoltage;
    }

    public void setCeilingVoltage(float ceilingVoltage) {
        this.ceilingVoltage = ceilingVoltage;
    }

    public float getMinimumVoltage() {
        return minimumVoltage;
    }

    public void setMinimumVoltage(float minimumVoltage) {
        this.minimumVoltage = minimumVoltage;
    }

    public float getAvgVoltage() {
        return avgVoltage;
    }

    public void setAvgVoltage(float avgVoltage) {
        this.avgVoltage = avgVoltage;
    }

    public int getCycleIndex() {
        return cycleIndex;
    }

    public void setCycleIndex(int cycleIndex) {
        this.cycleIndex = cycleIndex;
    }

    public float getDropoutVoltage() {
        return dropoutVoltage;
    }

    public void setDropoutVoltage(float dropoutVoltage) {
        this.dropoutVoltage = dropoutVoltage;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getRatedChargingVoltage() {
        return RatedChargingVoltage;
    }

    public void setRatedChargingVoltage(float RatedChargingVoltage) {
        this.RatedChargingVoltage = RatedChargingVoltage;
    }

    public float getRatedChargingCurrent() {
        return RatedChargingCurrent;
    }

    public void setRatedChargingCurrent(float RatedChargingCurrent) {
        this.RatedChargingCurrent = RatedChargingCurrent;
    }

    public float getRatedDischargeCurrent() {
        return RatedDischargeCurrent;
    }

    public void setRatedDischargeCurrent(float RatedDischargeCurrent) {
        this.RatedDischargeCurrent = RatedDischargeCurrent;
    }

    public float getRatedDischargePower() {
        return RatedDischargePower;
    }

    public void setRatedDischargePower(float RatedDischargePower) {
        this.RatedDischargePower = RatedDischargePower;
    }

    public int getEquilibriumStatus() {
        return equilibriumStatus;
    }

    public void setEquilibriumStatus(int equilibriumStatus) {
        this.equilibriumStatus = equilibriumStatus;
    }

    public int getChargeSwitch() {
        return chargeSwitch;
    }

    public void setChargeSwitch(int chargeSwitch) {
        this.chargeSwitch = chargeSwitch;
    }

    public int getDischargeSwitch() {
        return dischargeSwitch;
    }

    public void setDischargeSwitch(int dischargeSwitch) {
        this.dischargeSwitch = dischargeSwitch;
    }

    public int getProtectStatus() {
        return protectStatus;
    }

    public void setProtectStatus(int protectStatus) {
        this.protectStatus = protectStatus;
    }

    /**
     * Kept as one text column; this class does not fix how many entries it holds or check its
     * format.
     */
    public String getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(String temperatures) {
        this.temperatures = temperatures;
    }

    /**
     * Same form as temperatures. An empty or null value is stored as is, without any check here.
     */
    public String getVoltageSeries() {
        return voltageSeries;
    }

    public void setVoltageSeries(String voltageSeries) {
        this.voltageSeries = voltageSeries;
    }

    /**
     * A field-by-field copy (all fields are values or immutable strings), so the writer can keep
     * filling its own bean while the copy is stored.
     */
    @Override
    public BMSRealTimeDataBean clone() {
        // The copy also carries the id, so clone a bean whose id is still null when the copy is
        // meant for insert, which expects a new row.
        try {
            return (BMSRealTimeDataBean) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
