/*
 * Converts BMS parameter values between raw device form and the values the app shows or edits.
 * UnitSwitch implementations scale a raw integer to a float and back, while FormatCMDParam
 * implementations decode received bytes into Integer or String values and build outgoing byte
 * arrays, mostly through CommonUtil.charToByteArray. TwoCmdValueFormat shares state with a second
 * BMSBatchExecCMDEntity: decoding writes into it and encoding reads from it. Each static getter
 * returns a new instance on every call.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.CommonUtil;

import java.io.UnsupportedEncodingException;

public class ParamFormat {

    public static TwoByte2Int getTwoByte2Int() {
        return new TwoByte2Int();
    }

    public static Mill2NormalUnitSwitch getMill2NormalUnitSwitch() {
        return new Mill2NormalUnitSwitch();
    }

    public static TenMill2NormalUnitSwitch getTenMill2NormalUnitSwitch() {
        return new TenMill2NormalUnitSwitch();
    }

    public static Temp2NormalUnitSwitch getTemp2NormalUnitSwitch() {
        return new Temp2NormalUnitSwitch();
    }

    public interface FormatCMDParam<T> {

        /**
         * 数据格式化
         */
        T format(byte[] data);

        /**
         * 把数据转为字节数组
         */
        byte[] format2ByteArray(T data);
    }

    /**
     * Every implementation here ignores precision; normal2Mill casts to int, so fractions are
     * truncated toward zero.
     */
    public interface UnitSwitch {

        float mill2Normal(int num, int precision);

        int normal2Mill(float millNum);
    }

    public static class Mill2NormalUnitSwitch implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return num;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum);
        }
    }

    /**
     * Tenths: raw 125 reads as 12.5, and 12.5 writes back as 125.
     */
    public static class SensorResistorUnitSwitch implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return num / 10.0f;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum * 10);
        }
    }

    public static class TenUnitSwitch implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return num / 10.0f;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum * 10);
        }
    }

    /**
     * Raw 5 reads as 50.0, but normal2Mill only truncates, so 50.0 writes back as 50.
     */
    public static class TenMill2NormalUnitSwitch implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return num * 10.0f;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum);
        }
    }

    public static class TenMill2NormalUnitSwitch3 implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return num;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum);
        }
    }

    public static class TenMill2NormalUnitSwitch4 implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return num * 10.0f;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum);
        }
    }

    /**
     * Reads drop the sign and divide by 100, so raw -1250 and 1250 both read as 12.5; writes
     * negate, so 12.5 becomes -1250.
     */
    public static class TenMill2NormalUnitSwitch2 implements UnitSwitch {

        @Override
        public float mill2Normal(int num, int precision) {
            return Math.abs(num) / 100.0f;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (-millNum * 100);
        }
    }

    public static class Temp2NormalUnitSwitch implements UnitSwitch {

        /**
         * Raw 2981 reads as (2981 - 2731) / 10 = 25.0, and 25.0 writes back as 2981; raw values
         * below 2731 read as negative.
         */
        private static final int ZERO = 2731;

        /**
         * @param num 毫转开的温度值
         */
        @Override
        public float mill2Normal(int num, int precision) {
            //毫转开
            float normal = (num - ZERO) / 10.0f;
            return normal;
        }

        @Override
        public int normal2Mill(float millNum) {
            return (int) (millNum * 10 + ZERO);
        }
    }

    /**
     * Reads the first two bytes as a big-endian signed 16-bit value, so {0xFF, 0x10} gives -256 +
     * 16 = -240, because data[0] is sign-extended before the shift. Fewer than two bytes yields
     * -99999999.
     */
    public static class TwoByte2SignedInt implements ParamFormat.FormatCMDParam {

        @Override
        public Integer format(byte[] data) {
            if (data.length < 2) {
                return -99999999;
            }
            return (data[0] << 8) + (data[1] & 0x000000FF);
        }

        @Override
        public byte[] format2ByteArray(Object data) {
            int posInt = Integer.parseInt(data.toString());
            return CommonUtil.charToByteArray(posInt);
        }
    }

    /**
     * Packs a date into 16 bits: the year minus 2000 in bits 9 and up, the month in bits 5–8 and
     * the day in bits 0–4. Month and day are printed without zero padding.
     */
    public static class FormatDate implements ParamFormat.FormatCMDParam {

        @Override
        public String format(byte[] data) {
            int num = (data[0] << 8) + (data[1] & 0x000000FF);
            int year = num >> 9;
            int month = (num >> 5) & 0xf;
            int day = num & 0x1F;
            return (year + 2000) + "-" + month + "-" + day;
        }

        @Override
        public byte[] format2ByteArray(Object data) {
            // Expects year-month-day separated by hyphens. A non-numeric part returns an empty
            // array, and fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] s = ((String) data).trim().split("-");
            try {
                int figure = (((Integer.parseInt(s[0]) - 2000) << 9) | Integer.parseInt(s[1]) << 5);
                figure = figure | Integer.parseInt(s[2]);
                return CommonUtil.charToByteArray(figure);
            } catch (NumberFormatException e) {
                return new byte[0];
            }
        }
    }

    public static class TwoByte2Int implements ParamFormat.FormatCMDParam {

        @Override
        public Integer format(byte[] data) {
            if (data.length < 2) {
                return -99999999;
            }
            // Negative results get 65536 added, giving a range of 0 to 65535, so {0xFF, 0x10}
            // gives 65296 (0xFF10).
            int result = (data[0] << 8) + (data[1] & 0x000000FF);
            if (result < 0) {
                result += 65536;
            }
            return result;
        }

        @Override
        public byte[] format2ByteArray(Object data) {
            int posInt = Integer.parseInt(data.toString());
            return CommonUtil.charToByteArray(posInt);
        }
    }

    public static class TwoCmdValueFormat implements ParamFormat.FormatCMDParam {

        /**
         * One two-byte value carries two parameters: the first byte belongs to this command and
         * the second to highCmdEntity.
         */
        BMSBatchExecCMDEntity highCmdEntity;

        public TwoCmdValueFormat(BMSBatchExecCMDEntity highCmdEntity) {
            this.highCmdEntity = highCmdEntity;
        }

        @Override
        public Integer format(byte[] data) {
            // This call has a side effect: the second byte goes into highCmdEntity. The first byte
            // is returned unsigned, from 0 to 255.
            highCmdEntity.setVal(data[1]);
            return data[0] & 0x000000FF;
        }

        @Override
        public byte[] format2ByteArray(Object data) {
            // The parsed value is truncated to int and shifted into bits 8 and up, then OR'd with
            // highCmdEntity's mill value. For example, 3 with a mill value of 5 gives (3 << 8) | 5
            // = 773.
            return CommonUtil.charToByteArray((int) Float.parseFloat(data.toString().trim()) << 8 | highCmdEntity.getMillVal());
        }
    }

    public static class Byte2Sting implements ParamFormat.FormatCMDParam {

        @Override
        public String format(byte[] data) {
            try {
                // Decodes the whole array as GB2312 and trims it. If that charset is unavailable,
                // the result is an empty string.
                return new String(data, "gb2312").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public byte[] format2ByteArray(Object data) {
            String str = data.toString().trim();
            byte[] gbk = {};
            try {
                gbk = str.getBytes("gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int len = gbk.length;
            // Output is length-prefixed: byte 0 holds the GB2312 byte count, so "AB" becomes {2,
            // 'A', 'B'}. Counts above 127 wrap to negative bytes, and if encoding fails the result
            // is just {0}.
            byte[] bytes = new byte[len + 1];
            bytes[0] = (byte) len;
            System.arraycopy(gbk, 0, bytes, 1, len);
            return bytes;
        }
    }
}
