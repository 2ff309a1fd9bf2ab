/*
 * Decodes the basic-info response (command 0x03, mode 0xa5) into public fields for display.
 * formatParams reads fixed payload offsets: voltage, current, two capacities, cycles, a packed
 * date, 32 balance bits, 16 protection bits, version, RSOC, FET bits, cell count and NTC count.
 * After these come two-byte temperatures and optional extension bytes. Private helpers turn the
 * bit fields and temperatures into flags and lists. Each call overwrites the fields, rebuilds
 * tempList and protectionStateList, and also sets BleUtils.softwareVersion.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.HexConvert;
import com.zalretro.little_elephant.util.IdsLog;

import java.util.ArrayList;

/**
 * 获取基础参数信息
 */

public class BMSBaseInfoCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSBaseInfoCMDEntity.class.getName();
    private static final char cmd = 0x03;
    private static final int rwMode = 0xa5;
    private static final byte[] cmdContent = new byte[0];

    /**
     * Entry i is labelled by protection bit i, so only bits 0 to 12 are reported.
     */
    public static int[] protectionTypes = new int[]{
            R.string.cell_over_vol,
            R.string.cell_under_vol,
            R.string.pack_over_vol,
            R.string.pack_under_vol,
            R.string.charge_over_temp,
            R.string.charge_low_temp,
            R.string.output_over_temp,
            R.string.output_low_temp,
            R.string.charge_over_current,
            R.string.outpub_over_current,
            R.string.DSG_protection,
            R.string.IC_error,
            R.string.software_lock_mos
    };

    public float totalVoltage; // 总电压
    public float current;
    public float remaindPower;
    public float nominalPower;
    public float balanceCurrent;
    public ArrayList<KeyValEntity> protectionStateList = new ArrayList<>();  //保护状态列表，首次回复前为空
    /**
     * Holds the highest set protection bit index from the last decode, or -1 when no bit is set.
     */
    public int protectionStateIndex = -1;

    public ArrayList<KeyValEntity> tempList; // 温度列表
    public int RSOC; // 剩余电量SOC
    public byte fetState;
    public int serial;
    public int ntcNum;

    public int cycleTimes;
    public String productDate;
    private String[] params = new String[]{
            "totalVoltage", "totalCurrent", "remaindPower", "nominalPower", "cycleTimes",
            "productDate", "balanceState", "balanceState_h", "protectionState",
            "version", "RSOC", "FETState", "batterySerial", "NTCNum"
    };
    public int balanceState = 0;

    public byte[] protectionState = new byte[2];

    public String version;
    public boolean chargeSwithOnOff = false;
    public boolean outputSwitchOnOff = false;

    public boolean[] balanceStates;

    public int humidity;
    public int alter;
    public float learnCapacity;
    public int versionInt;
    public boolean isOldVersion = true;  //是否老版本。 true是，false否
    private StringBuffer sb = new StringBuffer();

    private String tempTitle = "temp";

    public BMSBaseInfoCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public void setTempText(String item) {
        this.tempTitle = item;
    }

    @Override
    public boolean formatParams(byte[] responseDatas) {
        byte[] content = getContent(responseDatas);
        tempList = new ArrayList<>();

        // Bytes 0 and 1 are read as an unsigned 16-bit value in hundredths. Example: 0x14 0xB4
        // gives 5300, which is 53.00.
        totalVoltage = Integer.parseInt(HexConvert.byte2HexStr(content[0]) + HexConvert.byte2HexStr(content[1]),
                16) / 100f;

        // The high byte sign-extends, so current is signed. Example: 0xFF 0x38 gives -256 + 56 =
        // -200, which is -2.00.
        current = ((content[2] << 8) + (content[3] & 0xff)) / 100f;

        // 容量为负时按无符号 16 位处理
        float rem = ((content[4] << 8) + (content[5] & 0xff)) / 100f;
        // 剩余容量
        remaindPower = rem;
        // 标称容量
        float nom = ((content[6] << 8) + (content[7] & 0xff)) / 100f;
        nominalPower = nom;
        // Adding 655.36 (65536 / 100) turns a sign-extended negative value back into its unsigned
        // value. Example: 0xC3 0x50 gives -155.36, which becomes 500.00.
        if (nominalPower < 0) nominalPower = 655.36f + nom;
        if (remaindPower < 0) remaindPower = 655.36f + rem;
        // 循环次数
        cycleTimes = (content[8] << 8) + (content[9] & 0xff);

        int dateInt = (content[10] << 8) + (content[11] & 0xff);

        // Bits 15 to 9 hold the year after 2000, bits 8 to 5 the month and bits 4 to 0 the day.
        // Example: 0x2A6F gives "2021-3-15", with no zero padding.
        formatProductDate(dateInt);

        byte[] bi = new byte[]{content[12],
                content[13], content[14], content[15]};

        long b0 = (content[12] & 0xff);
        long b1 = (content[13] & 0xff);
        long b2 = (content[14] & 0xff);
        long b3 = (content[15] & 0xff);
        // OR-ing the four bytes only shows whether any balance bit is set; the bit positions are
        // lost, and per-cell states come from formatBalanceStates.
        balanceState = (int) (b0 | b1 | b2 | b3);

        protectionState[0] = content[16];
        protectionState[1] = content[17];
        formatProtectionState(protectionState);

        // Example: version byte 0x23 becomes "2.3", and versionInt becomes 35.
        formatVersion(content[18]);

        // 剩余电量
        RSOC = content[19] & 0xff;
        fetState = content[20];
        // 电池串数
        serial = content[21] & 0xff;
        ntcNum = content[22] & 0xff;

        ArrayList<Byte> temps = new ArrayList<>(); // 温度列表
        // Temperatures start at offset 23, two bytes per NTC. A pair that does not fit wholly
        // inside the payload is skipped, so tempList can hold fewer than ntcNum entries.
        for (int i = 0; i < ntcNum; ++i) {
            if (content.length - 1 >= 23 + i * 2 + 1) {
                temps.add(content[23 + i * 2]);
                temps.add(content[23 + i * 2 + 1]);
            }
        }

        formatFetState(fetState);


        // This array must exist before formatBalanceStates runs, because its length sets how many
        // cell bits are decoded.
        balanceStates = new boolean[serial];// 定义为电池串数

        formatBalanceStates(bi);

        if (temps.size() > 1) {
            // Values are in tenths of a kelvin, offset by 2731. Example: 0x0B 0xA5 gives 2981,
            // which is 25.0. When the exception is thrown, the fields assigned above keep their
            // new values.
            float firstTemp = (float) ((temps.get(0) & 0xff) * 256 + (temps.get(1) & 0xff) - 2731) / 10;
            if (firstTemp >= 200)
                throw new IllegalArgumentException("数据不对,不显示ui");
        }

        formatTemp(ntcNum, temps);

        // 温度数据之后还有扩展数据：湿度、告警、学习容量、均衡电流
        if (content.length > 22 + ntcNum * 2 + 5) {
            isOldVersion = false;
            int index = 22 + ntcNum * 2;
            humidity = content[index + 1] & 0xff;
            alter = (content[index + 2] << 8) + (content[index + 3] & 0xff);

            learnCapacity = ((content[index + 4] << 8) + (content[index + 5] & 0xff)) / 100f;

            // A humidity byte of 0x88 makes current and remaining capacity get decoded again, this
            // time in tenths.
            if (humidity == 0x88) {  // 修改精度为小数点后一位
                current = ((content[2] << 8) + (content[3] & 0xff)) / 10f;
                remaindPower = ((content[4] << 8) + (content[5] & 0xff)) / 10f;
            }
            if (content.length > index + 7) {
                balanceCurrent = ((content[index + 6] << 8) + (content[index + 7] & 0xff)) / 100f;
            }
        } else {
            isOldVersion = true;
        }


        return true;
    }

    private void formatProductDate(int dateInt) {
        int year = (dateInt >> 9) + 2000;
        int month = dateInt >> 5 & 0x000f;
        int day = (dateInt & 0x001f);
        productDate = year + "-" + month + "-" + day;
    }

    private void formatVersion(byte versionByte) {
        sb.setLength(0);
        version = HexConvert.byte2HexStr(new byte[]{versionByte}, 1);
        int befMainVersion = versionByte & 0xff;
        try {
            versionInt = befMainVersion;
            BleUtils.softwareVersion = befMainVersion;
        } catch (Exception e) {
            IdsLog.e("dev", "获取版本versionInt: " + e.toString());
        }

        if (version.length() > 1) {
            // 用 . 分隔
            sb.append(version).insert(1, ".");
            version = sb.toString();
        }
    }

    /**
     * Bit 0 drives the charge switch flag and bit 1 the output switch flag.
     */
    private void formatFetState(byte fetState) {
        if ((fetState & 0x01) == 0x01) {
            chargeSwithOnOff = true;
        } else {
            chargeSwithOnOff = false;
        }
        if ((fetState & 0x02) == 0x02) {
            outputSwitchOnOff = true;
        } else {
            outputSwitchOnOff = false;
        }
    }

    private void formatProtectionState(byte[] states) {
        if (protectionStateList == null)
            protectionStateList = new ArrayList<>();
        protectionStateList.clear();
        protectionStateIndex = -1;

        for (int i = 0; i < protectionTypes.length; i++) {
            // 低 8 位取 states[1]，高位取 states[0]
            boolean isOpen = false;
            if (i < 8) {
                // Bits 0 to 7 come from states[1] and bits 8 to 12 from states[0]. Example: states
                // {0x00, 0x05} set entries 0 and 2, so protectionStateIndex ends at 2.
                isOpen = ((states[1] & 0xff) >> i & 0x01) == 0x01;

            } else {
                isOpen = ((states[0] & 0xff) >> (i - 8) & 0x01) == 0x01;
            }

            if (isOpen)
                protectionStateIndex = i;

            KeyValEntity entity = new KeyValEntity(protectionTypes[i], isOpen);
            protectionStateList.add(entity);
        }

    }


    private void formatBalanceStates(byte[] bss) {
        for (int i = 0; i < balanceStates.length; i++) {

            byte state = 0;
            if (i < 8) {
                state = bss[1];

            } else if (i >= 8 && i < 16) {
                state = bss[0];

            } else if (i >= 16 && i < 24) {
                state = bss[3];
            } else {
                state = bss[2];
            }
            // 0-7位取bss[1]，8-15位取bss[0]，16-23取bss[3]，24-31取bss[2]

            boolean balance = ((state >>> i % 8) & 0x01) == 1;
            balanceStates[i] = balance;
        }

    }

    private void formatTemp(int ntcNum, ArrayList<Byte> temps) {
        for (int i = 0; i < temps.size(); i += 2) {
            float temp = (float) ((temps.get(i) & 0xff) * 256 + (temps.get(i + 1) & 0xff) - 2731) / 10;
            // The key is the 1-based position of the entry in tempList.
            KeyValEntity entity = new KeyValEntity(tempList.size() + 1, temp);
            tempList.add(entity);
        }
    }

}
