/*
 * Robolectric tests that drive the app's temperature, balance, capacity and voltage, connection
 * resistance, function and system parameter screens against a simulated board and server, logged
 * in as the board's owner. Each test first calls connect, which stores the board address in the
 * mac field; the synced and syncedText helpers read the server's sync data for that address, so
 * they only work after connect. A test opens a screen, waits until the values read from the board
 * reach the server's sync data, types values or taps switches, and then checks three things: the
 * board's register, the exact write frame built by frame, and the sync that follows. Because
 * reads, writes and syncs finish asynchronously, every check goes through waitFor or a helper
 * built on it rather than reading once.
 */
package com.zalretro.little_elephant;

import static com.zalretro.little_elephant.ServerHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.ui.activity.BalanceSettingsActivity;
import com.zalretro.little_elephant.ui.activity.BalanceSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.CapacityVoltmeterActivity;
import com.zalretro.little_elephant.ui.activity.CapacityVoltmeterOldActivity;
import com.zalretro.little_elephant.ui.activity.ConnectResistanceActivity;
import com.zalretro.little_elephant.ui.activity.FunctionSettingActivity;
import com.zalretro.little_elephant.ui.activity.FunctionSettingOldActivity;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.SystemSettingsActivity;
import com.zalretro.little_elephant.ui.activity.SystemSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.TemperatureSettingsActivity;
import com.zalretro.little_elephant.ui.activity.TemperatureSettingsOldActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.IntSupplier;

import standin.board.Board;
import standin.board.BoardStandIn;
import standin.server.ServerState;

