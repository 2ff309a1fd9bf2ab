/*
 * Stand-in for a battery-management board (a device; none exists here): a JBD-style BMS with a
 * BLE module, registered with the FastBle stand-in (BleManager.addPeripheral) so that scans find
 * it by name and MAC and connections reach it. It keeps its own state and answers every frame the
 * app writes, computed from that state; writes change the state. Readings move with time (current
 * flows into the remaining capacity while its MOS is on, and the cells follow the charge), never
 * from a script. BoardStandIn switches the default boards on.
 *
 * GATT: service 0000ff00, the app writes on ff02 and listens on ff01. Writes arrive in packets of
 * at most 20 bytes and are joined again: a frame is complete at 7 + len bytes (DD ... 77) or
 * 5 + len bytes (FF AA ...); a whole module frame written between the packets of a DD frame is
 * taken on its own. Frames with a wrong checksum or tail are ignored (no answer).
 *
 * DD frames  DD mode(A5 read / 5A write) cmd len content chkHi chkLo 77,
 *            chk = 0x10000 - (cmd + len + sum(content)).
 *   Answer   DD cmd status len data chkHi chkLo 77, chk = 0x10000 - (status + len + sum(data)),
 *            status 00 = done, 80 = refused; sent in notifications of at most 20 bytes, as a
 *            23-byte MTU allows (BluetoothUtil.readData joins them; the split never leaves a
 *            6-byte piece starting FF AA, which the app would take for a module report).
 *   A5 03    base info: pack V (10 mV), current (10 mA, signed), remaining and nominal capacity
 *            (10 mAh), cycles, date, balance bits, protection bits, software version, SOC, FET
 *            bits (b0 charge, b1 discharge), cell count, NTC count, temperatures (0.1 K; the first
 *            is the MOS sensor); new firmware adds humidity, alarm, full capacity (10 mAh) and
 *            balance current (10 mA); old firmware (setOldFirmware) leaves them out, which is how
 *            the app tells the two apart.
 *   A5 04    cell voltages, mV.          A5 00 (content 00 00)  IC type.
 *   A5 F6    cell resistances (0.1 mOhm); 5A F6 stores them.
 *   A5 FA    extended registers: content [aH aL cnt] -> data [aH aL cnt word...]; 5A FA stores
 *            [aH aL cnt word...] and echoes it.
 *   A5 reg   classic register (2 bytes, big-endian); 5A reg stores the value and echoes it.
 *            0xA0 manufacturer, 0xA1 device name, 0xA2 barcode are strings [len][chars].
 *   5A 00    factory mode on (56 78); 5A 01 factory mode off (28 28 saves, 00 00 does not).
 *   5A 0A    control [op 00]: 01 remaining capacity back to full, 02 clear record, 03 reboot,
 *            04 clear protections and alarm, 05/06 sleep, 07 switch balancing on (function bit 2).
 *   5A FB    MOS switch [path state]: path 01 charge / 00 discharge, state 00 on / 01 off /
 *            02 pre-discharge (on).  5A E1 [00 bits]: bit0 charge off, bit1 discharge off.
 *   5A AD/AE/AF  current calibration: AD [0] the present current reads 0, AE [A x 100] it reads
 *            that charge current, AF [A x 100] it reads that discharge current (a current offset).
 *   5A B0+i  cell i calibration [mV] (a cell offset);  5A D0+i sensor i calibration [0.1 K].
 *
 * One register file for both forms: extended (FA) address a in 0x00..0x4F is classic register
 * 0x10 + a (FA 0x00 nominal capacity = classic 0x10, FA 0x10..0x17 pack/cell limits = classic
 * 0x20..0x27, FA 0x1D function bits = 0x2D, FA 0x1F cell count = 0x2F ...). Extended addresses
 * from 0x50 up (0x70 full capacity, 0x75.. battery ratings, 0x79 idle current, 0x7A sleep time,
 * 0xAA.. BMS address, 0xB0.. model) have no classic twin. The live values use the same words:
 * nominal capacity 0x10, cycle capacity 0x11, date 0x15, cell and pack limits 0x20..0x27
 * (crossing one latches its protection bit), balance start 0x2A and window 0x2B, function 0x2D
 * (bit 2 balancing), NTC bits 0x2E (their count is the number of temperatures), cell count 0x2F,
 * full capacity FA 0x70 (SOC = remaining / full).
 *
 * FF AA frames (BLE module; the app side is util.BleUtils), FF AA cmd len payload cs,
 * cs = low byte of (cmd + len + sum(payload)). Key and password commands are answered by a
 * 6-byte report FF AA cmd 01 status cs in one notification:
 *   15 app key      00 key right and a first-level password is set, 01 key wrong, 02 key right
 *                   and no first-level password (a cleared key accepts and keeps any key)
 *   17 random       status byte = a new random byte R
 *   18 first pwd    payload[i] = psw[i] ^ R: 00 right, 01 wrong, 02 none set
 *   1B second pwd   payload[i] = psw[i] ^ R: 00 right, 01 wrong
 *   1D root pwd     ASCII of ServerStandIn.rootPasswordFor(mac, hex(R)): 00 right, 01 wrong
 *   22 base app key 00 right, 01 wrong
 *   16 set / 19 change first pwd (plain ASCII): 00 done once unlocked, else 01
 *   23 clean [type] 01 app key, 02 first pwd, 03 second pwd back to default, 04 factory (key and
 *                   passwords back to default): 00 once the second-level or root password or
 *                   the base app key was right on this link, else 01
 *   1A preset second pwd (back to default): 00 after the root password, else 01
 *   07 rename       answered FF AA 07 00 07 (5 bytes); the board then advertises the new name.
 * Display pairing (20, 21) is a display's business: a board does not answer it.
 *
 * Time is android.os.SystemClock.elapsedRealtime(), the host's clock (under Robolectric the test's
 * clock); the state moves on whenever it is read or written to, by at most a minute at a time.
 *
 * Telink OTA (the stand-in com.telink.ota.ble.Device, OtaProfile): packets on service
 * 00010203-...-1912 are accepted and counted (START, DATA with CRC, END with the firmware CRC);
 * reads answer the number of DATA packets received (uint16 LE). After a good END the board
 * reboots (drops the link).
 */
