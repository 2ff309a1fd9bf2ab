package com.zalretro.little_elephant.util;

import com.clj.fastble.data.BleDevice;
import com.zalretro.little_elephant.entity.BLENameCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSICTypeCMDEntity;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE-module state and commands (password, App Key, display pairing).
 *
 * Module frames, the same form as BLENameCMDEntity: FF AA cmd len payload[len] cs, where cs is the
 * low byte of (cmd + len + sum of the payload bytes). For example getRandom sends FF AA 17 00 17.
 *
 * Password and App Key commands are answered by a 6-byte report FF AA cmd 01 status cs, which
 * BluetoothUtil.readData handles before the command queue (it turns it into EventBus 10003-10022),
 * so these frames are written directly (BluetoothUtil.writeDataToDevice2, one unsplit write; every
 * frame here is at most 20 bytes as long as the server's encodePwd has at most 15 characters).
 *
 * Payload encodings:
 * - sendAppKey: the 6 ASCII characters of APP_KEY. sendBaseAppKey: the 6 ASCII characters the
 *   user typed.
 * - sendFirstLevPsw / sendSecondLevPsw: each of the 6 ASCII password characters XOR the random
 *   byte the board sent in its last 0x17 report (payload[i] = psw[i] ^ random).
 * - sendRootPsw: the ASCII characters of the server's encodePwd, unchanged (the server, which
 *   got the random as randNum in socket command 142, does the mixing).
 * - setFirstLevPsw / changeFirstLevPsw: the 6 ASCII characters of the new password (sent only
 *   after the device was unlocked).
 * - cleanAppKey / cleanFirstLevPsw / restoreSecondPsw / returnFactory: command 0x23 with one type
 *   byte, the same numbers as the server's clean push 152 (Constant_xx CLEAN_*): 01, 02, 03, 04.
 * - testBytes (second-level password preset, Constant_xx.SET_SECOND_TYPE): command 0x1A, no
 *   payload.
 *
 * Display pairing commands (a display module pairs with a battery by MAC) are answered by longer
 * module frames, which readData matches to the head of the command queue, so they are queued like
 * BLENameCMDEntity; the answer is posted as EventBusMsg 10024 (query) / 10025 (pair) with the
 * whole frame. unpairBytes pairs with 00:00:00:00:00:00, which is also what a query answers when
 * nothing is paired.
 *
 * getICType reads the protection IC type with BMSICTypeCMDEntity (DD A5 00 02 00 00 FF FE 77)
 * through the queue, stores it in icType and posts 10101, where MainV2Activity picks the OTA file.
 */
public class BleUtils {
    private static final String TAG = "BleUtils";

    /**
     * The App Key this app identifies itself with to the BLE module (6 characters, like the base
     * App Key a user types in).
     */
    private static final String APP_KEY = "LEAPP1";

    private static final int CMD_APP_KEY = 0x15;
    private static final int CMD_SET_FIRST_PSW = 0x16;
    private static final int CMD_RANDOM = 0x17;
    private static final int CMD_FIRST_PSW = 0x18;
    private static final int CMD_CHANGE_FIRST_PSW = 0x19;
    private static final int CMD_PRESET_SECOND_PSW = 0x1A;
    private static final int CMD_SECOND_PSW = 0x1B;
    private static final int CMD_ROOT_PSW = 0x1D;
    private static final int CMD_QUERY_PAIR = 0x20;
    private static final int CMD_PAIR = 0x21;
    private static final int CMD_BASE_APP_KEY = 0x22;
    private static final int CMD_CLEAN = 0x23;

    private static final byte CLEAN_APP_KEY = 0x01;
    private static final byte CLEAN_FIRST_PSW = 0x02;
    private static final byte RESTORE_SECOND_PSW = 0x03;
    private static final byte RETURN_FACTORY = 0x04;

    private static final int MSG_QUERY_PAIR = 10024;
    private static final int MSG_PAIR = 10025;
    private static final int MSG_IC_TYPE = 10101;

    private static final String UNPAIR_MAC = "00:00:00:00:00:00";

    /**
     * Two taps closer together than this count as one.
     */
    private static final long FAST_CLICK_INTERVAL = 1000;
    private static long lastClickTime;

    /**
     * Devices found by the last scans, by MAC, in the order they were found (the Now tab's
     * previous/next buttons walk this order).
     */
    public static Map<String, BleDevice> bleList = new LinkedHashMap<>();
    /**
     * Last password result: 10004 first-level password OK, 10006 no password set, 10007
     * second-level password OK, 10009 root password OK.
     */
    public static int blePswStatus;
    /** The server allows showing cell voltages (permission reply voltageStatus). */
    public static boolean displayVoltage;
    /** The server allows the initial settings (permission reply initStatus). */
    public static boolean displayInit;
    public static boolean isChinese;
    /** Set on every connect; the first base-info reply then checks the IC type for an OTA. */
    public static boolean isCheckOta;
    /** The root password exchange was done for this connection. */
    public static boolean isCheckRootPsw;
    /** The module answered the App Key (0x15 report). */
    public static boolean isHaveAppKey;
    /** Set when the device has no first-level password yet (10006). */
    public static boolean isHaveFirstPsw;
    /** The last second-level password check passed (0x1B report). */
    public static boolean secondPswStatus;
    /** Protection IC type read by getICType. */
    public static int icType;
    /** BMS software version, byte 18 of the 0x03 reply. */
    public static int softwareVersion;
    /** Learned capacity from the 0x03 reply, in Ah. */
    public static float learnCapacity;
    /**
     * MAC prefix of the BLE modules (Telink) that can take a firmware upgrade; only these get the
     * IC-type check.
     */
    public static String macStart = "A4:C1:38";

