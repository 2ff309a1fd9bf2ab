/*
 * Checks the input rules and the writes of the initial-settings, protection and current-settings
 * screens, on both the OLD and NEW boards. Each test logs a session in, opens one screen, waits
 * until its reads have finished and the board has left factory mode, and notes how many frames the
 * board has received. It then types values that must be refused and asserts that no write
 * followed. Last it sets accepted values and compares the exact frames sent and the register the
 * board ends up holding. The helpers read the screen and board fields, so a test must assign both
 * before calling them.
 */
package com.zalretro.little_elephant;

import static com.zalretro.little_elephant.BasicParamsTest.CLOSE;
import static com.zalretro.little_elephant.BasicParamsTest.FACTORY;
import static com.zalretro.little_elephant.BasicParamsTest.NEW;
import static com.zalretro.little_elephant.BasicParamsTest.OLD;
import static com.zalretro.little_elephant.BasicParamsTest.classicWrite;
import static com.zalretro.little_elephant.BasicParamsTest.faWrite;
import static com.zalretro.little_elephant.BasicParamsTest.hexSince;
import static com.zalretro.little_elephant.BasicParamsTest.text;
import static com.zalretro.little_elephant.BasicParamsTest.writes;
import static com.zalretro.little_elephant.ServerHarness.waitFor;
import static com.zalretro.little_elephant.ServerHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.ui.activity.ElectricSettingsActivity;
import com.zalretro.little_elephant.ui.activity.ElectricSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.InitSettingsActivity;
import com.zalretro.little_elephant.ui.activity.InitSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.ProtectParamsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.board.Board;

