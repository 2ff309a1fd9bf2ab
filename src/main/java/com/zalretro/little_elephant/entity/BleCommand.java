/*
 * Builds and decodes the byte frames exchanged with the BMS over BLE, and holds prebuilt frames.
 * Read frames wrap a five-byte body as DD A5 … checksum 77, write frames start DD 5A, and name
 * frames use FF AA with a one-byte sum. The other helpers convert between bytes and hex, binary
 * and decimal strings. They also check input ranges and convert temperatures to and from a scale
 * offset by 2731.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.CommonUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class BleCommand {
    public static final int CMD_START = 0xDD ; // 起始命令
    public static final int CMD_END = 0x77 ; // 结束命令

    public static final int READ_MODE = 0xA5;
    public static final int WRITE_MODE = 0x5A;

    /**
     * Lookup table from a four-bit nibble to its uppercase hex digit.
     */
    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    /**
     * Five-byte bodies meant for getBLECommand. Each starts FA 03 00 and differs only in the last
     * two bytes.
     */
    public static  byte[] BMSId ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0xAA,(byte)0x6};
    public static  byte[] Batterymodel ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x9E,(byte)0xC};
    public static  byte[] BMSBarCode ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x58,(byte)0x10};
    public static  byte[] BatteryManufacturer ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x38,(byte)0x10};
    public static  byte[] BMSModel ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0xB0,(byte)0x8};
    public static  byte[] BMSdate ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x5,(byte)0x0};
    public static  byte[] Serialnumber ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x6,(byte)0x1};
    public static byte[] Chargingvoltage ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x75,(byte)0x4};

    //蓝牙操作指令
    public static  byte[] BleHardwareversion ={(byte)0xDD,(byte)0xA5,(byte)0x5,(byte)0x00,(byte)0xFF,(byte)0xFB,(byte)0x77}; //Blutooth硬件版本号
    public static  byte[] BLeInformation ={(byte)0xDD,(byte)0xA5,(byte)0x3,(byte)0x00,(byte)0xFF,(byte)0xFD,(byte)0x77}; //蓝牙信息
    public static  byte[] BLeBatteryVoltage ={(byte)0xDD,(byte)0xA5,(byte)0x4,(byte)0x00,(byte)0xFF,(byte)0xFC,(byte)0x77}; //电池电压

    /**
     * Write frames carry a payload after the length byte. Here 00+02+56+78=0xD0, and its negative
     * ends in FF 30.
     */
    public static  byte[] BleOpenfactory ={(byte)0xDD,(byte)0x5A,(byte)0x0,(byte)0x02,(byte)0x56,(byte)0x78,(byte)0xFF,(byte)0x30,(byte)0x77}; //Openfactory
    public static  byte[] BleClosefactory ={(byte)0xDD,(byte)0x5A,(byte)0x1,(byte)0x02,(byte)0x28,(byte)0x28,(byte)0xFF,(byte)0xAD,(byte)0x77}; //Closefactory


     //读指令:
    public static  byte[] BleNominalCapacity ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x0,(byte)0x4};  //电池参数
    public static  byte[] BleFullCharge ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x70,(byte)0x2};

    public static  byte[] BleTotalProtection ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x10,(byte)0x8};  //总Protection
    public static  byte[] BleTotalDelayed ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x30,(byte)0x4};
    public static  byte[] BleFullVoltage ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x2,(byte)0x1};

    public static  byte[] BleOvercurrentProtection ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x18,(byte)0x2};  //过流Protection
    public static  byte[] BleOvercurrentDelayed ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x34,(byte)0x4};
    public static  byte[] BleTwocurrentProtection ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x28,(byte)0x2};
    public static  byte[] BleShortDelayed ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x2B,(byte)0x1};

    public static  byte[] BleBatteryTemperature ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x8,(byte)0x8}; //电池温度
    public static  byte[] BleBatteryTemperatureDelayed ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x2C,(byte)0x4};

    public static  byte[] BleCapacityVoltage ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x22,(byte)0x4};
    public static  byte[] BleCapacityVoltageMore ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x6A,(byte)0x6};

    public static  byte[] BleEquilibrium ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x1A,(byte)0x2};
    public static  byte[] BleEquilibriumSet ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x1D,(byte)0x1};

    public static  byte[] BleConfigure ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x1D,(byte)0x2};

    /**
     * Uses the same command code 0xF6 as BMSResistanceCMDEntity. 0xF6 is 246, and its negative
     * ends in FF 0A.
     */
    public static  byte[] BleResistance ={(byte)0xDD,(byte)0xA5,(byte)0xF6,(byte)0x00,(byte)0xFF,(byte)0x0A,(byte)0x77}; //电池内阻
    public static  byte[] BleDiscerncurrent ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x79,(byte)0x2};  //自动均衡开机启动识别电流
    public static  byte[] BleInterval ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x71,(byte)0x1};
    public static  byte[] BleBatteryNum ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x1F,(byte)0x1};
    public static  byte[] BleDetection ={(byte)0xFA,(byte)0x03,(byte)0x0,(byte)0x1C,(byte)0x1};