package standin.board;

import android.os.SystemClock;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.Peripheral;
import com.telink.ota.ble.OtaProfile;

import standin.server.ServerStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Board implements Peripheral {

    public static final String SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";

    public static final int STATUS_OK = 0x00;
    public static final int STATUS_REFUSED = 0x80;

    /** Protection bits of the base info, in the app's order. */
    public static final int PROTECT_CELL_OV = 1;
    public static final int PROTECT_CELL_UV = 1 << 1;
    public static final int PROTECT_PACK_OV = 1 << 2;
    public static final int PROTECT_PACK_UV = 1 << 3;
    public static final int PROTECT_MOS_LOCK = 1 << 12;

    public static final int REG_NOMINAL_CAPACITY = 0x10;
    public static final int REG_CYCLE_CAPACITY = 0x11;
    public static final int REG_DATE = 0x15;
    public static final int REG_PACK_OV = 0x20;
    public static final int REG_PACK_UV = 0x22;
    public static final int REG_CELL_OV = 0x24;
    public static final int REG_CELL_UV = 0x26;
    public static final int REG_BALANCE_START = 0x2A;
    public static final int REG_BALANCE_WINDOW = 0x2B;
    public static final int REG_FUNCTION = 0x2D;
    public static final int REG_NTC = 0x2E;
    public static final int REG_CELL_COUNT = 0x2F;
    /** Extended address of the full (learned) capacity, 10 mAh. */
    public static final int FA_FULL_CAPACITY = 0x70;
    /** Extended addresses 0..FA_SHARED_END-1 are the classic registers FA_CLASSIC_OFFSET + a. */
    public static final int FA_SHARED_END = 0x50;
    public static final int FA_CLASSIC_OFFSET = 0x10;

    private static final int FUNCTION_BALANCE = 1 << 2;
    private static final int MAX_CELLS = 32;
    private static final int MAX_SENSORS = 8;
    private static final int PACKET_SIZE = 20;
    /** A partial write older than this is dropped when the next packet comes. */
    private static final long RX_STALE_MS = 3000;
    /** Longest time step the state moves in one go. */
    private static final long MAX_STEP_MS = 60000;
    /** Cell voltage change over the whole capacity, mV. */
    private static final int CELL_SWING_MV = 400;
    private static final int BALANCE_CURRENT = 5;

    private final Random random = new Random();

    private String name;
    private final String mac;
    private int rssi;
    private boolean available = true;

    private String appKey = "LEAPP1";
    private String defaultAppKey = "LEAPP1";
    private String baseAppKey = "LEBASE";
    private String firstPassword;
    private String secondPassword = "654321";
    private String defaultSecondPassword = "654321";

    private int icType;
    private int softwareVersion = 0x21;
    private boolean oldFirmware;
    private int humidity = 45;
    private int alarm;

    private final int[] cellBase = new int[MAX_CELLS];
    private final int[] cellOffset = new int[MAX_CELLS];
    private final int[] resistance = new int[MAX_CELLS];
    private double remainingAtBase;
    private final int[] tempBase = new int[MAX_SENSORS];
    private final int[] tempOffset = new int[MAX_SENSORS];

    /** Current the load or charger draws, 10 mA (charge positive). */
    private int load;
    /** Calibration: added to the measured current, 10 mA. */
    private int currentOffset;
    /** 10 mAh. */
    private double remaining;
    private double dischargedSinceCycle;
    private int cycles;
    private boolean chargeOn = true;
    private boolean dischargeOn = true;
    private int protection;
    private boolean factoryMode;

    private final int[] regs = new int[0x100];
    private final Map<Integer, Integer> extended = new HashMap<>();
    private final Map<Integer, byte[]> strings = new HashMap<>();

    private long lastUpdate = SystemClock.elapsedRealtime();

    // Link session (cleared on connect and disconnect).
    private boolean appKeyOk;
    private boolean firstOk;
    private boolean secondOk;
    private boolean rootOk;
    private boolean baseKeyOk;
    private int lastRandom = -1;
    private byte[] rx = new byte[0];
    private long rxTime;

    // Test and tool hooks.
    private int framesToDrop;
    private final List<byte[]> framesReceived = new ArrayList<>();

    // OTA.
    private int otaLength = -1;
    private int otaPackets;
    private int otaErrors;
    private ByteArrayOutputStream otaData = new ByteArrayOutputStream();
    private boolean otaDone;

    /**
     * A board with cells cells at about cellMv each (a small fixed spread is added), capacity in
     * Ah, state of charge soc %, the given current (A, charge positive) and chemistry limits.
     */
    public Board(String name, String mac, int rssi, int cells, int cellMv, int capacityAh, int soc,
                 float currentA, boolean lithiumIronPhosphate) {
        this.name = name;
        this.mac = mac.toUpperCase(Locale.ROOT);
        this.rssi = rssi;
        int[] spread = {0, 23, 9, -6, 14, -3, 7, 18, -9, 4, 11, -1, 16, 2, -4, 8};
        for (int i = 0; i < MAX_CELLS; i++) {
            cellBase[i] = cellMv + spread[i % spread.length];
            resistance[i] = 20 + (i * 7) % 15;
        }
        int capacity = capacityAh * 100;
        regs[REG_NOMINAL_CAPACITY] = capacity;
        regs[REG_CYCLE_CAPACITY] = capacity * 8 / 10;
        regs[0x12] = lithiumIronPhosphate ? 3600 : 4200;
        regs[0x13] = lithiumIronPhosphate ? 2500 : 3000;
        regs[0x14] = 3;
        regs[REG_DATE] = ((2024 - 2000) << 9) | (3 << 5) | 18;
        regs[0x16] = 1000 + (mac.hashCode() & 0x3FF);
        regs[0x17] = 0;
        int[] temps = {3231, 3181, 2731, 2781, 3331, 3231, 2531, 2581};
        System.arraycopy(temps, 0, regs, 0x18, temps.length);
        int cellOv = lithiumIronPhosphate ? 3650 : 4250;
        int cellUv = lithiumIronPhosphate ? 2500 : 2800;
        regs[REG_PACK_OV] = cellOv * cells / 10;
        regs[0x21] = (cellOv - 150) * cells / 10;
        regs[REG_PACK_UV] = cellUv * cells / 10;
        regs[0x23] = (cellUv + 200) * cells / 10;
        regs[REG_CELL_OV] = cellOv;
        regs[0x25] = cellOv - 150;
        regs[REG_CELL_UV] = cellUv;
        regs[0x27] = cellUv + 200;
        regs[0x28] = capacityAh * 100;
        regs[0x29] = (-capacityAh * 150) & 0xFFFF;
        regs[REG_BALANCE_START] = lithiumIronPhosphate ? 3000 : 3400;
        regs[REG_BALANCE_WINDOW] = 20;
        regs[0x2C] = 10;
        regs[REG_FUNCTION] = 0x0001;
        regs[REG_NTC] = 0x0007;
        regs[REG_CELL_COUNT] = cells;
        int[] points = lithiumIronPhosphate ? new int[]{3300, 3270, 3250, 3200} : new int[]{3900, 3750, 3650, 3550};
        System.arraycopy(points, 0, regs, 0x32, points.length);
        regs[0x36] = cellOv + 150;
        regs[0x37] = cellUv - 200;
        regs[0x38] = 0x0A0A;
        regs[0x39] = 0x0202;
        for (int r = 0x3A; r <= 0x3F; r++) {
            regs[r] = 0x0202;
        }
        int[] morePoints = lithiumIronPhosphate ? new int[]{3350, 3280, 3260, 3220, 3100, 3400}
                : new int[]{4000, 3800, 3700, 3600, 3450, 4150};
        System.arraycopy(morePoints, 0, regs, 0x42, morePoints.length);
        extended.put(FA_FULL_CAPACITY, capacity * 98 / 100);
        extended.put(0x71, 600);
        extended.put(0x75, 0);
        extended.put(0x76, capacityAh);
        extended.put(0x77, capacityAh / 2);
        extended.put(0x78, capacityAh * cellMv * cells / 1000);
        extended.put(0x79, 100);
        extended.put(0x7A, 3600);
        for (int i = 0; i < 6; i++) {
            extended.put(0x6A + i, points[i % points.length] - 50 * (i / points.length));
        }
        String hexMac = this.mac.replace(":", "");
        for (int i = 0; i < 6; i++) {
            extended.put(0xAA + i, i < 3 ? Integer.parseInt(hexMac.substring(4 * i, 4 * i + 4), 16) : 0);
        }
        putExtendedText(0xB0, 16, (lithiumIronPhosphate ? "LE-SP" : "LE-NM") + String.format(Locale.ROOT, "%02dS%03dA", cells, capacityAh));
        strings.put(0xA0, lengthPrefixed("Little Elephant"));
        strings.put(0xA1, lengthPrefixed(name));
        strings.put(0xA2, lengthPrefixed("LE" + String.format(Locale.ROOT, "%06d", regs[0x16])));
        tempBase[0] = 2984;
        tempBase[1] = 2972;
        tempBase[2] = 2977;
        for (int i = 3; i < MAX_SENSORS; i++) {
            tempBase[i] = 2970 + i;
        }
        remaining = fullCapacity() * Math.max(0, Math.min(100, soc)) / 100.0;
        remainingAtBase = remaining;
        load = Math.round(currentA * 100);
    }

    // ---------------------------------------------------------------- Peripheral

    @Override
    public synchronized String getName() {
        return name;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public synchronized int getRssi() {
        return rssi;
    }

    @Override
    public UUID[] getServiceUuids() {
        return new UUID[]{UUID.fromString(SERVICE_UUID), OtaProfile.SERVICE_UUID};
    }

    @Override
    public synchronized boolean isAvailable() {
        return available;
    }

    @Override
    public synchronized void onConnected() {
        clearSession();
    }

    @Override
    public synchronized void onDisconnected() {
        clearSession();
    }

    @Override
    public void onWrite(String serviceUuid, String charUuid, byte[] packet) {
        List<byte[]> out = new ArrayList<>();
        boolean reboot;
        synchronized (this) {
            advance();
            if (OtaProfile.SERVICE_UUID.toString().equalsIgnoreCase(serviceUuid)) {
                reboot = otaWrite(packet);
            } else {
                reboot = false;
                if (SERVICE_UUID.equalsIgnoreCase(serviceUuid) && WRITE_UUID.equalsIgnoreCase(charUuid)) {
                    receive(packet, out);
                }
            }
        }
        for (byte[] notification : out) {
            BleManager.getInstance().sendNotification(this, SERVICE_UUID, NOTIFY_UUID, notification);
        }
        if (reboot) {
            BleManager.getInstance().dropConnection(this);
        }
    }

    @Override
    public synchronized byte[] onRead(String serviceUuid, String charUuid) {
        if (OtaProfile.SERVICE_UUID.toString().equalsIgnoreCase(serviceUuid)) {
            return new byte[]{(byte) otaPackets, (byte) (otaPackets >>> 8)};
        }
        return null;
    }

    // ---------------------------------------------------------------- frames in

    /** Joins packets into frames and answers each complete one into out. */
    private void receive(byte[] packet, List<byte[]> out) {
        long now = SystemClock.elapsedRealtime();
        if (rx.length > 0 && Math.abs(now - rxTime) > RX_STALE_MS) {
            rx = new byte[0];
        }
        rxTime = now;
        if (rx.length > 0 && isWholeModuleFrame(packet)) {
            // A module command written between the packets of a split DD frame.
            framesReceived.add(packet.clone());
            byte[] reply = moduleFrame(packet);
            if (reply != null) {
                out.add(reply);
            }
            return;
        }
        rx = concat(rx, packet);
        while (rx.length > 0) {
            int head = rx[0] & 0xFF;
            boolean dd = head == 0xDD;
            boolean module = head == 0xFF && (rx.length < 2 || (rx[1] & 0xFF) == 0xAA);
            if (!dd && !module) {
                int next = 1;
                while (next < rx.length && (rx[next] & 0xFF) != 0xDD && (rx[next] & 0xFF) != 0xFF) {
                    next++;
                }
                rx = Arrays.copyOfRange(rx, next, rx.length);
                continue;
            }
            if (rx.length < 4) {
                return;
            }
            int total = (dd ? 7 : 5) + (rx[3] & 0xFF);
            if (rx.length < total) {
                return;
            }
            byte[] frame = Arrays.copyOfRange(rx, 0, total);
            rx = Arrays.copyOfRange(rx, total, rx.length);
            framesReceived.add(frame.clone());
            if (framesToDrop > 0) {
                framesToDrop--;
                continue;
            }
            if (dd) {
                byte[] reply = ddFrame(frame);
                if (reply != null) {
                    splitInto(reply, out);
                }
            } else {
                byte[] reply = moduleFrame(frame);
                if (reply != null) {
                    out.add(reply);
                }
            }
        }
    }

    private static boolean isWholeModuleFrame(byte[] p) {
        if (p.length < 5 || (p[0] & 0xFF) != 0xFF || (p[1] & 0xFF) != 0xAA || p.length != 5 + (p[3] & 0xFF)) {
            return false;
        }
        int sum = 0;
        for (int i = 2; i < p.length - 1; i++) {
            sum += p[i] & 0xFF;
        }
        return (sum & 0xFF) == (p[p.length - 1] & 0xFF);
    }

    /** The answer to one DD frame, or null when the frame is not valid. */
    private byte[] ddFrame(byte[] f) {
        int len = f[3] & 0xFF;
        if ((f[f.length - 1] & 0xFF) != 0x77) {
            return null;
        }
        int sum = (f[2] & 0xFF) + len;
        for (int i = 4; i < 4 + len; i++) {
            sum += f[i] & 0xFF;
        }
        int chk = (0x10000 - sum) & 0xFFFF;
        if ((f[4 + len] & 0xFF) != chk >> 8 || (f[5 + len] & 0xFF) != (chk & 0xFF)) {
            return null;
        }
        int mode = f[1] & 0xFF;
        int cmd = f[2] & 0xFF;
        byte[] c = Arrays.copyOfRange(f, 4, 4 + len);
        if (mode == 0xA5) {
            return read(cmd, c);
        }
        if (mode == 0x5A) {
            return write(cmd, c);
        }
        return null;
    }

    private byte[] read(int cmd, byte[] c) {
        switch (cmd) {
            case 0x03:
                return reply(cmd, STATUS_OK, baseInfo());
            case 0x04: {
                int[] cells = cells();
                Bytes b = new Bytes();
                for (int v : cells) {
                    b.u16(v);
                }
                return reply(cmd, STATUS_OK, b.get());
            }
            case 0x00:
                return reply(cmd, STATUS_OK, new Bytes().u16(icType).get());
            case 0xF6: {
                Bytes b = new Bytes();
                for (int i = 0; i < cellCount(); i++) {
                    b.u16(resistance[i]);
                }
                return reply(cmd, STATUS_OK, b.get());
            }
            case 0xFA: {
                if (c.length < 3) {
                    return reply(cmd, STATUS_REFUSED, new byte[0]);
                }
                int address = ((c[0] & 0xFF) << 8) | (c[1] & 0xFF);
                int count = c[2] & 0xFF;
                if (3 + 2 * count > 255) {
                    return reply(cmd, STATUS_REFUSED, Arrays.copyOf(c, 3));
                }
                Bytes b = new Bytes().bytes(Arrays.copyOf(c, 3));
                for (int i = 0; i < count; i++) {
                    b.u16(extendedWord(address + i));
                }
                return reply(cmd, STATUS_OK, b.get());
            }
            default:
                if (strings.containsKey(cmd)) {
                    return reply(cmd, STATUS_OK, strings.get(cmd));
                }
                return reply(cmd, STATUS_OK, new Bytes().u16(regs[cmd]).get());
        }
    }

    private byte[] write(int cmd, byte[] c) {
        switch (cmd) {
            case 0x00:
                factoryMode = c.length == 2 && (c[0] & 0xFF) == 0x56 && (c[1] & 0xFF) == 0x78;
                return reply(cmd, factoryMode ? STATUS_OK : STATUS_REFUSED, new byte[0]);
            case 0x01:
                factoryMode = false;
                return reply(cmd, STATUS_OK, new byte[0]);
            case 0x0A:
                return reply(cmd, control(c.length > 0 ? c[0] & 0xFF : 0) ? STATUS_OK : STATUS_REFUSED, new byte[0]);
            case 0xFB: {
                if (c.length < 2) {
                    return reply(cmd, STATUS_REFUSED, new byte[0]);
                }
                boolean on = (c[1] & 0xFF) != 0x01;
                if ((c[0] & 0xFF) == 0x01) {
                    chargeOn = on;
                } else {
                    dischargeOn = on;
                }
                return reply(cmd, STATUS_OK, new byte[0]);
            }
            case 0xE1: {
                int bits = c.length > 0 ? c[c.length - 1] & 0xFF : 0;
                chargeOn = (bits & 0x01) == 0;
                dischargeOn = (bits & 0x02) == 0;
                return reply(cmd, STATUS_OK, new byte[0]);
            }
            case 0xAD:
            case 0xAE:
            case 0xAF: {
                if (c.length < 2) {
                    return reply(cmd, STATUS_REFUSED, new byte[0]);
                }
                int value = ((c[0] & 0xFF) << 8) | (c[1] & 0xFF);
                int wanted = cmd == 0xAD ? 0 : cmd == 0xAE ? value : -value;
                currentOffset = wanted - flowingCurrent();
                return reply(cmd, STATUS_OK, new byte[0]);
            }
            case 0xFA: {
                if (c.length < 3) {
                    return reply(cmd, STATUS_REFUSED, new byte[0]);
                }
                int address = ((c[0] & 0xFF) << 8) | (c[1] & 0xFF);
                int count = c[2] & 0xFF;
                if (c.length < 3 + 2 * count) {
                    return reply(cmd, STATUS_REFUSED, Arrays.copyOf(c, 3));
                }
                for (int i = 0; i < count; i++) {
                    setExtendedWord(address + i, ((c[3 + 2 * i] & 0xFF) << 8) | (c[4 + 2 * i] & 0xFF));
                }
                return reply(cmd, STATUS_OK, c);
            }
            case 0xF6: {
                for (int i = 0; i + 1 < c.length && i / 2 < MAX_CELLS; i += 2) {
                    resistance[i / 2] = (short) (((c[i] & 0xFF) << 8) | (c[i + 1] & 0xFF));
                }
                return reply(cmd, STATUS_OK, new byte[0]);
            }
            case 0xA0:
            case 0xA1:
            case 0xA2:
                if (c.length < 1 || (c[0] & 0xFF) != c.length - 1) {
                    return reply(cmd, STATUS_REFUSED, new byte[0]);
                }
                strings.put(cmd, c.clone());
                return reply(cmd, STATUS_OK, c);
            default:
                if (cmd >= 0xB0 && cmd < 0xB0 + MAX_CELLS) {
                    int cell = cmd - 0xB0;
                    if (cell >= cellCount() || c.length < 2) {
                        return reply(cmd, STATUS_REFUSED, new byte[0]);
                    }
                    cellOffset[cell] += (((c[0] & 0xFF) << 8) | (c[1] & 0xFF)) - cellMv(cell);
                    return reply(cmd, STATUS_OK, new byte[0]);
                }
                if (cmd >= 0xD0 && cmd < 0xD0 + MAX_SENSORS) {
                    int sensor = cmd - 0xD0;
                    if (sensor >= sensorCount() || c.length < 2) {
                        return reply(cmd, STATUS_REFUSED, new byte[0]);
                    }
                    tempOffset[sensor] += (((c[0] & 0xFF) << 8) | (c[1] & 0xFF)) - temperature(sensor);
                    return reply(cmd, STATUS_OK, new byte[0]);
                }
                if (c.length != 2) {
                    return reply(cmd, STATUS_REFUSED, new byte[0]);
                }
                setRegister(cmd, ((c[0] & 0xFF) << 8) | (c[1] & 0xFF));
                return reply(cmd, STATUS_OK, new Bytes().u16(regs[cmd]).get());
        }
    }

    private boolean control(int op) {
        switch (op) {
            case 0x01:
                remaining = fullCapacity();
                return true;
            case 0x04:
                protection = 0;
                alarm = 0;
                return true;
            case 0x07:
                regs[REG_FUNCTION] |= FUNCTION_BALANCE;
                return true;
            case 0x02:
            case 0x03:
            case 0x05:
            case 0x06:
                return true;
            default:
                return false;
        }
    }

    /** The report or answer to one FF AA frame, or null for none. */
    private byte[] moduleFrame(byte[] f) {
        int cmd = f[2] & 0xFF;
        int len = f[3] & 0xFF;
        int sum = cmd + len;
        for (int i = 4; i < 4 + len; i++) {
            sum += f[i] & 0xFF;
        }
        if ((sum & 0xFF) != (f[f.length - 1] & 0xFF)) {
            return null;
        }
        byte[] p = Arrays.copyOfRange(f, 4, 4 + len);
        switch (cmd) {
            case 0x15: {
                String key = ascii(p);
                if (appKey == null) {
                    appKey = key;
                } else if (!appKey.equals(key)) {
                    appKeyOk = false;
                    return report(cmd, 0x01);
                }
                appKeyOk = true;
                return report(cmd, firstPassword == null ? 0x02 : 0x00);
            }
            case 0x17:
                lastRandom = random.nextInt(256);
                return report(cmd, lastRandom);
            case 0x18:
                if (firstPassword == null) {
                    return report(cmd, 0x02);
                }
                firstOk = matchesMixed(p, firstPassword);
                return report(cmd, firstOk ? 0x00 : 0x01);
            case 0x1B:
                secondOk = matchesMixed(p, secondPassword);
                return report(cmd, secondOk ? 0x00 : 0x01);
            case 0x1D:
                rootOk = lastRandom >= 0 && ascii(p).equals(
                        ServerStandIn.rootPasswordFor(mac, String.format(Locale.ROOT, "%02X", lastRandom)));
                return report(cmd, rootOk ? 0x00 : 0x01);
            case 0x22:
                baseKeyOk = baseAppKey.equals(ascii(p));
                return report(cmd, baseKeyOk ? 0x00 : 0x01);
            case 0x16:
            case 0x19:
                if (!unlocked() || p.length != 6) {
                    return report(cmd, 0x01);
                }
                firstPassword = ascii(p);
                firstOk = true;
                return report(cmd, 0x00);
            case 0x23:
                if (!(secondOk || rootOk || baseKeyOk) || p.length != 1) {
                    return report(cmd, 0x01);
                }
                switch (p[0]) {
                    case 0x01:
                        appKey = null;
                        break;
                    case 0x02:
                        firstPassword = null;
                        break;
                    case 0x03:
                        secondPassword = defaultSecondPassword;
                        break;
                    case 0x04:
                        appKey = defaultAppKey;
                        firstPassword = null;
                        secondPassword = defaultSecondPassword;
                        break;
                    default:
                        return report(cmd, 0x01);
                }
                return report(cmd, 0x00);
            case 0x1A:
                if (!rootOk) {
                    return report(cmd, 0x01);
                }
                secondPassword = defaultSecondPassword;
                return report(cmd, 0x00);
            case 0x07:
                name = new String(p, StandardCharsets.UTF_8);
                return new byte[]{(byte) 0xFF, (byte) 0xAA, 0x07, 0x00, 0x07};
            default:
                return null;
        }
    }

    /** True when the OTA ended well (the board then reboots). */
    private boolean otaWrite(byte[] p) {
        if (p.length == OtaProfile.COMMAND_PACKET_LENGTH && (p[1] & 0xFF) == 0xFF) {
            int opcode = OtaProfile.getUint16(p, 0);
            if (opcode == OtaProfile.OPCODE_START) {
                otaLength = OtaProfile.getUint16(p, 2) | (OtaProfile.getUint16(p, 4) << 16);
                otaPackets = 0;
                otaErrors = 0;
                otaDone = false;
                otaData = new ByteArrayOutputStream();
            } else if (opcode == OtaProfile.OPCODE_END && otaLength >= 0) {
                byte[] firmware = Arrays.copyOf(otaData.toByteArray(), otaLength);
                otaDone = otaErrors == 0
                        && OtaProfile.getUint16(p, 2) == otaPackets - 1
                        && otaData.size() >= otaLength
                        && OtaProfile.getUint16(p, 4) == OtaProfile.crc16(firmware, 0, firmware.length);
                otaLength = -1;
                return otaDone;
            }
        } else if (p.length == OtaProfile.DATA_PACKET_LENGTH && otaLength >= 0) {
            boolean crcOk = OtaProfile.getUint16(p, 18) == OtaProfile.crc16(p, 0, 18);
            if (crcOk && OtaProfile.getUint16(p, 0) == otaPackets) {
                otaData.write(p, 2, OtaProfile.DATA_SIZE);
                otaPackets++;
            } else {
                otaErrors++;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- live values

    /** Moves the state on to now: current flows, cycles count, limits latch protections. */
    private void advance() {
        long now = SystemClock.elapsedRealtime();
        long dt = Math.min(Math.max(now - lastUpdate, 0), MAX_STEP_MS);
        lastUpdate = now;
        if (dt > 0) {
            double delta = flowingCurrent() * dt / 3600000.0;
            remaining = Math.max(0, Math.min(fullCapacity(), remaining + delta));
            if (delta < 0) {
                dischargedSinceCycle -= delta;
                int cycleCapacity = Math.max(regs[REG_CYCLE_CAPACITY], 1);
                while (dischargedSinceCycle >= cycleCapacity) {
                    dischargedSinceCycle -= cycleCapacity;
                    cycles++;
                }
            }
        }
        int[] cells = cells();
        int max = 0;
        int min = Integer.MAX_VALUE;
        int pack = 0;
        for (int v : cells) {
            max = Math.max(max, v);
            min = Math.min(min, v);
            pack += v;
        }
        if (max >= regs[REG_CELL_OV]) {
            protection |= PROTECT_CELL_OV;
        }
        if (min <= regs[REG_CELL_UV]) {
            protection |= PROTECT_CELL_UV;
        }
        if (pack / 10 >= regs[REG_PACK_OV]) {
            protection |= PROTECT_PACK_OV;
        }
        if (pack / 10 <= regs[REG_PACK_UV]) {
            protection |= PROTECT_PACK_UV;
        }
    }

    /** The current that really flows, 10 mA: none through a switched-off MOS or past full/empty. */
    private int flowingCurrent() {
        if (load > 0 && (!chargeOn || remaining >= fullCapacity())) {
            return 0;
        }
        if (load < 0 && (!dischargeOn || remaining <= 0)) {
            return 0;
        }
        return load;
    }

    private int cellCount() {
        return Math.max(1, Math.min(MAX_CELLS, regs[REG_CELL_COUNT]));
    }

    private int sensorCount() {
        return Math.min(MAX_SENSORS, Integer.bitCount(regs[REG_NTC] & 0xFF));
    }

    private int fullCapacity() {
        return Math.max(1, extendedWord(FA_FULL_CAPACITY));
    }

    private int cellMv(int i) {
        int drift = (int) Math.round((remaining - remainingAtBase) * CELL_SWING_MV / fullCapacity());
        return cellBase[i] + drift + cellOffset[i];
    }

    private int[] cells() {
        int[] cells = new int[cellCount()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cellMv(i);
        }
        return cells;
    }

    /** 0.1 K; the MOS sensor (0) warms with the current, 0.2 K per A. */
    private int temperature(int i) {
        int warm = i == 0 ? Math.abs(flowingCurrent()) / 50 : 0;
        return tempBase[i] + warm + tempOffset[i];
    }

    private int soc() {
        return (int) Math.max(0, Math.min(100, Math.round(remaining * 100 / fullCapacity())));
    }

    /** Cell i+1 is bit i; cells above the lowest by more than the window balance. */
    private int balanceBits(int[] cells) {
        if ((regs[REG_FUNCTION] & FUNCTION_BALANCE) == 0) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int v : cells) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max < regs[REG_BALANCE_START]) {
            return 0;
        }
        int bits = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] > min + regs[REG_BALANCE_WINDOW]) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    private int protectionBits() {
        return protection | (chargeOn && dischargeOn ? 0 : PROTECT_MOS_LOCK);
    }

    private byte[] baseInfo() {
        int[] cells = cells();
        int pack = 0;
        for (int v : cells) {
            pack += v;
        }
        int balance = balanceBits(cells);
        int sensors = sensorCount();
        Bytes b = new Bytes()
                .u16(pack / 10)
                .u16(flowingCurrent() + currentOffset)
                .u16((int) Math.round(remaining))
                .u16(regs[REG_NOMINAL_CAPACITY])
                .u16(cycles)
                .u16(regs[REG_DATE])
                .u8(balance >> 8).u8(balance).u8(balance >> 24).u8(balance >> 16)
                .u16(protectionBits())
                .u8(softwareVersion)
                .u8(soc())
                .u8((chargeOn ? 1 : 0) | (dischargeOn ? 2 : 0))
                .u8(cells.length)
                .u8(sensors);
        for (int i = 0; i < sensors; i++) {
            b.u16(temperature(i));
        }
        if (!oldFirmware) {
            b.u8(humidity).u16(alarm).u16(fullCapacity()).u16(balance == 0 ? 0 : BALANCE_CURRENT);
        }
        return b.get();
    }

    // ---------------------------------------------------------------- registers

    private int extendedWord(int address) {
        if (address < FA_SHARED_END) {
            return regs[FA_CLASSIC_OFFSET + address];
        }
        Integer word = extended.get(address);
        return word == null ? 0 : word;
    }

    private void setExtendedWord(int address, int word) {
        if (address < FA_SHARED_END) {
            setRegister(FA_CLASSIC_OFFSET + address, word);
        } else {
            extended.put(address, word & 0xFFFF);
            remaining = Math.min(remaining, fullCapacity());
        }
    }

    private void setRegister(int register, int word) {
        regs[register & 0xFF] = word & 0xFFFF;
    }

    private void putExtendedText(int address, int bytes, String text) {
        byte[] t = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), bytes);
        for (int i = 0; i < bytes; i += 2) {
            extended.put(address + i / 2, ((t[i] & 0xFF) << 8) | (t[i + 1] & 0xFF));
        }
    }

    // ---------------------------------------------------------------- frames out

    /** DD cmd status len data chkHi chkLo 77. */
    static byte[] reply(int cmd, int status, byte[] data) {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xDD;
        f[1] = (byte) cmd;
        f[2] = (byte) status;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = status + data.length;
        for (byte d : data) {
            sum += d & 0xFF;
        }
        int chk = (0x10000 - sum) & 0xFFFF;
        f[f.length - 3] = (byte) (chk >> 8);
        f[f.length - 2] = (byte) chk;
        f[f.length - 1] = 0x77;
        return f;
    }

    /** FF AA cmd 01 status cs. */
    static byte[] report(int cmd, int status) {
        return new byte[]{(byte) 0xFF, (byte) 0xAA, (byte) cmd, 0x01, (byte) status, (byte) (cmd + 1 + status)};
    }

    /** 20-byte notifications; a last piece of 6 bytes starting FF AA is avoided. */
    private static void splitInto(byte[] frame, List<byte[]> out) {
        int from = 0;
        while (from < frame.length) {
            int size = Math.min(PACKET_SIZE, frame.length - from);
            int rest = frame.length - from - size;
            if (rest == 6 && (frame[from + size] & 0xFF) == 0xFF && (frame[from + size + 1] & 0xFF) == 0xAA) {
                size--;
            }
            out.add(Arrays.copyOfRange(frame, from, from + size));
            from += size;
        }
    }

    // ---------------------------------------------------------------- session

    private void clearSession() {
        appKeyOk = false;
        firstOk = false;
        secondOk = false;
        rootOk = false;
        baseKeyOk = false;
        lastRandom = -1;
        rx = new byte[0];
        factoryMode = false;
    }

    private boolean unlocked() {
        return appKeyOk && (firstPassword == null || firstOk || secondOk || rootOk);
    }

    private boolean matchesMixed(byte[] payload, String password) {
        if (lastRandom < 0 || password == null || payload.length != password.length()) {
            return false;
        }
        for (int i = 0; i < payload.length; i++) {
            if (((payload[i] ^ lastRandom) & 0xFF) != password.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static String ascii(byte[] p) {
        return new String(p, StandardCharsets.US_ASCII);
    }

    private static byte[] lengthPrefixed(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[t.length + 1];
        out[0] = (byte) t.length;
        System.arraycopy(t, 0, out, 1, t.length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---------------------------------------------------------------- state for tests and tools

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Out of range (false) or back; going away while connected drops the link. */
    public void setAvailable(boolean available) {
        synchronized (this) {
            this.available = available;
        }
        if (!available) {
            BleManager.getInstance().dropConnection(this);
        }
    }

    /** First-level password (6 characters), or null for none. */
    public synchronized void setFirstPassword(String password) {
        firstPassword = password;
    }

    public synchronized String getFirstPassword() {
        return firstPassword;
    }

    public synchronized void setSecondPassword(String password) {
        secondPassword = password;
    }

    public synchronized String getSecondPassword() {
        return secondPassword;
    }

    /** The key the module expects (null: cleared, it accepts and keeps the next one). */
    public synchronized void setAppKey(String key) {
        appKey = key;
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    public synchronized void setBaseAppKey(String key) {
        baseAppKey = key;
    }

    public synchronized void setIcType(int type) {
        icType = type;
    }

    public synchronized void setSoftwareVersion(int version) {
        softwareVersion = version & 0xFF;
    }

    public synchronized int getSoftwareVersion() {
        return softwareVersion;
    }

    /** Old firmware leaves the extension out of the base info. */
    public synchronized void setOldFirmware(boolean old) {
        oldFirmware = old;
    }

    public synchronized boolean isOldFirmware() {
        return oldFirmware;
    }

    /** The current drawn (negative) or charged (positive), A. */
    public synchronized void setCurrent(float amps) {
        advance();
        load = Math.round(amps * 100);
    }

    /** The current the board reports now, A. */
    public synchronized float getCurrent() {
        advance();
        return (flowingCurrent() + currentOffset) / 100f;
    }

    /** Cell voltages the board reports now, mV. */
    public synchronized int[] getCells() {
        advance();
        return cells();
    }

    /** Sets cell i's reported voltage now, mV (as a new base; calibration offsets stay). */
    public synchronized void setCell(int i, int mv) {
        advance();
        cellBase[i] += mv - cellMv(i);
    }

    /** Remaining capacity, Ah. */
    public synchronized float getRemaining() {
        advance();
        return (float) (remaining / 100);
    }

    public synchronized void setRemaining(float ah) {
        advance();
        remaining = Math.max(0, Math.min(fullCapacity(), ah * 100));
    }

    public synchronized int getSoc() {
        advance();
        return soc();
    }

    public synchronized int getCycles() {
        return cycles;
    }

    public synchronized void setCycles(int cycles) {
        this.cycles = cycles;
    }

    /** Temperature of sensor i (0 = MOS), degrees C. */
    public synchronized float getTemperature(int i) {
        return (temperature(i) - 2731) / 10f;
    }

    public synchronized boolean isChargeOn() {
        return chargeOn;
    }

    public synchronized boolean isDischargeOn() {
        return dischargeOn;
    }

    public synchronized void setSwitches(boolean charge, boolean discharge) {
        advance();
        chargeOn = charge;
        dischargeOn = discharge;
    }

    public synchronized boolean isBalancing() {
        advance();
        return balanceBits(cells()) != 0;
    }

    /** Protection bits as the base info reports them (bit 0 cell over-voltage ... 12 MOS lock). */
    public synchronized int getProtection() {
        advance();
        return protectionBits();
    }

    /** Latches protection bits (cleared by the app's "clear alarm"). */
    public synchronized void raiseProtection(int bits) {
        protection |= bits;
    }

    public synchronized boolean isFactoryMode() {
        return factoryMode;
    }

    /** Classic register (2 bytes). */
    public synchronized int getRegister(int register) {
        return regs[register & 0xFF];
    }

    /** Extended (FA) register. */
    public synchronized int getExtended(int address) {
        return extendedWord(address);
    }

    /** String register 0xA0..0xA2, without its length byte. */
    public synchronized String getString(int register) {
        byte[] s = strings.get(register);
        return s == null ? null : new String(s, 1, s.length - 1, StandardCharsets.ISO_8859_1);
    }

    /** The next n complete frames are taken in but not answered (a lost reply). */
    public synchronized void dropNextFrames(int n) {
        framesToDrop = n;
    }

    /** Every complete frame written to ff02 so far (copies), answered or not. */
    public synchronized List<byte[]> getFramesReceived() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] f : framesReceived) {
            copy.add(f.clone());
        }
        return copy;
    }

    public synchronized void clearFramesReceived() {
        framesReceived.clear();
    }

    /** OTA: DATA packets taken in by the running or last update. */
    public synchronized int getOtaPackets() {
        return otaPackets;
    }

    /** OTA: the last update ended with a good END (length, order and CRCs right). */
    public synchronized boolean isOtaDone() {
        return otaDone;
    }

    @Override
    public synchronized String toString() {
        return name + " " + mac;
    }

    /** Big-endian byte builder. */
    private static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v & 0xFF);
            return this;
        }

        Bytes u16(int v) {
            out.write((v >> 8) & 0xFF);
            out.write(v & 0xFF);
            return this;
        }

        Bytes bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }
}
