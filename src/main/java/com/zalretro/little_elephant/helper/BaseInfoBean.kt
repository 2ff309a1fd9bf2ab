package com.zalretro.little_elephant.helper

/**
 * 基本信息数据类
 * @property totalVoltage Double 总电压
 * @property electricity Double 电流
 * @property equilibriumStatus Int 均衡状态位
 * @property chargeSwitch Int 充电开关
 * @property dischargeSwitch Int 放电开关
 * @property protectStatus Int 保护情况位
 * @property voltageSeries List<VoltageSery> 各节电压
 * @property temperatures List<Temperature> 各探头温度
 * @property bluetoothName String 蓝牙名称
 * @property macAddr String
 * @property appVersion String APP版本号
 * @property cmdResp03 String 指令 03 返回
 * @property cmdResp04 String 指令 04 返回
 * @property cycleIndex Int 循环次数
 * @property surplusCapacity Double 剩余容量
 * @property normCap Double 标称容量
 * @property dropoutVoltage Double 脱离电压
 * @property ceilingVoltage Double 电压上限
 * @property minimumVoltage Double 电压下限
 * @property protectStatusIndex String 保护状态位
 * @property power Double 功率
 * @property soc Int 电量
 */
data class BaseInfoBean(
    val appVersion: String,
    val bluetoothName: String,
    val ceilingVoltage: Double,
    val chargeSwitch: Int,
    /**
     * 指令 03 返回
     */
    val cmdResp03: String,
    /**
     * 指令 04 返回
     */
    val cmdResp04: String,
    val cycleIndex: Int,
    val dischargeSwitch: Int,
    val dropoutVoltage: Double,
    val electricity: Double,
    val equilibriumStatus: Int,
    val macAddr: String,
    val minimumVoltage: Double,
    val normCap: Double,
    val power: Double,
    val protectStatus: Int,
    val protectStatusIndex: String,
    val soc: Int,
    val surplusCapacity: Double,
    val temperatures: List<Temperature>,
    val totalVoltage: Double,
    val voltageSeries: List<VoltageSery>,
)