//写指令:
    public static  byte[] BleChargingon ={(byte)0xDD,(byte)0x5A,(byte)0xFB,(byte)0x2,(byte)0x1,(byte)0x0,(byte)0xFF,(byte)0x2,(byte)0x77}; //充电打开
    public static  byte[] BleChargingoff ={(byte)0xDD,(byte)0x5A,(byte)0xFB,(byte)0x2,(byte)0x1,(byte)0x1,(byte)0xFF,(byte)0x1,(byte)0x77}; //充电关闭
    public static  byte[] BleDischargeon ={(byte)0xDD,(byte)0x5A,(byte)0xFB,(byte)0x2,(byte)0x0,(byte)0x0,(byte)0xFF,(byte)0x3,(byte)0x77}; //放电打开
    public static  byte[] BleDischarge0ff ={(byte)0xDD,(byte)0x5A,(byte)0xFB,(byte)0x2,(byte)0x0,(byte)0x1,(byte)0xFF,(byte)0x2,(byte)0x77}; //放电关闭


    /**
     * Frames for command 0x0A with a two-byte payload. Here 0A+02+07+00=0x13 gives the checksum FF
     * ED.
     */
    public static  byte[] BleAutomaticEqualization ={(byte)0xDD,(byte)0x5A,(byte)0xA,(byte)0x2,(byte)0x7,(byte)0x0,(byte)0xFF,(byte)0xED,(byte)0x77}; //自动均衡
    public static  byte[] BleClearAlarm ={(byte)0xDD,(byte)0x5A,(byte)0xA,(byte)0x2,(byte)0x4,(byte)0x0,(byte)0xFF,(byte)0xF0,(byte)0x77}; //清空报警
    public static  byte[] BleResetCapacity ={(byte)0xDD,(byte)0x5A,(byte)0xA,(byte)0x2,(byte)0x1,(byte)0x0,(byte)0xFF,(byte)0xF3,(byte)0x77}; //复位容量

    /**
     * Only cmd[0] to cmd[4] are copied after DD A5. The checksum fills the two bytes before the
     * final 77, so a five-byte body gives a ten-byte frame. For BMSId the byte sum is 0x1AD, and
     * the value negated is -429.
     */
    public static byte[] getBLECommand(byte[] cmd) {
        byte[] data = new byte[5+cmd.length];  //头2字节、校验和2字节、结束1字节
        byte[] sum = CheckSum(cmd,cmd.length);
        data[0] = (byte) 0xDD;
        data[1] = (byte) 0xA5;
        data[2] = cmd[0];
        data[3] = cmd[1];
        data[4] = cmd[2];
        data[5] = cmd[3];
        data[6] = cmd[4];
        System.arraycopy(sum, 0, data, data.length-3, sum.length);
        data[data.length-1] = (byte) 0x77;
        return data;
    }
    /**
     * Builds a twelve-byte write frame whose body is FA 05 00, cmd, 01 and two value bytes. For
     * example, i=300 gives "12c", which is padded to "012c" and yields 01 2C.
     */
    public static byte[] getWriteBLECommand(byte cmd,int i){
        byte[] data = null;
        String hex =Integer.toHexString(i);
        String b;
        // An eight-digit hex string (any negative i) keeps only its last four digits. For example,
        // -1 becomes "ffff", which yields FF FF.
        if(hex.length()>7){
            b = hex.substring(4,hex.length());
        }else {
            b = hex;
        }
        byte [] c = toBytes(b);

        byte[] middle = {(byte) 0xFA,(byte) 0x5,(byte) 0x0,cmd,(byte)0x1,c[0],c[1]};

        // CheckSum adds all seven body bytes. The size argument is not used there.
        byte[] sum = CheckSum(middle,7);
        data = new byte[5+middle.length];
        data[0] = (byte) 0xDD;
        data[1] = (byte) 0x5A;
        data[2] = middle[0];
        data[3] = middle[1];
        data[4] = middle[2];
        data[5] = middle[3];
        data[6] = middle[4];
        data[7] = middle[5];
        data[8] = middle[6];
        System.arraycopy(sum, 0, data, data.length-3, sum.length);
        data[data.length-1] = (byte) 0x77;

        return data;
    }


    /**
     * Frame layout is FF AA 07, len, the first len bytes of name, then one sum byte, for 5+len
     * bytes in total. name must hold at least len bytes.
     */
    public static byte[] getWriteBLEName(byte[] name,int len){
        byte[] data = null;
        byte[] sum =checkBleNameSum((char) 0x7,name,len);

        data = new byte[5+len];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xAA;
        data[2] = (byte) 0x7;
        data[3] = (byte) len;
        System.arraycopy(name, 0, data, 4, len);
        System.arraycopy(sum, 0, data, data.length-sum.length, sum.length);

        return data;
    }

    /**
     * Writes each byte as two hex digits followed by a space, and trims the last space. For
     * example, {0x0A, 0xFF} gives "0A FF". size must not exceed b.length.
     */
    public static String byte2HexStr(byte[] b, int size) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < size; index++) {
            int bindex;
            stringBuilder.append(mChars[((bindex = b[index] & 0xff) >> 4)]);
            stringBuilder.append(mChars[(bindex & 0x0f)]);
            stringBuilder.append(' ');
        }
        return stringBuilder.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Like byte2HexStr without separators, so {0x0A, 0xFF} gives "0AFF".
     */
    public static String byteHexStrNoSpaces(byte[] b, int size) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < size; index++) {
            int bindex;
            stringBuilder.append(mChars[((bindex = b[index] & 0xff) >> 4)]);
            stringBuilder.append(mChars[(bindex & 0x0f)]);
        }
        return stringBuilder.toString().trim().toUpperCase(Locale.US);
    }


    /**
     * 16进制转成2进制
      */
    public static String hexStrToBinaryStr(String hexString) {

        // Null or empty input returns null instead of an empty string.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        int len = hexString.length();
        int index = 0;
        StringBuffer bytes = new StringBuffer();
        while (index < len) {
            String sub = hexString.substring(index, index + 1);
            // Each hex digit becomes four bits, padded with leading zeros, so "A3" gives
            // "10100011". A non-hex character throws NumberFormatException.
            String binaryString = Integer.toBinaryString(Integer.parseInt(sub, 16));

            while (binaryString.length() <4){
                binaryString="0"+binaryString;
            }
            bytes.append(binaryString);
            index++;
        }
        return bytes.toString();

    }

    /**
     * 16进制转ascII
     */
    public static String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();

        // Each pair of digits becomes one char, and a lone trailing digit is ignored. For example,
        // "4142" gives "AB" and "414" gives "A".
        for( int i=0; i<hex.length()-1; i+=2 ){

            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    //16进制里截取真正需要的值
    public static byte[] Getbytearray(byte[] bytes){
        // bytes[1] is read unsigned as a length, and that many bytes are copied from index 2. For
        // example, {00, 02, 11, 22, 33} gives {11, 22}. Throws if the array is shorter than that.
        byte[] str1 = new byte[bytes[1]& 0xFF];
        System.arraycopy(bytes,2,str1,0,str1.length);
        return str1;
    }
    //16进制数组转十进制
    public static int hex2decimal(String s) {
        return Integer.parseInt(s, 16);
    }

    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        // Fills the array from the end with bit 0 on each pass, so the result is most significant
        // bit first. For example, 0x05 gives 0,0,0,0,0,1,0,1. Sign extension from the shift never
        // reaches the eight bits read.
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte)(b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }
    //16进制字符串转16进制数组

    public static byte[] convertHexStringToBytes(String string) {
        // Returns null for null, empty, non-hex or odd-length input. Otherwise "0aFF" gives {0x0A,
        // 0xFF}.
        if ((string == null) || (string.length() == 0)
                || !string.matches("[a-fA-F0-9]*") || (string.length() % 2) != 0) {
            return null;
        }
        int length = string.length() / 2;
        byte[] bytes = new byte[length];

        for (int i = 0; i < bytes.length; i++) {
            String sub = string.substring(2 * i, 2 * i + 2);
            bytes[i] = Integer.valueOf(sub, 16).byteValue();

        }
        return bytes;
    }


    /**
     * Produces the same output as byteHexStrNoSpaces.
     */
    public static String BmsIDbyte2HexStr(byte[] b, int size) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < size; index++) {
            int bindex;
            stringBuilder.append(mChars[((bindex = b[index] & 0xff) >> 4)]);
            stringBuilder.append(mChars[(bindex & 0x0f)]);
        }
        return stringBuilder.toString().trim().toUpperCase(Locale.US);

    }

    public static int byte2int(byte b) {
        // Gives the unsigned value 0..255, the same as b & 0xFF. For example, (byte)-1 gives 255.
        return Integer.parseInt(StringUtils.leftPad(Integer.toBinaryString(b & 0xFF), 8, '0'), 2);
    }

    //单字节转两位16进制字符串
    public static String byteToHex(byte b) {
        // Lowercase with a leading zero, so 0x0A gives "0a".
        String hex = Integer.toHexString(b & 0xFF);
        return hex.length() < 2 ? "0" + hex : hex;
    }

    public static byte[] CheckSum(byte[] msg, int size) {
        int total = 0;
        int temp;
        for (byte b : msg) {
            temp = b & 0xFF;
            total += temp;
        }

        byte[] intBytes = CommonUtil.intToByteArray(~total+1);


        return new byte[]{intBytes[intBytes.length-2],intBytes[intBytes.length-1]};
    }

    public static byte[] checkBleNameSum(char type,byte[] msg, int size){

        int total=0;
        int temp;
        for (byte b : msg) {
            temp = b & 0xFF;
            total += temp;
        }
        int rs = total + ((size+type) & 0xFF);

        byte[] intBytes = CommonUtil.intToByteArray(rs);
        byte b = intBytes[intBytes.length-2];
        return new byte[]{intBytes[intBytes.length-1]};
    }
    public static byte[] hexToByteArray(String hex){
        byte[] result;
        int hexlen = hex.length();
        // An odd length gets a leading zero, so "abc" is read as "0abc" and gives {0x0A, 0xBC}.
        if (hexlen % 2 == 1){
            //奇数
            hexlen++;
            result= new byte[(hexlen/2)];
            hex="0"+hex;
        }else {
            //偶数
            result= new byte[(hexlen/2)];
        }
        int j=0;
        for (int i=0;i<hexlen;i+=2){
            result[j]=hexToByte(hex.substring(i,i+2));
            j++;
        }
        return result;
    }
    public static byte hexToByte(String inHex){
        return (byte)Integer.parseInt(inHex,16);
    }

    public static byte[] toBytes(String hexString){

        // Null or blank input returns an empty array. Otherwise the string is padded to at least
        // four digits, so "1" gives {00, 01}.
        if(hexString == null || hexString.trim().equals("")){
            return new byte[0];
        }
        hexString = addZeroForNum(hexString, 4);
        byte[] bytes = new byte [hexString.length()/2];

        for (int i=0;i<hexString.length()/2;i++){
            bytes[i] = (byte)Integer.parseInt(hexString.substring(2*i,2*i+2),16);
        }
        return bytes;
    }

    public static String addZeroForNum(String str, int strLength) {//n位数
        int strLen = str.length();
        // Pads with zeros on the left until the length reaches strLength. A longer string is
        // returned unchanged.
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);// 左(高)补0
                str = sb.toString();
                strLen = str.length();
            }
        }
        return str;
    }


    //正负数字符串装int
    public static int StrTransInt(String Str){
       int data;
        // Every '-' is removed and the result negated. For example, "-12" gives -12.
        if(Str.contains("-")){
           data =-Integer.parseInt(Str.replace("-",""));
        }else{
          data = Integer.parseInt(Str);
        }
        return data;
    }

    ///正负数字符串装float
    public static float StrTransFloat(String Str){
        float data;
        if(Str.contains("-")){
            data =-Float.parseFloat(Str.replace("-",""));
        }else{
            data = Float.parseFloat(Str);
        }
        return data;
    }

    //二进制字符串转int
    public static int parseByte2HexStr(String buf) {
        // Parses buf as base 2, so "1010" gives 10.
        return Integer.parseInt(buf, 2);
    }

    //二进制字符串转十六进制字符串
    public static String bin2hex(String bin) {
        StringBuilder sb = new StringBuilder();
        int len = bin.length();
        // Each group of four bits becomes one uppercase hex digit, and leftover bits are ignored.
        // For example, "10100011" gives "A3".
        for (int i = 0; i < len / 4; i++) {
            String i4 = bin.substring(i * 4, (i + 1) * 4);
            int ten = Integer.parseInt(i4, 2);
            String hex = Integer.toHexString(ten).toUpperCase();
            sb.append(hex);
        }
        return sb.toString();
    }



    /**
     * Inclusive range check. Note that the argument order is max, then min.
     */
    public static boolean IsInputProtect(float protectVal, int max, int min)
    {
        return protectVal >= min && protectVal <= max;
    }
    public static boolean IsInputProtect(int protectVal, int max, int min)
    {
        return protectVal >= min && protectVal <= max;
    }
    public static int SendTemperatureConversion(int protectVal)
    {
        // Scales by ten and adds 2731, so 25 becomes 2981.
        return protectVal * 10 + 2731;
    }
    public static float TemperatureConversion(int protectVal)
    {
        // Inverse of SendTemperatureConversion, so 2981 becomes 25.0.
        return (float)(protectVal - 2731) / 10;
    }

    /*int类型的读取操作*/
    public static int pinJie2ByteToInt(byte b1, byte b2) {
        // The high byte keeps its sign, so 0x01 0x2C gives 300 and 0xFF 0xFE gives -2.
        return b1<<8 | b2 & 0xff;
    }
}
