package com.zalretro.little_elephant.entity;

/**
 * Addresses of BMS parameters. The note after each name gives the data size and scale: 0.01 means
 * the raw integer counts hundredths, so 5400 at PackOverVoltage reads as 54.00, and at 0.001 a raw
 * 3650 reads as 3.650. Several names share one address and so always hit the same slot:
 * PackOVDelay and PackUVDelay (0x3C), CellOVDelay and CellUVDelay (0x3D), HardChgOverCurrent and
 * HardDsgOverCurrent (0x38), SCReleaseTime and HardTime (0x39), ChgOTDelay and ChgUTDelay (0x3A),
 * DsgOTDelay and DsgUTDelay (0x3B), ChgOCDelay and ChgOCRDelay (0x3E), DsgOCDelay and DsgOCRDelay
 * (0x3F). The VoltageCap addresses are not in percent order (10% is 0x46, 20% is 0x35, 100% is
 * 0x47), so they cannot be computed from the percentage. ManufacturerName, DeviceName and BarCode
 * are written in decimal: 160, 161 and 162 are 0xA0, 0xA1 and 0xA2. Every value fits in char,
 * which is unsigned, so none turns negative when widened to int.
 */
public class CommandDefineEntity {
    /**
     * 工厂参数 int
     */
    public static final char Factory = 0;
    /**
     * 关闭工厂参数 int
     */
    public static final char CloseFactory = 1;
    /**
     * 总体过压点 int 0.01
     */
    public static final char PackOverVoltage = 0x20;
    /**
     * 总体过压释放点 int 0.01
     */
    public static final char PackOVRelease = 0x21;
    /**
     * 总体过压延时 byte 毫秒数 0.01
     */
    public static final char PackOVDelay = 0x3C;
    /**
     * 总体欠压点 int 0.01
     */
    public static final char PackUnderVoltage = 0x22;
    /**
     * 总体欠压释放点 int 0.01
     */
    public static final char PackUVRelease = 0x23;
    /**
     * 总体欠压延时 byte 毫秒数 0.01
     */
    public static final char PackUVDelay = 0x3C;
    /**
     * 单体过压点 int 0.001
     */
    public static final char CellOverVoltage = 0x24;
    /**
     * 单体过压释放点 int 0.001
     */
    public static final char CellOVRelease = 0x25;
    /**
     * 单体过压延时 byte 毫秒数 0.01
     */
    public static final char CellOVDelay = 0x3D;
    /**
     * 单体欠压点 int 0.001
     */
    public static final char CellUnderVoltage = 0x26;
    /**
     * 单体欠压释放点 int 0.001
     */
    public static final char CellUVRelease = 0x27;
    /**
     * 单体欠压延时 byte 毫秒数 0.01
     */
    public static final char CellUVDelay = 0x3D;
    /**
     * 充电过流1点 int 0.01
     */
    public static final char OverChargeCurrent = 0x28;
    /**
     * 放电过流1点 int 0.01
     */
    public static final char OverDisCurrent = 0x29;
    /**
     * 过流1释放时间 int 毫秒数
     */
    public static final char SCReleaseTime = 0x39;
    /**
     * 硬件过压点 int 0.001
     */
    public static final char HardCellOverVoltage = 0x36;
    /**
     * 硬件欠压点 int 0.001
     */
    public static final char HardCellUnderVoltage = 0x37;
    /**
     * 硬件充电过流点 int 0.01
     */
    public static final char HardChgOverCurrent = 0x38;
    /**
     * 硬件放电过流点 int 0.01
     */
    public static final char HardDsgOverCurrent = 0x38;
    /**
     * 硬件过流1释放时间 int 0.01
     */
    public static final char HardTime = 0x39;
    /**
     * 最高10%容量电压 int 0.001
     */
    public static final char VoltageCap10 = 0x46;
    /**
     * 最高20%容量电压 int 0.001
     */
    public static final char VoltageCap20 = 0x35;
    /**
     * 最高30%容量电压 int 0.001
     */
    public static final char VoltageCap30 = 0x45;
    /**
     * 最高40%容量电压 int 0.001
     */
    public static final char VoltageCap40 = 0x34;
    /**
     * 最高50%容量电压 int 0.001
     */
    public static final char VoltageCap50 = 0x44;
    /**
     * 最高60%容量电压 int 0.001
     */
    public static final char VoltageCap60 = 0x33;
    /**
     * 最高70%容量电压 int 0.001
     */
    public static final char VoltageCap70 = 0x43;
    /**
     * 最高80%容量电压 int 0.001
     */
    public static final char VoltageCap80 = 0x32;
    /**
     * 最高90%容量电压 int 0.001
     */
    public static final char VoltageCap90 = 0x42;
    /**
     * 最高100%容量电压 int 0.001
     */
    public static final char VoltageCap100 = 0x47;
    /**
     * 均衡启动电压 int 0.001
     */
    public static final char BalanceStartVoltage = 0x2A;
    /**
     * 均衡启动压差 int 0.001
     */
    public static final char BalanceWindow = 0x2B;
    /**
     * 传感器电阻 byte 0.1mR
     */
    public static final char SenseResistor = 0x2C;
    /**
     * NTC参数 byte2个byte
     */
    public static final char NtcConfig = 0x2E;
    /**
     * buzzer/led/充电预留 int
     */
    public static final char FunctionConfig = 0x2D;
    /**
     * 充放电MOS关闭时间  byte 0.1 分
     */
    public static final char fet_ctrl_time_set = 0x30;
    /**
     * 独立显示关闭时间 byte 0.1 分
     */
    public static final char led_disp_time_set = 0x31;
    /**
     * 充电过温点 byte
     */
    public static final char ChgOverTemp = 0x18;
    /**
     * 充电过温释放点 byte
     */
    public static final char ChgOTRelease = 0x19;
    /**
     * 充电过温延时 byte 秒数
     */
    public static final char ChgOTDelay = 0x3A;
    /**
     * 充电低温点 byte
     */
    public static final char ChgLowTemp = 0x1A;
    /**
     * 充电低温释放点 byte
     */
    public static final char ChgUTRelease = 0x1B;
    /**
     * 充电低温延时 byte 秒数
     */
    public static final char ChgUTDelay = 0x3A;
    /**
     * 放电过温点 byte
     */
    public static final char DisOverTemp = 0x1C;
    /**
     * 放电过温释放点 byte
     */
    public static final char DsgOTRelease = 0x1D;
    /**
     * 放电过温延时 byte 秒数
     */
    public static final char DsgOTDelay = 0x3B;
    /**
     * 放电低温点 byte
     */
    public static final char DisLowTemp = 0x1E;
    /**
     * 放电低温释放点 byte
     */
    public static final char DsgUTRelease = 0x1F;
    /**
     * 放电低温延时 byte 秒数
     */
    public static final char DsgUTDelay = 0x3B;
    /**
     * 充电过流2点 int 0.01
     */
    public static final char ChgOCDelay = 0x3E;
    /**
     * 充电过流2延时 int 时间
     */
    public static final char ChgOCRDelay = 0x3E;
    /**
     * 放电电流2点 int 0.01
     */
    public static final char DsgOCDelay = 0x3F;
    /**
     * 放电电流2延时 int 时间
     */
    public static final char DsgOCRDelay = 0x3F;
    /**
     * 设计容量 int mAh
     */
    public static final char FCCCapacity = 0x10;
    /**
     * 循环容量 int mAh
     */
    public static final char CycleCapacity = 0x11;
    /**
     * 充电截止电压 int 0.001
     */
    public static final char FullChargeVol = 0x12;
    /**
     * 充电终止电压 int 0.001
     */
    public static final char ChargeEndVol = 0x13;
    /**
     * 设计放电倍率 byte 0.1
     */
    public static final char DischargingRate = 0x14;
    /**
     * 生产日期 int 定义见BMS储存
     */
    public static final char ManufactureDate = 0x15;
    /**
     * 序列号 String
     */
    public static final char SerialNumber = 0x16;
    /**
     * 循环次数 int
     */
    public static final char CycleCount = 0x17;
    /**
     * 充电时间 int 分钟
     */
    public static final char ChargeTime = 0x40;
    /**
     * 条码信息 16Byte
     */
    public static final char BarCode = 162;
    /**
     * 设备名称 原始数据保护板厂家 30个Byte
     */
    public static final char DeviceName = 161;
    /**
     * 保护板厂家 原始数据BMS厂家名称 30个Byte
     */
    public static final char ManufacturerName = 160;
    /**
     * 单板个数设置 int 个数
     */
    public static final char PackNum = 0x2F;
    /**
     * 静态电压校准 int0.001
     */
    public static final char VoltageAdjust = 0xB0;
    /**
     * 静态电流校准 2048 对应 0电流 int
     */
    public static final char CurrentStaticAdjust = 0xAD;
    /**
     * 充电电流校准 int
     */
    public static final char CurrentChargeAdjust = 0xAE;
    /**
     * 放电电流校准 int
     */
    public static final char CurrentDischargeAdjust = 0xAF;
    /**
     * 温度1校准电阻 int Rt1:单位 mr；更正1:分辨率 0.01℃/bit；Temp1:分辨率 0.01℃/bit
     */
    public static final char TempAdjust = 0xD0;
    /**
     * Same value 0xD0 as TempAdjust, differing only in letter case; code using either name gets
     * the same address.
     */
    public static final char tempAdjust = 0xD0;
}