/**
 * The range and cross-checks of the BasicParamsTest screens (nothing is written for a refused
 * value) and the frame each of their writes sends, with the value the board then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFollowingSystemClock.class, instrumentedPackages = "com.zalretro.little_elephant")
public class BasicParamsRulesTest {

    /**
     * A new session for each test, built in setUp and closed in tearDown, so no connection or
     * server state carries over between tests.
     */
    private BasicParamsTest.Session s;
    /**
     * The activity that refused, set and the text reads act on. Tests set it either from s.open or
     * through byIntent.
     */
    private Activity screen;
    /**
     * Taken from the session after connectLoggedIn. set() uses its received-frame count to
     * separate this write's frames from earlier traffic.
     */
    private Board board;

    /**
     * Only builds the session. Each test picks the board type itself by calling connectLoggedIn
     * with OLD or NEW.
     */
    @Before
    public void setUp() throws Exception {
        s = new BasicParamsTest.Session();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * Used for the NEW screens. It starts the activity with the resolved title string under
     * Constant_xx.KEY_Activity_Title and also stores it in screen, so the helpers act on it.
     */
    private <T extends Activity> T byIntent(Class<T> type, int title) {
        T activity = s.h.open(type, new Intent(s.main, type).putExtra(Constant_xx.KEY_Activity_Title, s.main.getString(title)));
        screen = activity;
        return activity;
    }

    /** Types value and taps set: the toast says why it is refused, and the field is emptied. */
    private void refused(int edit, int set, String value, String toast) throws InterruptedException {
        // Clears the toasts Robolectric has recorded, so a toast from an earlier refusal with the
        // same text cannot satisfy the wait below.
        ShadowToast.reset();
        ((EditText) screen.findViewById(edit)).setText(value);
        screen.findViewById(set).performClick();
        waitForToast(toast);
        // The typed value is the assertion message, so a failure names the input that was not
        // emptied.
        assertEquals(value, "", text(screen, edit));
    }

    private void refusedRange(int edit, int set, String value, String range) throws InterruptedException {
        // Builds the expected toast from the txt_setrangebetween template, filled with the range
        // text exactly as the screen shows it.
        refused(edit, set, value, screen.getString(R.string.txt_setrangebetween, range));
    }

    private void refusedMust(int edit, int set, String value, Object low, Object high) throws InterruptedException {
        // The two bounds go through String.valueOf, so Integer arguments fill the txt_setmust
        // template as plain decimal text, e.g. 3500 and 3900.
        refused(edit, set, value, screen.getString(R.string.txt_setmust, String.valueOf(low), String.valueOf(high)));
    }

    /** Types value, taps set and waits until the board holds it; returns the writes sent. */
    private List<String> set(int edit, int set, String value, BooleanSupplier written) throws InterruptedException {
        // Frames received before the tap are skipped, so the returned list holds only what this
        // write sent.
        int from = board.getFramesReceived().size();
        ((EditText) screen.findViewById(edit)).setText(value);
        screen.findViewById(set).performClick();
        // Success is judged by the board's state, not by a frame count, so the caller's condition
        // must also wait for factory mode to close. Otherwise the closing frame could be missing
        // from the list.
        waitFor("the write of " + value, written);
        return writes(hexSince(board, from));
    }

    private static List<String> sleepChain(String write) {
        // Every extended (faWrite) write in these tests is expected to start with this fixed
        // three-frame prefix. Callers append CLOSE, and any further writes, after it.
        return Arrays.asList(FACTORY, faWrite(0x7A, 60), FACTORY, write);
    }

    // ------------------------------------------------------------------ initial settings

    @Test
    public void initialSettingsOldRefuseOutOfRangeValuesAndWriteTheCycleCapacityPair() throws Exception {
        s.connectLoggedIn(OLD);
        board = s.board;
        screen = s.open(R.string.txt_OriginSetting, InitSettingsOldActivity.class);
        // Reads are over once the cell count shows 7 and factory mode has closed. Only then is the
        // frame count noted, so read traffic is not counted as a write.
        waitFor("the reads", () -> "7".equals(text(screen, R.id.tv_BatteryNum)) && !board.isFactoryMode());
        int from = board.getFramesReceived().size();
        // 999 and 655351 lie one below and one above 1000~655350, so both edges of the check are
        // exercised.
        refusedRange(R.id.ed_NominalCapacity, R.id.tv_set_NominalCapacity, "999", "1000~655350");
        refusedRange(R.id.ed_NominalCapacity, R.id.tv_set_NominalCapacity, "655351", "1000~655350");
        refusedRange(R.id.ed_LoopCapacity, R.id.tv_set_LoopCapacity, "799", "800~524280");
        refusedRange(R.id.ed_BatteryNum, R.id.tv_set_BatteryNum, "2", "3~30");
        refusedRange(R.id.ed_BatteryNum, R.id.tv_set_BatteryNum, "31", "3~30");
        // An empty list proves that none of the five refusals sent any frame.
        assertEquals(new ArrayList<String>(), writes(hexSince(board, from)));

        // The cycle capacity also sets the nominal one (cycle / 0.8).
        List<String> sent = set(R.id.ed_LoopCapacity, R.id.tv_set_LoopCapacity, "16800",
                () -> board.getRegister(0x11) == 1680 && board.getRegister(0x10) == 2100 && !board.isFactoryMode());
        // Raw values are the typed ones divided by ten: 16800 gives 1680 in 0x11, and 16800 / 0.8
        // = 21000 gives 2100 in 0x10. Both writes share a single FACTORY … CLOSE bracket.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x11, 1680), classicWrite(0x10, 2100), CLOSE), sent);
        assertEquals("16800", text(screen, R.id.tv_LoopCapacity));
        assertEquals("21000", text(screen, R.id.tv_NominalCapacity));
    }

    @Test
    public void initialSettingsNewRefuseOutOfRangeValuesAndWriteEachRegister() throws Exception {
        s.connectLoggedIn(NEW);
        board = s.board;
        byIntent(InitSettingsActivity.class, R.string.txt_OriginSetting);
        // On the NEW board the reads are over when the cell count shows 4 and factory mode has
        // closed.
        waitFor("the reads", () -> "4".equals(text(screen, R.id.tv_BatteryNum)) && !board.isFactoryMode());
        int from = board.getFramesReceived().size();
        refusedRange(R.id.ed_NominalCapacity, R.id.tv_set_NominalCapacity, "655351", "1000~655350");
        refusedRange(R.id.ed_LoopCapacity, R.id.tv_set_LoopCapacity, "799", "800~524280");
        refusedRange(R.id.ed_FullCapacity, R.id.tv_set_FullCapacity, "999", "1000~655350");
        refusedRange(R.id.ed_BatteryNum, R.id.tv_set_BatteryNum, "31", "3~30");
        assertEquals(new ArrayList<String>(), writes(hexSince(board, from)));

        // Nominal capacity also sets the cycle capacity to 80 %; both replies close factory mode.
        List<String> sent = set(R.id.ed_NominalCapacity, R.id.tv_set_NominalCapacity, "50000",
                () -> board.getExtended(0) == 5000 && board.getExtended(1) == 4000 && !board.isFactoryMode());
        // One prefix covers both writes. The cycle write faWrite(1, 4000) follows the nominal one
        // directly, and a single CLOSE ends the pair: 50000 → 5000, and 80 % of that is 4000.
        List<String> expected = new ArrayList<>(sleepChain(faWrite(0, 5000)));
        expected.add(faWrite(1, 4000));
        expected.add(CLOSE);
        assertEquals(expected, sent);
        assertEquals("40000", text(screen, R.id.tv_LoopCapacity));

        // Setting the cycle capacity alone writes only register 1 (36000 → 3600) and does not
        // touch the nominal value.
        List<String> loop = new ArrayList<>(sleepChain(faWrite(1, 3600)));
        loop.add(CLOSE);
        assertEquals(loop, set(R.id.ed_LoopCapacity, R.id.tv_set_LoopCapacity, "36000",
                () -> board.getExtended(1) == 3600 && !board.isFactoryMode()));
        // Only checks that the cell-count write is among the frames, because the wait also needs
        // classic register 0x2F to reach 5. The full frame sequence here is not pinned.
        int before = board.getFramesReceived().size();
        ((EditText) screen.findViewById(R.id.ed_BatteryNum)).setText("5");
        screen.findViewById(R.id.tv_set_BatteryNum).performClick();
        waitFor("the cell count written", () -> board.getExtended(31) == 5 && board.getRegister(0x2F) == 5);
        assertTrue(writes(hexSince(board, before)).contains(faWrite(31, 5)));
        assertEquals("5", text(screen, R.id.tv_BatteryNum));
    }

    // ------------------------------------------------------------------ protection parameters

    @Test
    public void protectionCrossChecksRefuseAndEachOfTheFourteenLimitsWritesItsRegister() throws Exception {
        s.connectLoggedIn(NEW);
        board = s.board;
        // Opened by intent like the other NEW screens. The wait below also needs the title's
        // right-hand view to be shown before the screen counts as loaded.
        byIntent(ProtectParamsActivity.class, R.string.txt_Protect_param);
        // LiFePO4 4S: cell 3650/3500 over, 2500/2700 under, full charge 3600 (so the 3900 caps).
        waitFor("the reads", () -> "3650".equals(text(screen, R.id.tv_MonomerOvervoltage))
                && "3800".equals(text(screen, R.id.tv_hardware_over)) && !text(screen, R.id.tv_TotalDelayedvoltage).isEmpty()
                && screen.findViewById(R.id.tv_top_title_r).isShown() && !board.isFactoryMode());
        // From here each refusal is checked against the cell values shown above. For example, 3500
        // equals the current over-voltage release and 3650 equals the current protection, so both
        // are refused with their own messages.
        int from = board.getFramesReceived().size();
        refusedMust(R.id.ed_MonomerOvervoltage, R.id.tv_set_MonomerOvervoltage, "3901", 3500, 3900);
        refused(R.id.ed_MonomerOvervoltage, R.id.tv_set_MonomerOvervoltage, "3500",
                screen.getString(R.string.txt_Overvoltageprotection_value));
        refused(R.id.ed_MonomerOvervoltagerelease, R.id.tv_set_MonomerOvervoltagerelease, "3650",
                screen.getString(R.string.txt_Overvoltagerecovery_value));
        // The toast text lists the upper figure first (3600~3450). 3449 is one below the lower
        // bound.
        refusedRange(R.id.ed_MonomerOvervoltagerelease, R.id.tv_set_MonomerOvervoltagerelease, "3449", "3600~3450");
        // Both ends are refused: 2700 is the upper figure named in the message itself, and 1499 is
        // one below 1500.
        refusedMust(R.id.ed_MonomerLowpressure, R.id.tv_set_MonomerLowpressure, "2700", 1500, 2700);
        refusedMust(R.id.ed_MonomerLowpressure, R.id.tv_set_MonomerLowpressure, "1499", 1500, 2700);
        refusedRange(R.id.ed_MonomerLowpressurerelease, R.id.tv_set_MonomerLowpressurerelease, "2599", "2600~3500");
        refusedRange(R.id.ed_MonomerLowpressurerelease, R.id.tv_set_MonomerLowpressurerelease, "3501", "2600~3500");
        refusedMust(R.id.ed_TotalOvervoltage, R.id.tv_set_TotalOvervoltage, "15601", 14000, 15600);
        // The lower figure 14000 is refused too, so the accepted pack over-voltage lies above it.
        refusedMust(R.id.ed_TotalOvervoltage, R.id.tv_set_TotalOvervoltage, "14000", 14000, 15600);
        refusedMust(R.id.ed_TotalOvervoltagerelease, R.id.tv_set_TotalOvervoltagerelease, "14600", 13000, 14600);
        refusedMust(R.id.ed_TotalLowpressure, R.id.tv_set_TotalLowpressure, "5999", 6000, 10800);
        refusedMust(R.id.ed_TotalLowpressurerelease, R.id.tv_set_TotalLowpressurerelease, "12001", 10000, 12000);
        String range = screen.getString(R.string.txt_setvaluerange);
        // Delays of 1 and 256 share the generic range message. 256 is one past what a byte holds.
        refused(R.id.ed_TotalDelayedrelease, R.id.tv_set_TotalDelayedrelease, "1", range);
        refused(R.id.ed_TotalDelayedpressure, R.id.tv_set_TotalDelayedpressure, "256", range);
        refused(R.id.ed_TotalDelayedvoltagerelease, R.id.tv_set_TotalDelayedvoltagerelease, "1", range);
        refused(R.id.ed_TotalDelayedvoltage, R.id.tv_set_TotalDelayedvoltage, "256", range);
        refusedMust(R.id.ed_hardware_over, R.id.tv_set_hardware_over, "4651", 2650, 4650);
        refusedMust(R.id.ed_hardware_under, R.id.tv_set_hardware_under, "1499", 1500, 3500);
        assertEquals(new ArrayList<String>(), writes(hexSince(board, from)));
        // Refused values are not reported to the server either: no submitCmdInfo post was made.
        assertEquals(0, s.h.server.getState().getHttpPosts("submitCmdInfo").size());

        // Each limit in turn, within the checks of the values set before it: FA address, raw
        // value (pack voltages / 10), the field posted over HTTP.
        Object[][] limits = {
                {R.id.ed_MonomerOvervoltage, R.id.tv_set_MonomerOvervoltage, "3700", 0x14, 3700, "singleOvervoltageProtect"},
                {R.id.ed_MonomerOvervoltagerelease, R.id.tv_set_MonomerOvervoltagerelease, "3550", 0x15, 3550, "singleOverpressureRecovery"},
                {R.id.ed_TotalDelayedrelease, R.id.tv_set_TotalDelayedrelease, "5", 0x33, 5, "singleOverpressureDelay"},
                {R.id.ed_MonomerLowpressure, R.id.tv_set_MonomerLowpressure, "2400", 0x16, 2400, "singleLowvoltageProtect"},
                {R.id.ed_MonomerLowpressurerelease, R.id.tv_set_MonomerLowpressurerelease, "2600", 0x17, 2600, "singleLowvoltageRecover"},
                {R.id.ed_TotalDelayedpressure, R.id.tv_set_TotalDelayedpressure, "6", 0x32, 6, "singleLowvoltageDelayed"},
                {R.id.ed_TotalOvervoltage, R.id.tv_set_TotalOvervoltage, "15000", 0x10, 1500, "allOvervoltageProtect"},
                {R.id.ed_TotalOvervoltagerelease, R.id.tv_set_TotalOvervoltagerelease, "14200", 0x11, 1420, "allOverpressureRecovery"},
                {R.id.ed_TotalDelayedvoltagerelease, R.id.tv_set_TotalDelayedvoltagerelease, "7", 0x31, 7, "allOverpressureDelay"},
                {R.id.ed_TotalLowpressure, R.id.tv_set_TotalLowpressure, "9000", 0x12, 900, "allLowvoltageProtect"},
                {R.id.ed_TotalLowpressurerelease, R.id.tv_set_TotalLowpressurerelease, "11000", 0x13, 1100, "allLowvoltageRecover"},
                {R.id.ed_TotalDelayedvoltage, R.id.tv_set_TotalDelayedvoltage, "8", 0x30, 8, "allLowvoltageDelay"},
                {R.id.ed_hardware_over, R.id.tv_set_hardware_over, "3900", 0x26, 3900, "hardwareOV"},
                {R.id.ed_hardware_under, R.id.tv_set_hardware_under, "2200", 0x27, 2200, "hardwareUV"},
        };
        // The rows run in table order, because a later limit is only valid given the values set
        // before it.
        for (Object[] limit : limits) {
            // Copied into locals so the lambda below can capture them, since Java requires
            // captured variables to be effectively final.
            int address = (Integer) limit[3];
            int raw = (Integer) limit[4];
            List<String> sent = set((Integer) limit[0], (Integer) limit[1], (String) limit[2],
                    () -> board.getExtended(address) == raw && !board.isFactoryMode());
            List<String> expected = new ArrayList<>(sleepChain(faWrite(address, raw)));
            expected.add(CLOSE);
            // The server field name is the message, so a failing row is identifiable.
            assertEquals((String) limit[5], expected, sent);
        }
        // Posts are awaited separately, since the board write can finish before its HTTP post
        // does.
        waitFor("the 14 changes posted", () -> s.h.server.getState().getHttpPosts("submitCmdInfo").size() == limits.length);
        List<String> fields = new ArrayList<>();
        List<String> expectedFields = new ArrayList<>();
        for (int i = 0; i < limits.length; i++) {
            JsonElement post = s.h.server.getState().getHttpPosts("submitCmdInfo").get(i);
            fields.add(post.getAsJsonObject().get("paramField").getAsString() + "=" + post.getAsJsonObject().get("paramAfter").getAsString());
            // The expected field value is the typed text, not the raw register value, e.g. "15000"
            // rather than 1500.
            expectedFields.add(limits[i][5] + "=" + limits[i][2]);
        }
        fields.sort(null);       // each post goes on its own HTTP call, so they may land in any order
        expectedFields.sort(null);
        assertEquals(expectedFields, fields);
    }

    // ------------------------------------------------------------------ current settings

    @Test
    public void currentSettingsNewRefuseOutOfRangeValuesAndWriteEachRegister() throws Exception {
        s.connectLoggedIn(NEW);
        board = s.board;
        byIntent(ElectricSettingsActivity.class, R.string.txt_Current_Settings);
        // On this screen the reads are over once the short-circuit recovery delay shows 514.
        waitFor("the reads", () -> "514".equals(text(screen, R.id.tv_ShortRecoveryDelay)) && !board.isFactoryMode());
        int from = board.getFramesReceived().size();
        refusedRange(R.id.ed_CharCurrentProtection, R.id.tv_set_CharCurrentProtection, "9999", "10000~327600");
        refusedRange(R.id.ed_CharCurrentProtection, R.id.tv_set_CharCurrentProtection, "327601", "10000~327600");
        // Discharge limits are negative. -9999 lies just inside zero of -10000, the end of the
        // range nearest zero.
        refusedRange(R.id.ed_DischargeProtection, R.id.tv_set_DischargeProtection, "-9999", "-10000~-327600");
        String range = screen.getString(R.string.txt_setvaluerange);
        refused(R.id.ed_CharCurrentDelay, R.id.tv_set_CharCurrentDelay, "1", range);
        refused(R.id.ed_CharCurrentRecoveryDelay, R.id.tv_set_CharCurrentRecoveryDelay, "256", range);
        refused(R.id.ed_DischargeDelay, R.id.tv_set_DischargeDelay, "1", range);
        refused(R.id.ed_DischargeRecoveryDelay, R.id.tv_set_DischargeRecoveryDelay, "256", range);
        refused(R.id.ed_ShortRecoveryDelay, R.id.tv_set_ShortRecoveryDelay, "1", range);
        assertEquals(new ArrayList<String>(), writes(hexSince(board, from)));

        // Columns are the field, its set button, the typed text, the extended address and the
        // expected raw value. Only the charge protection is divided by ten (12000 → 1200); the
        // delays are written as typed.
        Object[][] values = {
                {R.id.ed_CharCurrentProtection, R.id.tv_set_CharCurrentProtection, "12000", 24, 1200},
                {R.id.ed_CharCurrentDelay, R.id.tv_set_CharCurrentDelay, "3", 52, 3},
                {R.id.ed_CharCurrentRecoveryDelay, R.id.tv_set_CharCurrentRecoveryDelay, "4", 53, 4},
                {R.id.ed_DischargeDelay, R.id.tv_set_DischargeDelay, "5", 54, 5},
                {R.id.ed_DischargeRecoveryDelay, R.id.tv_set_DischargeRecoveryDelay, "6", 55, 6},
                {R.id.ed_ShortRecoveryDelay, R.id.tv_set_ShortRecoveryDelay, "7", 43, 7},
        };
        for (Object[] value : values) {
            int address = (Integer) value[3];
            int raw = (Integer) value[4];
            List<String> sent = set((Integer) value[0], (Integer) value[1], (String) value[2],
                    () -> board.getExtended(address) == raw && !board.isFactoryMode());
            List<String> expected = new ArrayList<>(sleepChain(faWrite(address, raw)));
            expected.add(CLOSE);
            assertEquals((String) value[2], expected, sent);
        }

        // Secondary over-current value and delay from their sheets: register 40 packs both.
        screen.findViewById(R.id.lly_second_protection).performClick();
        // Both sheets write register 40. After the value pick it holds 0x37. After the delay pick
        // only its low four bits change (7 → 2) while the 3 above them stays, so the second write
        // keeps the first.
        BasicParamsTest.pick(3);
        waitFor("the secondary value written", () -> board.getExtended(40) == 0x37 && !board.isFactoryMode());
        screen.findViewById(R.id.lly_second_delay).performClick();
        BasicParamsTest.pick(2);
        waitFor("the secondary delay written", () -> board.getExtended(40) == 0x32 && !board.isFactoryMode());
        assertEquals("40.0", text(screen, R.id.tv_SecondaryDelay));
    }

    @Test
    public void currentSettingsOldRefuseOutOfRangeValuesAndWriteThePairedDelays() throws Exception {
        s.connectLoggedIn(OLD);
        board = s.board;
        screen = s.open(R.string.txt_Current_Settings, ElectricSettingsOldActivity.class);
        // The old screen counts as loaded once the session has an electricityParam record, not
        // when a shown value appears.
        waitFor("the reads", () -> s.synced("electricityParam") != null);
        int from = board.getFramesReceived().size();
        refusedRange(R.id.ed_CharCurrentProtection, R.id.tv_set_CharCurrentProtection, "327601", "10000~327600");
        refusedRange(R.id.ed_DischargeProtection, R.id.tv_set_DischargeProtection, "-327601", "-10000~-327600");
        String range = screen.getString(R.string.txt_setvaluerange);
        refused(R.id.ed_CharCurrentDelay, R.id.tv_set_CharCurrentDelay, "256", range);
        refused(R.id.ed_DischargeRecoveryDelay, R.id.tv_set_DischargeRecoveryDelay, "1", range);
        refused(R.id.ed_ShortRecoveryDelay, R.id.tv_set_ShortRecoveryDelay, "256", range);
        assertEquals(new ArrayList<String>(), writes(hexSince(board, from)));

        // 0x3E holds the charge delay (high byte) and its recovery delay (low byte): setting one
        // keeps the other.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x3E, 0x0502), CLOSE),
                set(R.id.ed_CharCurrentDelay, R.id.tv_set_CharCurrentDelay, "5",
                        () -> board.getRegister(0x3E) == 0x0502 && !board.isFactoryMode()));
        // 0x0502 means 5 in the high byte and the previous recovery delay 2 in the low byte.
        // Setting the recovery to 9 gives 0x0509, keeping the 5.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x3E, 0x0509), CLOSE),
                set(R.id.ed_CharCurrentRecoveryDelay, R.id.tv_set_CharCurrentRecoveryDelay, "9",
                        () -> board.getRegister(0x3E) == 0x0509 && !board.isFactoryMode()));
        // -2000 & 0xFFFF is 63536, the 16-bit two's-complement form of -2000. Casting the register
        // back to short recovers -2000.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x29, -2000 & 0xFFFF), CLOSE),
                set(R.id.ed_DischargeProtection, R.id.tv_set_DischargeProtection, "-20000",
                        () -> (short) board.getRegister(0x29) == -2000 && !board.isFactoryMode()));
        // Only the low byte of 0x39 is compared, so whatever the high byte holds does not affect
        // the check.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x39, 10), CLOSE),
                set(R.id.ed_ShortRecoveryDelay, R.id.tv_set_ShortRecoveryDelay, "10",
                        () -> (board.getRegister(0x39) & 0xFF) == 10 && !board.isFactoryMode()));
        assertEquals("5", text(screen, R.id.tv_CharCurrentDelay));
        assertEquals("9", text(screen, R.id.tv_CharCurrentRecoveryDelay));
        // Waits for the synced record to carry both new delays, so the test ends only after the
        // changes reach the session's electricityParam data.
        waitFor("the values synced", () -> s.synced("electricityParam").get("shortcircuiProtectRecoverDelay").getAsInt() == 10
                && s.synced("electricityParam").get("chargeOvercurrentRecoverDelay").getAsInt() == 9);
    }
}