    /** Answers to pair-state queries; one instance, so repeated queries share one pending frame. */
    private static final ModuleCMDEntity queryPairEntity = new ModuleCMDEntity(CMD_QUERY_PAIR, new byte[0], MSG_QUERY_PAIR);

    /**
     * Sends the App Key. Report 0x15: 00 key accepted and a password is set (readData then calls
     * getRandom), 01 key refused (10015), 02 key accepted and no password is set (10006).
     */
    public static void sendAppKey() {
        writeModule(CMD_APP_KEY, APP_KEY.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Sends the base App Key the user typed to unlock a device for a factory reset. Report 0x22:
     * 00 → 10016, 01 → 10017.
     */
    public static void sendBaseAppKey(String baseAppKey) {
        writeModule(CMD_BASE_APP_KEY, baseAppKey.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Asks the board for a random byte. Report 0x17 with the random at byte 4 → 10003.
     */
    public static void getRandom() {
        writeModule(CMD_RANDOM, new byte[0]);
    }

    /**
     * First-level password check. Report 0x18: 00 → 10004, 01 → 10005, 02 (none set) → 10006.
     */
    public static void sendFirstLevPsw(byte random, String psw) {
        writeModule(CMD_FIRST_PSW, mixWithRandom(psw, random));
    }

    /**
     * Second-level password check. Report 0x1B: 00 → 10007, 01 → 10008.
     */
    public static void sendSecondLevPsw(byte random, String psw) {
        writeModule(CMD_SECOND_PSW, mixWithRandom(psw, random));
    }

    /**
     * Root password from the server (socket 142/143 data.encodePwd). Report 0x1D: 00 → 10009,
     * 01 → 10010.
     */
    public static void sendRootPsw(String encodePwd) {
        writeModule(CMD_ROOT_PSW, encodePwd.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Sets the first-level password. Report 0x16: 00 → 10011, 01 → 10012, other → 10020.
     */
    public static void setFirstLevPsw(String psw) {
        writeModule(CMD_SET_FIRST_PSW, psw.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Changes the first-level password. Report 0x19: 00 → 10013, 01 → 10014.
     */
    public static void changeFirstLevPsw(String psw) {
        writeModule(CMD_CHANGE_FIRST_PSW, psw.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Clears the App Key. Report 0x23: 00 → 10018, 01 → 10019.
     */
    public static void cleanAppKey() {
        writeModule(CMD_CLEAN, new byte[]{CLEAN_APP_KEY});
    }

    /**
     * Clears the first-level password. Report 0x23: 00 → 10018, 01 → 10019.
     */
    public static void cleanFirstLevPsw() {
        writeModule(CMD_CLEAN, new byte[]{CLEAN_FIRST_PSW});
    }

    /**
     * Restores the second-level (temporary admin) password. Report 0x23: 00 → 10018, 01 → 10019.
     */
    public static void restoreSecondPsw() {
        writeModule(CMD_CLEAN, new byte[]{RESTORE_SECOND_PSW});
    }

    /**
     * Factory reset of the module's keys and passwords. Report 0x23: 00 → 10018, 01 → 10019.
     */
    public static void returnFactory() {
        writeModule(CMD_CLEAN, new byte[]{RETURN_FACTORY});
    }

    /**
     * Second-level password preset. Report 0x1A: 00 → 10021, 01 → 10022.
     */
    public static void testBytes() {
        writeModule(CMD_PRESET_SECOND_PSW, new byte[0]);
    }

    /**
     * Forgets that the root password was checked, so a new unlock on this connection fetches it
     * again; the password status of the connection (blePswStatus, isHaveFirstPsw) is kept.
     */
    public static void cleanPsw() {
        isCheckRootPsw = false;
    }

    /**
     * Asks the display which battery it is paired with. Answer FF AA 20 07 mac[6] online cs →
     * 10024 (bytes 4-9 the paired MAC, 00:00:00:00:00:00 when none; byte 10 non-zero when that
     * battery is online).
     */
    public static void queryPairBytes() {
        queryPairEntity.setCmdResponse(moduleResponse);
        BluetoothUtil.getInstance().send(queryPairEntity);
    }

    /**
     * Tells the display to pair with the battery of this MAC. Answer FF AA 21 00 21 → 10025 with
     * byte 3 = 0 (success); a refusal carries a non-zero byte 3 (a payload of at least 2 bytes).
     */
    public static void pairBytes(String mac) {
        if (mac == null) {
            IdsLog.d(TAG, "pairBytes without a MAC");
            return;
        }
        ModuleCMDEntity entity = new ModuleCMDEntity(CMD_PAIR, macToBytes(mac), MSG_PAIR);
        entity.setCmdResponse(moduleResponse);
        BluetoothUtil.getInstance().send(entity);
    }

    /**
     * Ends the display's pairing: the same command as pairBytes with 00:00:00:00:00:00, whatever
     * MAC the caller names (the display's own or the paired battery's). Answer → 10025.
     */
    public static void unpairBytes(String mac) {
        IdsLog.d(TAG, "unpair " + mac);
        pairBytes(UNPAIR_MAC);
    }

    /**
     * Reads the protection IC type; on the answer icType is set and 10101 posted.
     */
    public static void getICType() {
        BMSICTypeCMDEntity entity = new BMSICTypeCMDEntity();
        entity.setCmdResponse(new ICMDResponse() {
            @Override
            public void success(BMSCommandEntity cmdEntity, int cmdId) {
                icType = ((BMSICTypeCMDEntity) cmdEntity).getIcType();
                IdsLog.d(TAG, "IC type " + icType + ", software version " + softwareVersion);
                EventBus.getDefault().post(new EventBusMsg(MSG_IC_TYPE));
            }

            @Override
            public void fail(BMSCommandEntity cmdEntity, int cmdId) {
                IdsLog.d(TAG, "IC type read failed: " + cmdId);
            }
        });
        BluetoothUtil.getInstance().send(entity);
    }

    /**
     * The device found before (direction -1) or after (direction 1) current in bleList. Without a
     * current device, or one not in the list, the first device; null when there is none in that
     * direction.
     */
    public static BleDevice changeBle(int direction, BleDevice current) {
        List<BleDevice> devices = new ArrayList<>(bleList.values());
        if (devices.isEmpty()) {
            return null;
        }
        int index = -1;
        if (current != null && current.getMac() != null) {
            for (int i = 0; i < devices.size(); i++) {
                if (current.getMac().equalsIgnoreCase(devices.get(i).getMac())) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) {
            return devices.get(0);
        }
        int next = index + direction;
        if (next < 0 || next >= devices.size()) {
            return null;
        }
        return devices.get(next);
    }

    /**
     * True when the previous call was less than a second ago, so a caller can drop a repeated tap.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /**
     * FF AA cmd len payload cs.
     */
    static byte[] moduleFrame(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + BLENameCMDEntity.BASE_BYTE_LEN];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = BLENameCMDEntity.checkSum((char) cmd, payload, payload.length)[0];
        return frame;
    }

    private static void writeModule(int cmd, byte[] payload) {
        BluetoothUtil util = BluetoothUtil.getInstance();
        if (util.getBleDevice() == null) {
            IdsLog.d(TAG, "no device for module command " + Integer.toHexString(cmd));
            return;
        }
        util.writeDataToDevice2(moduleFrame(cmd, payload));
    }

    private static byte[] mixWithRandom(String psw, byte random) {
        byte[] bytes = psw.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ random);
        }
        return bytes;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" to its 6 bytes.
     */
    private static byte[] macToBytes(String mac) {
        return HexConvert.hexStr2Bytes(mac);
    }

    /**
     * Posts a display answer with the whole frame.
     */
    private static final ICMDResponse moduleResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int cmdId) {
            ModuleCMDEntity entity = (ModuleCMDEntity) cmdEntity;
            EventBus.getDefault().post(new EventBusMsg(entity.eventCode, "{}", entity.getResponseSrcDatas()));
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int cmdId) {
            IdsLog.d(TAG, "no display answer to " + cmdEntity.getCmdApiStr());
        }
    };

    /**
     * A module command sent through BluetoothUtil's queue; its answer is a module frame
     * (FF AA cmd len payload cs) matched by readData to the head of the queue.
     */
    static class ModuleCMDEntity extends BMSCommandEntity {
        private final int eventCode;

        ModuleCMDEntity(int moduleCmd, byte[] payload, int eventCode) {
            super();
            this.cmd = (char) moduleCmd;
            this.eventCode = eventCode;
            setContent(payload);
        }

        @Override
        protected byte[] calCmdApi() {
            return moduleFrame(cmd, cmdContent);
        }

        @Override
        public boolean checkSum(byte[] frame) {
            int len = frame[3] & 0xFF;
            if (frame.length != len + BLENameCMDEntity.BASE_BYTE_LEN) {
                return false;
            }
            byte[] payload = new byte[len];
            System.arraycopy(frame, 4, payload, 0, len);
            return BLENameCMDEntity.checkSum((char) (frame[2] & 0xFF), payload, len)[0] == frame[frame.length - 1];
        }

        /**
         * Byte 3 of the answer (0 = success), like BLENameCMDEntity.
         */
        @Override
        public int getResponseStatus() {
            byte[] frame = getResponseSrcDatas();
            if (frame == null) {
                return super.getResponseStatus();
            }
            return frame[3] & 0xFF;
        }

        @Override
        public boolean formatParams(byte[] frame) {
            return frame != null && frame.length >= BLENameCMDEntity.BASE_BYTE_LEN;
        }
    }
}
