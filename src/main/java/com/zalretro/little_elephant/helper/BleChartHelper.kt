/*
 * Polls a battery management system over Bluetooth and stores each completed reading in a local
 * database. One shared instance owns a base-info command and a cell-voltage command, and both
 * report to the same response callback. A base-info reply fills the pack-level fields of one
 * reusable bean. A voltage reply fills the cell fields and then inserts a clone. A row is
 * therefore written only when a voltage reply succeeds, and it carries the last base-info that
 * arrived.
 */
package com.zalretro.little_elephant.helper

import com.zalretro.little_elephant.db.BMSRealTimeController
import com.zalretro.little_elephant.db.BMSRealTimeDataBean
import com.zalretro.little_elephant.entity.BMSBaseInfoCMDEntity
import com.zalretro.little_elephant.entity.BMSBatteryVoltageCMDEntity
import com.zalretro.little_elephant.entity.BMSCommandEntity
import com.zalretro.little_elephant.entity.ICMDResponse
import com.zalretro.little_elephant.entity.KeyValEntity
import com.zalretro.little_elephant.entity.VoltageDataStruct
import com.zalretro.little_elephant.util.BaseUtils
import com.zalretro.little_elephant.util.BluetoothUtil

class BleChartHelper private constructor() {
    /**
     * Reassigned by the callback to the entity that reported success, so sendCmd sends that object
     * on later calls.
     */
    private var baseInfoCMDEntity = BMSBaseInfoCMDEntity()
    private val batteryVoltageCMDEntity = BMSBatteryVoltageCMDEntity();

    companion object {
        val instance: BleChartHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { BleChartHelper() }
    }

    /**
     * Reused across readings; each insert takes a clone, so the next reply writes into this bean
     * and not into the stored copy.
     */
    private val realTimeDataBean = BMSRealTimeDataBean()

    init {
        val cmdResponse = object : ICMDResponse {
            override fun success(cmdEntity: BMSCommandEntity, status: Int) {
                // Only status 0 is handled; any other status, and every fail call, leaves the bean
                // unchanged.
                if (status == 0) {
                    if (cmdEntity is BMSBaseInfoCMDEntity) {
                        baseInfoCMDEntity = cmdEntity
                        realTimeDataBean.bleMacAddress = BluetoothUtil.getInstance().bleDevice.mac
                        realTimeDataBean.surplusCapacity = baseInfoCMDEntity.remaindPower
                        realTimeDataBean.totalVoltage = baseInfoCMDEntity.totalVoltage

                        realTimeDataBean.electricity = baseInfoCMDEntity.current
                        realTimeDataBean.cycleIndex = baseInfoCMDEntity.cycleTimes
                        // Average cell voltage, e.g. a total of 52.0 over 16 cells in series gives
                        // 3.25.
                        realTimeDataBean.avgVoltage = baseInfoCMDEntity.totalVoltage / baseInfoCMDEntity.serial
                        // Power is total voltage times current, e.g. 52.0 × 2.0 = 104.0.
                        realTimeDataBean.power =
                            baseInfoCMDEntity.totalVoltage * baseInfoCMDEntity.current
                        realTimeDataBean.soc = baseInfoCMDEntity.RSOC
                        realTimeDataBean.chargeSwitch = if (baseInfoCMDEntity.chargeSwithOnOff) 1 else 0
                        realTimeDataBean.dischargeSwitch = if (baseInfoCMDEntity.outputSwitchOnOff) 1 else 0
                        realTimeDataBean.temperatures =
                            getTempStr(baseInfoCMDEntity.tempList)
                    } else if (cmdEntity is BMSBatteryVoltageCMDEntity) {
                        realTimeDataBean.ceilingVoltage = cmdEntity.maxVoltage
                        realTimeDataBean.minimumVoltage = cmdEntity.minVoltage
                        realTimeDataBean.voltageSeries =
                            getVoltagesStr(cmdEntity.voltageList)
                        // Cleared before cloning so the inserted copy carries no id from an
                        // earlier insert.
                        realTimeDataBean.id = null
                        BMSRealTimeController.getInstance(BaseUtils.getContext()).insert(realTimeDataBean.clone())
                    }
                }
            }

            override fun fail(cmdEntity: BMSCommandEntity, status: Int) {

            }
        }
        baseInfoCMDEntity.setCmdResponse(cmdResponse)
        batteryVoltageCMDEntity.setCmdResponse(cmdResponse)
    }

    /**
     * Base info is sent before voltages because the row is written from the voltage reply.
     */
    fun sendCmd() {
        BluetoothUtil.getInstance().send(baseInfoCMDEntity)
        BluetoothUtil.getInstance().send(batteryVoltageCMDEntity)
    }

    // Returns an empty string as soon as any temperature reaches 100
    private fun getTempStr(temps: ArrayList<KeyValEntity>): String {
        // Joins values with commas, e.g. 25.0 and 26.5 give "25.0,26.5"; the cast in the check
        // throws if a value is not a Float.
        val stringBuilder = StringBuilder()
        temps.forEachIndexed { index, keyValEntity ->
            stringBuilder.append(keyValEntity.`val`.toString())
            if (index < temps.size - 1) {
                stringBuilder.append(",")
            }
            if ((keyValEntity.`val` as Float) >= 100f) {
                return ""
            }
        }
        return stringBuilder.toString()
    }

    /**
     * Joins cell voltages with commas and no trailing comma, e.g. 3.31 and 3.30 give "3.31,3.30";
     * an empty list gives an empty string.
     */
    fun getVoltagesStr(voltages: ArrayList<VoltageDataStruct>): String {
        val stringBuilder = StringBuilder()
        voltages.forEachIndexed { index, keyValEntity ->
            stringBuilder.append(keyValEntity.voltage.toString())
            if (index < voltages.size - 1) {
                stringBuilder.append(",")
            }
        }
        return stringBuilder.toString()
    }

}
