// Stand-in for the display (a device: a BLE screen that shows a battery board's values once it is
// paired with that battery by MAC). It is a FastBle-stand-in Peripheral: register it with
// BleManager.getInstance().addPeripheral(display). It advertises the battery module's service
// 0000ff00 under its own name and MAC (scans for that service find it; it is not a battery, so
// isDeviceType is false), keeps which battery MAC it is paired with, and answers the app's display
// pairing frames (written to ff00/ff02, answered as one notification on ff01), as described in
// /tmp/team/bleutils-protocol.md, "Queued commands (display pairing)":
//   query  FF AA 20 00 20           -> FF AA 20 07 mac[6] online cs  (MAC all 00 when unpaired;
//                                      online 01 while the paired battery is in range and on)
//   pair   FF AA 21 06 mac[6] cs    -> FF AA 21 00 21 (the display then keeps that MAC; six 00
//                                      bytes unpair it); a malformed frame (payload not 6 bytes)
//                                      -> refusal FF AA 21 02 01 00 24
// Other frames, and frames with a wrong checksum, get no answer. The batteries it can reach are
// the Peripherals given to addBattery: the paired one is online while its isAvailable() is true.
package standin.display;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.Peripheral;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DisplayStandIn implements Peripheral {

    public static final String SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHAR = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHAR = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String NO_BATTERY = "00:00:00:00:00:00";

    private static final int CMD_QUERY_PAIR = 0x20;
    private static final int CMD_PAIR = 0x21;

    private final String name;
    private final String mac;
    private final Map<String, Peripheral> batteries = new LinkedHashMap<>();
    private volatile boolean on = true;
    private volatile String pairedMac = NO_BATTERY;
    /** Packets of a frame that came split (a frame starts with FF AA). */
    private byte[] pending = new byte[0];

    public DisplayStandIn(String name, String mac) {
        this.name = name;
        this.mac = mac.toUpperCase(Locale.US);
    }

    /** A battery board within the display's reach. */
    public synchronized void addBattery(Peripheral battery) {
        batteries.put(battery.getMac().toUpperCase(Locale.US), battery);
    }

    /** The MAC of the battery it is paired with, 00:00:00:00:00:00 when none. */
    public String getPairedMac() {
        return pairedMac;
    }

    /** Pairs it with a battery as if done earlier (the pairing survives power cycles). */
    public void setPairedMac(String batteryMac) {
        pairedMac = batteryMac.toUpperCase(Locale.US);
    }

    /** Switches the display on or off; switching off drops its link to the app. */
    public void setOn(boolean on) {
        this.on = on;
        if (!on) {
            BleManager.getInstance().dropConnection(this);
        }
    }

    /** True while the paired battery is one it can reach and that battery is on. */
    public synchronized boolean isBatteryOnline() {
        Peripheral battery = batteries.get(pairedMac);
        return !NO_BATTERY.equals(pairedMac) && battery != null && battery.isAvailable();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public int getRssi() {
        return -55;
    }

    @Override
    public UUID[] getServiceUuids() {
        return new UUID[]{UUID.fromString(SERVICE)};
    }

    @Override
    public boolean isAvailable() {
        return on;
    }

    @Override
    public boolean isDeviceType() {
        return false;
    }

    @Override
    public void onWrite(String serviceUuid, String charUuid, byte[] packet) {
        if (!SERVICE.equalsIgnoreCase(serviceUuid) || !WRITE_CHAR.equalsIgnoreCase(charUuid) || packet.length == 0) {
            return;
        }
        if (packet.length >= 2 && packet[0] == (byte) 0xFF && packet[1] == (byte) 0xAA) {
            pending = packet.clone();
        } else if (pending.length > 0) {
            byte[] joined = Arrays.copyOf(pending, pending.length + packet.length);
            System.arraycopy(packet, 0, joined, pending.length, packet.length);
            pending = joined;
        } else {
            return;
        }
        if (pending.length < 4 || pending.length < 5 + (pending[3] & 0xFF)) {
            return;
        }
        byte[] frame = Arrays.copyOf(pending, 5 + (pending[3] & 0xFF));
        pending = new byte[0];
        if (frame[frame.length - 1] != checksum(frame[2] & 0xFF, frame, 4, frame[3] & 0xFF)) {
            return;
        }
        int cmd = frame[2] & 0xFF;
        if (cmd == CMD_QUERY_PAIR) {
            byte[] payload = new byte[7];
            System.arraycopy(macBytes(pairedMac), 0, payload, 0, 6);
            payload[6] = (byte) (isBatteryOnline() ? 1 : 0);
            answer(CMD_QUERY_PAIR, payload);
        } else if (cmd == CMD_PAIR) {
            if ((frame[3] & 0xFF) != 6) {
                answer(CMD_PAIR, new byte[]{0x01, 0x00});
                return;
            }
            pairedMac = macText(Arrays.copyOfRange(frame, 4, 10));
            answer(CMD_PAIR, new byte[0]);
        }
    }

    private void answer(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checksum(cmd, frame, 4, payload.length);
        BleManager.getInstance().sendNotification(this, SERVICE, NOTIFY_CHAR, frame);
    }

    /** Low byte of cmd + len + the payload bytes. */
    private static byte checksum(int cmd, byte[] frame, int from, int len) {
        int sum = cmd + len;
        for (int i = from; i < from + len; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static byte[] macBytes(String mac) {
        String hex = mac.replace(":", "");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String macText(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