/**
 * The other parameter screens (temperature, balance, capacity and voltage, connection
 * resistance, function, system) against the board and server stand-ins, logged in as the owner
 * of the board: each Old screen opened from the Params tab of the running app (connected to the
 * old-firmware board), each other one started with its intent while connected to the
 * new-firmware board. Each test reads what the screen shows and syncs (106) after reading, sets
 * values, and checks what the board then holds, the frame the write sent and the sync after it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherParamsTest {

    /**
     * The board address that the old-firmware screens talk to; these screens use classic register
     * writes (registerWrite).
     */
    private static final String OLD = BoardStandIn.OPEN_BOARD_MAC;
    /**
     * The board address for the new-firmware screens; these write through the extended FA command
     * (extendedWrite) and the board answers through getExtended.
     */
    private static final String NEW = BoardStandIn.PASSWORD_BOARD_MAC;

    /**
     * Rebuilt for each test in setUp and closed in tearDown, so no server, board connection or
     * activity carries over between tests.
     */
    private ServerHarness h;
    private ActivityController<MainV2Activity> mainController;
    private MainV2Activity main;
    private ServerState.Account account;
    /**
     * Set by connect and read by synced and syncedText to find this board's sync data on the
     * server.
     */
    private String mac;

    @Before
    public void setUp() throws Exception {
        // The harness has to exist before anything else, since launch and connectApp both depend
        // on it.
        h = new ServerHarness();
        mainController = h.launch();
        main = mainController.get();
        h.connectApp();
        // Registers a fresh account on the server for each test; connect later binds the board to
        // this account, which makes the test user its owner.
        account = h.server.getState().register("pat@x.org", "secret1", "en-US");
        // Storing a valid server token, the name and the email in SPUtils makes the app act as if
        // it were already logged in, so the tests never go through a login screen.
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, h.server.getState().newToken(account));
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserName, account.name);
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserEmail, "pat@x.org");
    }

    @After
    public void tearDown() {
        // Closes the harness so the next test starts from a new server and board.
        h.close();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Connects the board as its owner does: bound to the account, its first-level password saved
     * by an earlier connect (the old board gets one too, as the Params tab lists the system
     * settings only then); waits for the permissions, the root password and the board's base info.
     */
    private Board connect(String board) throws InterruptedException {
        // This must be set before anything below, because synced, syncedText and the wait messages
        // all read mac.
        mac = board;
        BoardStandIn.switchOn();
        Board b = BoardStandIn.board(mac);
        // Both boards get the first-level password. Saving the same value under the mac key in
        // SPUtils is how the app finds it, which lets the connect go through without a prompt.
        b.setFirstPassword(BoardStandIn.PASSWORD);
        h.server.getState().bind(mac, account);
        SPUtils.getInstance().put(mac, BoardStandIn.PASSWORD);
        h.connectBoard(mainController, mac);
        // Each wait message is built once, at the call, so text such as the status shown in the
        // next wait reflects the value before waiting, not at timeout.
        waitFor("the board's permissions", () -> SPUtils.getInstance().getBoolean(Constant_xx.SP_KEY_BLE_Auth));
        // Either status is accepted here. Only the new-firmware system test later waits for 10009
        // in particular.
        waitFor("the first-level password (status " + BleUtils.blePswStatus + ")",
                () -> BleUtils.blePswStatus == 10004 || BleUtils.blePswStatus == 10009);
        // The cell count is read once, outside the lambda. The wait ends when the base info's
        // serial field equals that count, which the code treats as the sign that the base info
        // read has answered.
        int cells = b.getCells().length;
        waitFor("the board's base info", () -> BluetoothUtil.getInstance().getBaseInfoCMDEntity().serial == cells);
        return b;
    }

    /** Taps the Params tab's row with this label and returns the screen it starts. */
    private <T extends Activity> T openFromParams(int label, Class<T> type) {
        // Switches to the Params tab through the harness and takes its parameter list.
        RecyclerView params = ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3).findViewById(R.id.params_list);
        String name = main.getString(label);
        // The RecyclerView needs a layout pass before it has children, so only laid-out rows are
        // searched.
        ServerHarness.layout(params);
        for (int i = 0; i < params.getChildCount(); i++) {
            View row = params.getChildAt(i);
            // Rows are matched by their visible label text, resolved from the string resource, so
            // the match follows the app's current locale.
            if (name.equals(((TextView) row.findViewById(R.id.item_parameter_name)).getText().toString())) {
                row.performClick();
                // Returns the activity that the row's click started, already cast to the requested
                // type.
                return h.openStarted(main, type);
            }
        }
        // Reached when no laid-out row carries the label, for example when the tab does not list
        // that screen.
        throw new AssertionError("no Params row " + name);
    }

    /** The screen started with its intent, as ParamsFragment builds it. */
    private <T extends Activity> T openWithIntent(int label, Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // The title extra is the only extra set here; the screen is built with the application
        // context.
        intent.putExtra(Constant_xx.KEY_Activity_Title, main.getString(label));
        return h.open(type, intent);
    }

    /** Waits until the 106 section holds this key with this value (as text). */
    private void waitSynced(String section, String key, String value) throws InterruptedException {
        // Values are compared as strings, so "15" does not match "15.0". Writes sync the text as
        // typed, while the first read syncs it with a decimal.
        waitFor(section + "." + key + " = " + value + " (have " + synced(section) + ")", () -> {
            JsonObject s = synced(section);
            // A missing sync object or a missing key simply keeps the wait going rather than
            // failing it.
            return s != null && s.has(key) && value.equals(s.get(key).getAsString());
        });
    }

    /** Waits until the 106 section holds this number under key. */
    private void waitSynced(String section, String key, double value) throws InterruptedException {
        waitFor(section + "." + key + " = " + value + " (have " + synced(section) + ")", () -> {
            JsonObject s = synced(section);
            // Uses an exact double comparison, so the expected value must be exactly what the sync
            // holds (1.0 and 12.5 are exact in binary).
            return s != null && s.has(key) && s.get(key).getAsDouble() == value;
        });
    }

    /** Waits until the 106 data holds this text under key (a section that is one string). */
    private void waitSyncedText(String key, String value) throws InterruptedException {
        // Used for sections that are a single comma-joined string rather than an object.
        waitFor(key + " = " + value + " (have " + syncedText(key) + ")", () -> value.equals(syncedText(key)));
    }

    private String syncedText(String key) {
        JsonObject data = h.server.getState().getSyncData(mac);
        // Returns null when there is no sync yet or the key is missing. The waits treat null as
        // not synced yet.
        return data == null || !data.has(key) ? null : data.get(key).getAsString();
    }

    private JsonObject synced(String section) {
        JsonObject data = h.server.getState().getSyncData(mac);
        // Returns null before the first sync; callers that go on to use .get( only do so after a
        // waitSynced on the same section.
        return data == null ? null : data.getAsJsonObject(section);
    }

    private static void waitValue(String what, int expected, IntSupplier actual) throws InterruptedException {
        // The actual value is read once to build the message and then polled through the supplier
        // until it equals expected.
        waitFor(what + " = " + expected + " (have " + actual.getAsInt() + ")", () -> actual.getAsInt() == expected);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Looks the view up from the window's decor view, so ids anywhere in the screen are found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Types into the field, taps its Set and waits for the toast the screen shows. */
    private static void refused(Activity screen, int field, String value, int button, String toast)
            throws InterruptedException {
        // Clearing the toasts first means toasted only matches a toast shown after this tap, not
        // one left over from an earlier step.
        ShadowToast.reset();
        set(screen, field, value, button);
        // Only proves that the toast appeared. To show that nothing was written, callers clear the
        // board's frames and check wroteParameters afterwards.
        toasted(toast);
    }

    /** Waits for a toast with this text since the last ShadowToast.reset(). */
    private static void toasted(String text) throws InterruptedException {
        waitFor("toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    /** Types into the field and taps its Set. */
    private static void set(Activity screen, int field, String value, int button) {
        ((EditText) screen.findViewById(field)).setText(value);
        // The click on Set is what makes the screen read the field and run its checks or its
        // write.
        screen.findViewById(button).performClick();
    }

    /** A user's tap on a switch (isPressed is what the screens check). */
    private static void press(Activity screen, int id) {
        // Setting the switch to pressed around the click makes it look like a user's tap. The
        // pressed state is cleared again afterwards so it does not linger into later steps.
        CompoundButton button = screen.findViewById(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    /** Picks the row with this label in the bottom sheet the screen shows. */
    private static void pick(String label) {
        // The sheet is whatever dialog Robolectric saw shown last, so pick must run right after
        // the click that opens the sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("no bottom sheet", sheet != null && sheet.isShowing());
        RecyclerView list = sheet.findViewById(R.id.rv_dialog_bottom);
        // As with the Params list, only rows present after a layout pass can be found.
        ServerHarness.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CompoundButton item = list.getChildAt(i).findViewById(R.id.item_check_bottom);
            if (label.equals(item.getText().toString())) {
                // Clicks the row's check button itself, the view that carries the label.
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no sheet row " + label);
    }

    /** The board's frame DD mode cmd len content chk 77. */
    private static byte[] frame(int mode, int cmd, int... content) {
        // The frame has seven fixed bytes (start, mode, cmd, length, two checksum bytes, end) plus
        // the content, so a one-word register write is 9 bytes long.
        byte[] f = new byte[7 + content.length];
        f[0] = (byte) 0xDD;
        f[1] = (byte) mode;
        f[2] = (byte) cmd;
        f[3] = (byte) content.length;
        // The checksum covers cmd, length and content but not the start byte or the mode. Content
        // bytes are masked to 0..255 before they are added.
        int sum = cmd + content.length;
        for (int i = 0; i < content.length; i++) {
            f[4 + i] = (byte) content[i];
            sum += content[i] & 0xFF;
        }
        // The checksum is the two's complement of the sum, sent high byte first. For example,
        // registerWrite(0x18, 3281): 3281 is 0x0CD1, so the sum is 0x18 + 2 + 0x0C + 0xD1 = 247
        // and chk is 0xFF09, sent as FF 09.
        int chk = 0x10000 - sum;
        f[4 + content.length] = (byte) (chk >> 8);
        f[5 + content.length] = (byte) chk;
        f[6 + content.length] = 0x77;
        return f;
    }

    /** A classic register write of a 16-bit word. */
    private static byte[] registerWrite(int register, int word) {
        // The word is sent big-endian as two content bytes, and the register number is used as the
        // command byte.
        return frame(0x5A, register, (word >> 8) & 0xFF, word & 0xFF);
    }

    /** An extended (FA) write of one word. */
    private static byte[] extendedWrite(int address, int word) {
        // The content is the address (high byte, then low byte), a word count of 1, then the word.
        // For example, address 0x0A with 2681 gives 00 0A 01 0A 79.
        return frame(0x5A, 0xFA, address >> 8, address & 0xFF, 1, (word >> 8) & 0xFF, word & 0xFF);
    }

    /** An extended (FA) write of two words from address on. */
    private static byte[] extendedWrite(int address, int word, int next) {
        // A single frame carries two consecutive words, which are written to address and address +
        // 1. The new function screen writes the function word and the NTC word this way.
        return frame(0x5A, 0xFA, address >> 8, address & 0xFF, 2, (word >> 8) & 0xFF, word & 0xFF, (next >> 8) & 0xFF, next & 0xFF);
    }

    /** The last write (5A) frame the board took in for this command. */
    private static byte[] lastWrite(Board board, int cmd) {
        List<byte[]> frames = board.getFramesReceived();
        // Scans from the newest frame backwards so the most recent write for cmd wins. Only the
        // mode and cmd bytes are checked, and null means none was received.
        for (int i = frames.size() - 1; i >= 0; i--) {
            byte[] f = frames.get(i);
            if ((f[1] & 0xFF) == 0x5A && (f[2] & 0xFF) == cmd) {
                return f;
            }
        }
        return null;
    }

    /** Whether the board took in any write other than factory mode on/off since the last clear. */
    private static boolean wroteParameters(Board board) {
        for (byte[] f : board.getFramesReceived()) {
            // Commands 0x00 and 0x01 are skipped, so the factory-mode frames that bracket every
            // write do not count as a parameter write. Any other 5A frame does count.
            if ((f[0] & 0xFF) == 0xDD && (f[1] & 0xFF) == 0x5A && f[2] != 0x00 && f[2] != 0x01) {
                return true;
            }
        }
        return false;
    }

    private String str(int id) {
        return main.getString(id);
    }

    // ------------------------------------------------------------------ 1. temperature

    @Test
    public void temperatureOldFromParamsReadsSetsAndSyncs() throws Exception {
        Board board = connect(OLD);
        TemperatureSettingsOldActivity screen = openFromParams(R.string.txt_Temp_Settings, TemperatureSettingsOldActivity.class);
        // All ten reads, the last (0x3B, both discharge delays) included, are in the sync.
        waitSynced("tempParam", "dischargingLowtempProtect", -20);
        assertEquals(2, synced("tempParam").get("dischargingLowtempDelay").getAsInt());
        assertEquals(2, synced("tempParam").get("dischargingHightempDelay").getAsInt());
        assertEquals(50, synced("tempParam").get("chargeHightempProtect").getAsInt());
        assertEquals("50.0", text(screen, R.id.tv_ChargingHighTemp));
        assertEquals("-15.0", text(screen, R.id.tv_DischargeLowRecovery));

        set(screen, R.id.ed_ChargingHighTemp, "55", R.id.tv_set_ChargingHighTemp);
        // In 0.1 K with an offset of 2731 that the values show, 55 °C is 2731 + 550 = 3281.
        waitValue("charge high protection (0.1 K)", 3281, () -> board.getRegister(0x18));
        assertArrayEquals(registerWrite(0x18, 3281), lastWrite(board, 0x18));
        waitSynced("tempParam", "chargeHightempProtect", 55);

        // Both delays of a pair share one register: byte 0 low, byte 1 high.
        set(screen, R.id.ed_DischargeHighDelayed, "30", R.id.tv_set_DischargeHighDelayed);
        // The high-temperature delay just set sits in the low byte (0x1E = 30), and the
        // low-temperature delay that was read stays in the high byte (0x02 = 2).
        waitValue("discharge delays", 0x021E, () -> board.getRegister(0x3B));
        assertArrayEquals(registerWrite(0x3B, 0x021E), lastWrite(board, 0x3B));
        waitSynced("tempParam", "dischargingHightempDelay", 30);
        set(screen, R.id.ed_DischargeLowDelayed, "9", R.id.tv_set_DischargeLowDelayed);
        // Setting the low-temperature delay to 9 changes only the high byte, giving 0x09 in the
        // high byte and 0x1E = 30 still in the low byte, so 0x091E.
        waitValue("discharge delays", 0x091E, () -> board.getRegister(0x3B));
        waitSynced("tempParam", "dischargingLowtempDelay", 9);

        // Opened again, the screen shows what the board now holds.
        screen.finish();
        // A new instance has to read the board again, which is why the next line waits instead of
        // reading the text once.
        TemperatureSettingsOldActivity again = openFromParams(R.string.txt_Temp_Settings, TemperatureSettingsOldActivity.class);
        waitFor("the delays read again", () -> "30".equals(text(again, R.id.tv_DischargeHighDelayed)));
        assertEquals("9", text(again, R.id.tv_DischargeLowDelayed));
        assertEquals("55.0", text(again, R.id.tv_ChargingHighTemp));
    }

    @Test
    public void temperatureOldCrossChecksRefuseAndWriteNothing() throws Exception {
        Board board = connect(OLD);
        TemperatureSettingsOldActivity screen = openFromParams(R.string.txt_Temp_Settings, TemperatureSettingsOldActivity.class);
        waitSynced("tempParam", "dischargingLowtempProtect", -20);
        // Frames are cleared here so that the wroteParameters check below sees only frames caused
        // by the refused inputs.
        board.clearFramesReceived();

        // Charge high 50 / recovery 45: protection below recovery, recovery above protection or
        // more than 20 below it, a delay outside 2..255.
        refused(screen, R.id.ed_ChargingHighTemp, "44", R.id.tv_set_ChargingHighTemp, str(R.string.txt_Charghightempprotectionvalue));
        // 44 is refused for being below the recovery of 45, and 88 is refused for being outside
        // 45~85.
        refused(screen, R.id.ed_ChargingHighTemp, "88", R.id.tv_set_ChargingHighTemp, String.format(str(R.string.txt_setrangebetween), "45~85"));
        refused(screen, R.id.ed_ChargingHighRecovery, "51", R.id.tv_set_ChargingHighRecovery, str(R.string.txt_Chargehightemprecoveryvalue));
        // The lower bound 30 is 20 below the protection of 50, and the upper bound is the
        // protection itself.
        refused(screen, R.id.ed_ChargingHighRecovery, "29", R.id.tv_set_ChargingHighRecovery, String.format(str(R.string.txt_setrangebetween), "30~50"));
        // After a refusal the screen empties the field it rejected.
        assertEquals("", text(screen, R.id.ed_ChargingHighRecovery));
        refused(screen, R.id.ed_ChargingLowDelayed, "1", R.id.tv_set_ChargingLowDelayed, str(R.string.txt_setvaluerange));
        // Charge low 0 / recovery 5: the low limit goes no lower than -40.
        refused(screen, R.id.ed_ChargingLowTemp, "-41", R.id.tv_set_ChargingLowTemp, String.format(str(R.string.txt_setrangebetween), "-40~5"));
        // Gives any write that would follow a tap time to arrive before checking that none came.
        idle(500);
        assertFalse(wroteParameters(board));

        // A recovery the screen has set is the new bound of its limit: discharge high 60 /
        // recovery 50, recovery set to 55, then a limit of 52 is refused.
        ShadowToast.reset();
        set(screen, R.id.ed_DischargeHighRecovery, "55", R.id.tv_set_DischargeHighRecovery);
        // 55 °C as 0.1 K is 3281, now stored in register 0x1D.
        waitValue("discharge high recovery", 3281, () -> board.getRegister(0x1D));
        toasted(str(R.string.txt_Setsuccessfully));
        // Waiting for the write sequence to end before clearing keeps its late frames out of the
        // following check.
        waitFor("factory mode closed", () -> !board.isFactoryMode());
        board.clearFramesReceived();
        refused(screen, R.id.ed_DischargeHighTemp, "52", R.id.tv_set_DischargeHighTemp, str(R.string.txt_Dischargehightempprotectionvalue));
        idle(500);
        assertFalse(wroteParameters(board));
        // The protection register still holds 60 °C (2731 + 600 = 3331), so the refused 52 was
        // never written.
        assertEquals(3331, board.getRegister(0x1C));
    }

    @Test
    public void temperatureNewFromItsIntentReadsSetsAndSyncs() throws Exception {
        Board board = connect(NEW);
        TemperatureSettingsActivity screen = openWithIntent(R.string.txt_Temp_Settings, TemperatureSettingsActivity.class);
        waitSynced("tempParam", "dischargingLowtempProtect", -20);
        assertEquals(45, synced("tempParam").get("chargeHightempRecover").getAsInt());
        assertEquals("0.0", text(screen, R.id.tv_ChargingLowTemp));

        set(screen, R.id.ed_ChargingLowTemp, "-5", R.id.tv_set_ChargingLowTemp);
        // -5 °C in 0.1 K is 2731 - 50 = 2681, at extended address 0x0A.
        waitValue("charge low protection (0.1 K)", 2681, () -> board.getExtended(0x0A));
        assertArrayEquals(extendedWrite(0x0A, 2681), lastWrite(board, 0xFA));
        waitSynced("tempParam", "chargeLowtempProtect", -5);

        set(screen, R.id.ed_ChargingHighDelayed, "30", R.id.tv_set_ChargingHighDelayed);
        waitValue("charge high delay", 30, () -> board.getExtended(0x2D));
        // Delays are written as plain seconds, with no offset.
        assertArrayEquals(extendedWrite(0x2D, 30), lastWrite(board, 0xFA));
        waitSynced("tempParam", "chargeHightempDelay", 30);
        // The test ends only once the board has left factory mode, so each write sequence runs
        // through to its end.
        waitFor("factory mode closed", () -> !board.isFactoryMode());
    }

    // ------------------------------------------------------------------ 2. balance

    @Test
    public void balanceOldFromParamsReadsSetsAndSyncs() throws Exception {
        Board board = connect(OLD);
        BalanceSettingsOldActivity screen = openFromParams(R.string.txt_Balance_Settings, BalanceSettingsOldActivity.class);
        // A type picked before the function read has answered is refused.
        ShadowToast.reset();
        // This tap comes before the function read has answered, so the screen refuses the type
        // change.
        screen.findViewById(R.id.lly_balance_type).performClick();
        pick(str(R.string.txt_Chargebalance));
        toasted(str(R.string.txt_Settingfailed));
        // Function word 0x0001: balancing off, static balance.
        waitSynced("equalizerSet", "equalization", str(R.string.txt_Staticequilibrium));
        // Voltages synced from the first read carry one decimal, as in "3400.0".
        assertEquals("3400.0", synced("equalizerSet").get("equalizingVoltage").getAsString());
        assertEquals("20.0", synced("equalizerSet").get("accuracyEqualization").getAsString());
        assertEquals(0, synced("equalizerSet").get("equalizationStatus").getAsInt());
        // The switch reflects bit 2 of the function word, which is clear in 0x0001.
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_open_balance)).isChecked());

        press(screen, R.id.switch_open_balance);
        // Turning balancing on sets bit 2: 0x0001 | 0x0004 = 0x0005.
        waitValue("function word", 0x0005, () -> board.getRegister(0x2D));
        assertArrayEquals(registerWrite(0x2D, 0x0005), lastWrite(board, 0x2D));
        waitSynced("equalizerSet", "equalizationStatus", 1);

        screen.findViewById(R.id.lly_balance_type).performClick();
        pick(str(R.string.txt_Chargebalance));
        // Charge balance sets bit 3 and keeps bit 2: 0x0005 | 0x0008 = 0x000D.
        waitValue("function word", 0x000D, () -> board.getRegister(0x2D));
        waitSynced("equalizerSet", "equalization", str(R.string.txt_Chargebalance));

        set(screen, R.id.ed_Equalizationaccuracy, "15", R.id.tv_set_Equalizationaccuracy);
        waitValue("balance window", 15, () -> board.getRegister(0x2B));
        assertArrayEquals(registerWrite(0x2B, 15), lastWrite(board, 0x2B));
        // A written value syncs as typed, "15", and not as "15.0".
        waitSynced("equalizerSet", "accuracyEqualization", "15");

        // A full voltage (0x12) of 4200 mV allows 3500~4250.
        set(screen, R.id.ed_Equalizingvoltage, "3800", R.id.tv_set_Equalizingvoltage);
        waitValue("balance start", 3800, () -> board.getRegister(0x2A));
        waitSynced("equalizerSet", "equalizingVoltage", "3800");

        // The window is limited to 5~30, so 31 is refused.
        refused(screen, R.id.ed_Equalizationaccuracy, "31", R.id.tv_set_Equalizationaccuracy, String.format(str(R.string.txt_setrangebetween), "5~30"));
        refused(screen, R.id.ed_Equalizingvoltage, "4251", R.id.tv_set_Equalizingvoltage, String.format(str(R.string.txt_setrangebetween), "3500~4250"));
        idle(500);
        // Both registers keep the last accepted values, which shows the refused inputs were never
        // written.
        assertEquals(15, board.getRegister(0x2B));
        assertEquals(3800, board.getRegister(0x2A));
    }

    @Test
    public void balanceNewFromItsIntentKeepsEachWrittenBit() throws Exception {
        Board board = connect(NEW);
        BalanceSettingsActivity screen = openWithIntent(R.string.txt_Balance_Settings, BalanceSettingsActivity.class);
        waitSynced("equalizerSet", "equalizingVoltage", "3000");
        assertEquals(0, synced("equalizerSet").get("equalizationStatus").getAsInt());

        // Switch on, then charge balance: the second write keeps the first one's bit.
        press(screen, R.id.switch_open_balance);
        // The new board keeps the function word at extended address 0x1D and writes it as one
        // word.
        waitValue("function word", 0x0005, () -> board.getExtended(0x1D));
        assertArrayEquals(extendedWrite(0x1D, 0x0005), lastWrite(board, 0xFA));
        waitSynced("equalizerSet", "equalizationStatus", 1);
        // Waiting for the first write to finish before the next change keeps the two writes from
        // overlapping.
        waitFor("factory mode closed", () -> !board.isFactoryMode());
        screen.findViewById(R.id.lly_balance_type).performClick();
        pick(str(R.string.txt_Chargebalance));
        // 0x000D keeps bit 2 from the switch and adds bit 3 for charge balance.
        waitValue("function word", 0x000D, () -> board.getExtended(0x1D));
        waitSynced("equalizerSet", "equalization", str(R.string.txt_Chargebalance));
        assertEquals(1, synced("equalizerSet").get("equalizationStatus").getAsInt());
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        // LiFePO4 (full 3600 mV): start voltage 3000..3700.
        refused(screen, R.id.ed_Equalizingvoltage, "3701", R.id.tv_set_Equalizingvoltage, String.format(str(R.string.txt_setrangebetween), "3000~3700"));
        set(screen, R.id.ed_Equalizingvoltage, "3350", R.id.tv_set_Equalizingvoltage);
        waitValue("balance start", 3350, () -> board.getExtended(0x1A));
        waitSynced("equalizerSet", "equalizingVoltage", "3350");
    }

    // ------------------------------------------------------------------ 3. capacity / voltage

    @Test
    public void capacityVoltageOldFromParamsReadsSetsAndSyncs() throws Exception {
        Board board = connect(OLD);
        CapacityVoltmeterOldActivity screen = openFromParams(R.string.txt_cap_vol, CapacityVoltmeterOldActivity.class);
        // 10 % ... 90 %, 100 %: the last of the ten included.
        waitSyncedText("capacityVoltage", "3450.0,3550.0,3600.0,3650.0,3700.0,3750.0,3800.0,3900.0,4000.0,4150.0");
        waitFor("the release voltage", () -> "3000.0".equals(text(screen, R.id.cellReleaseVoltageTv)));
        assertEquals("4200.0", text(screen, R.id.cellFullVoltageTv));

        set(screen, R.id.ed_HundredVoltmeter, "4180", R.id.tv_set_HundredVoltmeter);
        waitValue("100 % voltage", 4180, () -> board.getRegister(0x47));
        assertArrayEquals(registerWrite(0x47, 4180), lastWrite(board, 0x47));
        // Only the last entry changes, and it is synced as typed ("4180") while the others keep
        // their read form.
        waitSyncedText("capacityVoltage", "3450.0,3550.0,3600.0,3650.0,3700.0,3750.0,3800.0,3900.0,4000.0,4180");

        set(screen, R.id.cellFullVoltageEt, "4250", R.id.cellFullVoltageSetTv);
        // The full voltage is written to register 0x12 before the 10 % value is set.
        waitValue("cell full voltage", 4250, () -> board.getRegister(0x12));
        set(screen, R.id.ed_OneVoltmeter, "3400", R.id.tv_set_OneVoltmeter);
        waitValue("10 % voltage", 3400, () -> board.getRegister(0x46));
        // The 10 % value becomes the first entry, "3400".
        waitSyncedText("capacityVoltage", "3400,3550.0,3600.0,3650.0,3700.0,3750.0,3800.0,3900.0,4000.0,4180");

        board.clearFramesReceived();
        // Capacity voltages are limited to 2000~5000.
        refused(screen, R.id.ed_TwoVoltmeter, "5001", R.id.tv_set_TwoVoltmeter, String.format(str(R.string.txt_setrangebetween), "2000~5000"));
        ShadowToast.reset();
        set(screen, R.id.cellReleaseVoltageEt, "4501", R.id.cellReleaseVoltageSetTv);
        // Any toast counts here, because the release check's message is not asserted.
        waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
        idle(500);
        assertFalse(wroteParameters(board));
    }

    @Test
    public void capacityVoltageNewFromItsIntentReadsSetsAndSyncs() throws Exception {
        Board board = connect(NEW);
        CapacityVoltmeterActivity screen = openWithIntent(R.string.txt_cap_vol, CapacityVoltmeterActivity.class);
        // The new board's read values are synced without decimals.
        waitSyncedText("capacityVoltage", "3250,3200,3200,3250,3250,3270,3270,3300,3300,3220");
        waitFor("the release voltage", () -> "2500".equals(text(screen, R.id.cellReleaseVoltageTv)));

        set(screen, R.id.ed_FiveVoltmeter, "3240", R.id.tv_set_FiveVoltmeter);
        // The 50 % voltage is at extended address 108 and is the fifth entry of the list.
        waitValue("50 % voltage", 3240, () -> board.getExtended(108));
        assertArrayEquals(extendedWrite(108, 3240), lastWrite(board, 0xFA));
        // Only the fifth entry changes from 3250 to 3240.
        waitSyncedText("capacityVoltage", "3250,3200,3200,3250,3240,3270,3270,3300,3300,3220");
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        set(screen, R.id.cellReleaseVoltageEt, "2600", R.id.cellReleaseVoltageSetTv);
        // The release voltage is at extended address 3.
        waitValue("cell release voltage", 2600, () -> board.getExtended(3));
        assertArrayEquals(extendedWrite(3, 2600), lastWrite(board, 0xFA));
    }

    // ------------------------------------------------------------------ 4. connection resistance

    @Test
    public void connectionResistanceFromItsIntentListsSetsAndSyncs() throws Exception {
        Board board = connect(NEW);
        ConnectResistanceActivity screen = openWithIntent(R.string.txt_Connect_resistance, ConnectResistanceActivity.class);
        // Four cells, 0.1 mOhm each: 20, 27, 34, 26.
        waitSyncedText("internalResistance", "2.0,2.7,3.4,2.6");
        RecyclerView list = screen.findViewById(R.id.rv_resistance);
        ServerHarness.layout(list);
        // There is one row per cell, four in all.
        assertEquals(4, list.getChildCount());
        assertEquals("2.7", text(list.getChildAt(1), R.id.tv_dz_params));

        View row = list.getChildAt(1);
        ShadowToast.reset();
        ((EditText) row.findViewById(R.id.edt_dz_params)).setText("100001");
        row.findViewById(R.id.btn_dz_params).performClick();
        waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
        idle(500);
        assertTrue(lastWrite(board, 0xF6) == null);
        ((EditText) row.findViewById(R.id.edt_dz_params)).setText("3.5");
        row.findViewById(R.id.btn_dz_params).performClick();
        waitFor("the write", () -> lastWrite(board, 0xF6) != null);
        // Setting one row rewrites every cell in one frame, each as two bytes: 3.5 becomes 35 for
        // the second cell and the other three keep 20, 34 and 26.
        assertArrayEquals(frame(0x5A, 0xF6, 0, 20, 0, 35, 0, 34, 0, 26), lastWrite(board, 0xF6));
        waitSyncedText("internalResistance", "2.0,3.5,3.4,2.6");

        // Opened again, the board reports the new value.
        screen.finish();
        // The write sequence must end before the screen is opened again, or the new read could
        // overlap it.
        waitFor("factory mode closed", () -> !board.isFactoryMode());
        ConnectResistanceActivity again = openWithIntent(R.string.txt_Connect_resistance, ConnectResistanceActivity.class);
        RecyclerView list2 = again.findViewById(R.id.rv_resistance);
        waitFor("the list read again", () -> {
            // The list fills in once the read answers, so it is laid out on each poll.
            ServerHarness.layout(list2);
            return list2.getChildCount() == 4 && "3.5".equals(text(list2.getChildAt(1), R.id.tv_dz_params));
        });
    }

    // ------------------------------------------------------------------ 5. function settings

    @Test
    public void functionOldFromParamsSwitchesEachFunctionAndNtc() throws Exception {
        Board board = connect(OLD);
        FunctionSettingOldActivity screen = openFromParams(R.string.txt_Function_Setting, FunctionSettingOldActivity.class);
        // Function 0x0001 (switch on), NTC 0x0007 (sensors 1..3).
        waitSynced("funSet", "tempContro", "1,1,1,0,0,0,0,0");
        assertEquals(1, synced("funSet").get("onOff").getAsInt());
        assertEquals(str(R.string.txt_Staticequilibrium), synced("funSet").get("equalization").getAsString());
        assertTrue(((CompoundButton) screen.findViewById(R.id.switch_off)).isChecked());

        // Each switch sets its own bit of the function word (cmd 0x2D), one write each.
        int[][] switches = {
                {R.id.switch_load, 1}, {R.id.switch_equalizing, 2}, {R.id.switch_led, 4},
                {R.id.switch_ledNum, 5}, {R.id.switch_RTC, 6}, {R.id.switch_FCC, 7},
                {R.id.switch_shake, 8}, {R.id.switch_gps, 9}, {R.id.switch_beep, 10}};
        // The loop starts from the function word that was read, 0x0001, with bit 0 set because the
        // switch is on.
        int word = 0x0001;
        for (int[] s : switches) {
            word |= 1 << s[1];
            // A copy is taken because the lambda below needs a value that does not change.
            int expected = word;
            press(screen, s[0]);
            waitValue("function word after bit " + s[1], expected, () -> board.getRegister(0x2D));
            // Each press has to finish its write before the next one, so every bit shows up in its
            // own write.
            waitFor("factory mode closed", () -> !board.isFactoryMode());
        }
        // Bits 0, 1, 2 and 4..10 together make 0x07F7.
        assertArrayEquals(registerWrite(0x2D, 0x07F7), lastWrite(board, 0x2D));
        press(screen, R.id.switch_off);
        // Switching off clears bit 0: 0x07F7 & ~1 = 0x07F6.
        waitValue("function word, switch off", 0x07F6, () -> board.getRegister(0x2D));
        waitSynced("funSet", "onOff", 0);
        JsonObject funSet = synced("funSet");
        for (String key : new String[]{"loadCheck", "equalizerFun", "led", "ledCount", "rtc", "fccLimit",
                "charingHandle", "gps", "beepDevice"}) {
            assertEquals(key, 1, funSet.get(key).getAsInt());
        }
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        screen.findViewById(R.id.lly_balance_type).performClick();
        pick(str(R.string.txt_Chargebalance));
        // Charge balance sets bit 3: 0x07F6 | 0x0008 = 0x07FE.
        waitValue("function word, charge balance", 0x07FE, () -> board.getRegister(0x2D));
        waitSynced("funSet", "equalization", str(R.string.txt_Chargebalance));
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        press(screen, R.id.switch_temp4);
        // Sensor 4 adds bit 3 to the NTC word: 0x0007 | 0x0008 = 0x000F.
        waitValue("NTC word", 0x000F, () -> board.getRegister(0x2E));
        assertArrayEquals(registerWrite(0x2E, 0x000F), lastWrite(board, 0x2E));
        waitSynced("funSet", "tempContro", "1,1,1,1,0,0,0,0");
    }

    @Test
    public void functionNewFromItsIntentWritesTheFunctionAndNtcWords() throws Exception {
        Board board = connect(NEW);
        FunctionSettingActivity screen = openWithIntent(R.string.txt_Function_Setting, FunctionSettingActivity.class);
        waitSynced("funSet", "tempContro", "1,1,1,0,0,0,0,0");
        assertEquals(0, synced("funSet").get("ledCount").getAsInt());

        press(screen, R.id.switch_ledNum);
        waitValue("function word", 0x0021, () -> board.getExtended(0x1D));
        // One frame writes the function word and the unchanged NTC word 0x0007 together, starting
        // at 0x1D.
        assertArrayEquals(extendedWrite(0x1D, 0x0021, 0x0007), lastWrite(board, 0xFA));
        waitSynced("funSet", "ledCount", 1);
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        press(screen, R.id.switch_beep);
        // The beep switch sets bit 10: 0x0021 | 0x0400 = 0x0421.
        waitValue("function word", 0x0421, () -> board.getExtended(0x1D));
        waitSynced("funSet", "beepDevice", 1);
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        press(screen, R.id.switch_temp2);
        // Switching sensor 2 off clears bit 1 of the NTC word: 0x0007 becomes 0x0005, which is at
        // 0x1E.
        waitValue("NTC word", 0x0005, () -> board.getExtended(0x1E));
        // The sensor change goes out in the same two-word frame, which also carries the current
        // function word 0x0421.
        assertArrayEquals(extendedWrite(0x1D, 0x0421, 0x0005), lastWrite(board, 0xFA));
        waitSynced("funSet", "tempContro", "1,0,1,0,0,0,0,0");
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        // A sensor switch and then a function switch, before the first write is sent: both land.
        press(screen, R.id.switch_temp4);
        press(screen, R.id.switch_gps);
        // GPS sets bit 9 (0x0421 | 0x0200 = 0x0621) and sensor 4 sets bit 3 (0x0005 | 0x0008 =
        // 0x000D), so neither press overwrites the other.
        waitValue("function word", 0x0621, () -> board.getExtended(0x1D));
        waitValue("NTC word", 0x000D, () -> board.getExtended(0x1E));
    }

    // ------------------------------------------------------------------ 6. system settings

    @Test
    public void systemOldFromParamsReadsSetsAndSyncs() throws Exception {
        Board board = connect(OLD);
        SystemSettingsOldActivity screen = openFromParams(R.string.txt_System_Setting, SystemSettingsOldActivity.class);
        // Cell count and sense resistor (10 x 0.1 mOhm) both in the sync after reading.
        waitSynced("systemSet", "rsnsValue", 1.0);
        assertEquals(7, synced("systemSet").get("strCount").getAsInt());
        // The screen shows the serial that register 0x16 holds, read from the board rather than
        // fixed in the test.
        waitFor("the serial", () -> String.valueOf(board.getRegister(0x16)).equals(text(screen, R.id.tv_Serialnumber)));
        assertEquals("0", text(screen, R.id.tv_cycles));

        // The sense resistor may be 0.1~50.
        set(screen, R.id.ed_Detection, "12.5", R.id.tv_set_Detection);
        // 12.5 is written in 0.1 mOhm as 125.
        waitValue("sense resistor", 125, () -> board.getRegister(0x2C));
        assertArrayEquals(registerWrite(0x2C, 125), lastWrite(board, 0x2C));
        waitSynced("systemSet", "rsnsValue", 12.5);

        set(screen, R.id.ed_BatteryNum, "8", R.id.tv_set_BatteryNum);
        waitValue("cell count", 8, () -> board.getRegister(0x2F));
        waitSynced("systemSet", "strCount", 8);
        set(screen, R.id.ed_cycles, "12", R.id.tv_set_cycles);
        // The cycle count is written to register 0x17 and, unlike the others, is not checked in
        // the sync.
        waitValue("cycle count", 12, () -> board.getRegister(0x17));
        set(screen, R.id.ed_serial, "4321", R.id.tv_set_serial);
        waitValue("serial", 4321, () -> board.getRegister(0x16));
        assertArrayEquals(registerWrite(0x16, 4321), lastWrite(board, 0x16));

        board.clearFramesReceived();
        // The cell count is limited to 3~30.
        refused(screen, R.id.ed_BatteryNum, "31", R.id.tv_set_BatteryNum, String.format(str(R.string.txt_setrangebetween), "3~30"));
        ShadowToast.reset();
        set(screen, R.id.ed_Detection, "0.05", R.id.tv_set_Detection);
        waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
        idle(500);
        assertFalse(wroteParameters(board));
    }

    @Test
    public void systemNewFromItsIntentSetsTheNewFirmwareValuesAndTheFirstPassword() throws Exception {
        Board board = connect(NEW);
        // The Params tab asks for the permissions again, now that the Scan screen is gone, and
        // with them the root password.
        ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3);
        SystemSettingsActivity screen = openWithIntent(R.string.txt_System_Setting, SystemSettingsActivity.class);
        // All five synced values come from the board: identify current, sleep time, capacity
        // interval, cell count, sense resistor.
        waitSynced("systemSet", "capacityInterval", 600);
        JsonObject systemSet = synced("systemSet");
        assertEquals(100, systemSet.get("identifyCurrent").getAsInt());
        assertEquals(4, systemSet.get("strCount").getAsInt());
        assertEquals(1.0, systemSet.get("rsnsValue").getAsDouble(), 0);
        // On the new board the serial is at extended address 0x06.
        waitFor("the serial", () -> String.valueOf(board.getExtended(0x06)).equals(text(screen, R.id.tv_Serialnumber)));

        set(screen, R.id.ed_Discerncurrent, "200", R.id.tv_set_Discerncurrent);
        // The identify current is written as a raw 200 at extended address 0x79.
        waitValue("identify current", 200, () -> board.getExtended(0x79));
        assertArrayEquals(extendedWrite(0x79, 200), lastWrite(board, 0xFA));
        waitSynced("systemSet", "identifyCurrent", 200);
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        set(screen, R.id.ed_Interval, "900", R.id.tv_set_Interval);
        // The capacity interval is at extended address 0x71.
        waitValue("capacity interval", 900, () -> board.getExtended(0x71));
        waitSynced("systemSet", "capacityInterval", 900);
        waitFor("factory mode closed", () -> !board.isFactoryMode());

        refused(screen, R.id.ed_Interval, "599", R.id.tv_set_Interval, String.format(str(R.string.txt_setrangebetween), "600~65535"));

        set(screen, R.id.ed_Detection, "12.5", R.id.tv_set_Detection);
        // On the new board the sense resistor is at extended address 0x1C, still written in 0.1
        // mOhm.
        waitValue("sense resistor", 125, () -> board.getExtended(0x1C));
        waitFor("factory mode closed", () -> !board.isFactoryMode());
        refused(screen, R.id.ed_Detection, "0.05", R.id.tv_set_Detection, String.format(str(R.string.txt_setrangebetween), "0.1~50"));

        // Once the root password is accepted (10009) the first-level password may be changed.
        waitFor("the root password (status " + BleUtils.blePswStatus + ")", () -> BleUtils.blePswStatus == 10009);
        screen.findViewById(R.id.ll_change_first_psw).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText("246810");
        dialog.findViewById(R.id.sure).performClick();
        waitFor("the board's new first-level password", () -> "246810".equals(board.getFirstPassword()));
        // Forcing the status back to 10004 makes the screen treat the root password as not
        // accepted, so the next tap is refused with a toast.
        BleUtils.blePswStatus = 10004;
        ShadowToast.reset();
        screen.findViewById(R.id.ll_change_first_psw).performClick();
        toasted(str(R.string.no_authorize_change_first_psw));
    }

    // ------------------------------------------------------------------

    /** Runs the main looper for about ms (replies that would follow a write have come by then). */
    private static void idle(long ms) throws InterruptedException {
        // The end time is fixed once, so the wait lasts about ms from this call.
        long end = System.currentTimeMillis() + ms;
        waitFor("idle", () -> System.currentTimeMillis() >= end);
    }
}
