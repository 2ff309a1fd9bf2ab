package com.zalretro.little_elephant;

import static com.zalretro.little_elephant.ServerHarness.waitFor;
import static com.zalretro.little_elephant.ServerHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.ui.activity.BalanceSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.BluetoothInfoActivity;
import com.zalretro.little_elephant.ui.activity.BluetoothPasswordActivity;
import com.zalretro.little_elephant.ui.activity.CapacityVoltmeterOldActivity;
import com.zalretro.little_elephant.ui.activity.ElectricSettingsActivity;
import com.zalretro.little_elephant.ui.activity.ElectricSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.FunctionSettingOldActivity;
import com.zalretro.little_elephant.ui.activity.InitSettingsActivity;
import com.zalretro.little_elephant.ui.activity.InitSettingsOldActivity;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.ProtectParamsActivity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.board.Board;
import standin.board.BoardStandIn;
import standin.server.ServerState;

/**
 * The basic parameter screens (menu, basic information, password, initial settings,
 * protection, current), each from the Params tab of the running app, logged in as the board's
 * owner and connected to it, against the board and server stand-ins; the non-Old variants are
 * started with their intent against the board that reports the new firmware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFollowingSystemClock.class, instrumentedPackages = "com.zalretro.little_elephant")
public class BasicParamsTest {

    static final String OLD = BoardStandIn.OPEN_BOARD_MAC;       // old firmware, no password
    static final String NEW = BoardStandIn.PASSWORD_BOARD_MAC;   // new firmware, password 123456

    private Session s;

    @Before
    public void setUp() throws Exception {
        s = new Session();
    }

    @After
    public void tearDown() {
        s.close();
    }

    // ------------------------------------------------------------------ 1. menu

    @Test
    public void paramsMenuListsTheAllowedRowsOpensEachWithItsTitleAndAsksForLoginAndConnection() throws Exception {
        MainV2Activity main = s.main;
        RecyclerView list = ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3).findViewById(R.id.params_list);
        // Before any login or connection, the Params tab lists only the basic information row.
        assertEquals(Arrays.asList(main.getString(R.string.txt_BasicInformation)), names(list));

        // Once logged in and connected to the old-firmware board, the menu holds the ten rows
        // below in that order.
        s.connectLoggedIn(OLD);
        list = s.paramsTab();
        // Each row holds the title string, the screen the tap must start, and whether that start
        // carries the title as KEY_Activity_Title; the basic information and password rows are
        // checked only for the screen.
        Object[][] rows = {
                {R.string.txt_BasicInformation, BluetoothInfoActivity.class, false},
                {R.string.txt_OriginSetting, InitSettingsOldActivity.class, true},
                {R.string.txt_Protect_param, ProtectParamsActivity.class, true},
                {R.string.txt_Protect_times_param, ProtectParamsActivity.class, true},
                {R.string.txt_Current_Settings, ElectricSettingsOldActivity.class, true},
                {R.string.txt_Temp_Settings, TemperatureSettingsOldActivity.class, true},
                {R.string.txt_Balance_Settings, BalanceSettingsOldActivity.class, true},
                {R.string.txt_cap_vol, CapacityVoltmeterOldActivity.class, true},
                {R.string.txt_Function_Setting, FunctionSettingOldActivity.class, true},
                {R.string.set_psw, BluetoothPasswordActivity.class, false},
        };
        List<String> expected = new ArrayList<>();
        for (Object[] row : rows) {
            expected.add(main.getString((Integer) row[0]));
        }
        assertEquals(expected, names(list));
        // A tap only records the start on the main screen's shadow, so getNextStartedActivity
        // returns the intent that tap queued and the next turn of the loop starts from an empty
        // queue.
        for (Object[] row : rows) {
            String name = main.getString((Integer) row[0]);
            rowNamed(list, name).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertNotNull(name, started);
            assertEquals(name, ((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            // The two protection rows start the same screen, so the title extra is what this check
            // sees differ between them.
            if ((Boolean) row[2]) {
                assertEquals(name, started.getStringExtra(Constant_xx.KEY_Activity_Title));
            }
        }
        // The title reaches the screen's title bar.
        ProtectParamsActivity times = s.h.open(ProtectParamsActivity.class, new Intent(main, ProtectParamsActivity.class)
                .putExtra(Constant_xx.KEY_Activity_Title, main.getString(R.string.txt_Protect_times_param)));
        assertEquals(main.getString(R.string.txt_Protect_times_param), text(times, R.id.tv_top_title));

        // Logged out since the menu was built: the row says so and opens nothing.
        String token = SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserToken);
        // The old token is kept so the connection check that follows runs logged in again.
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, "");
        rowNamed(list, main.getString(R.string.txt_Protect_param)).performClick();
        waitForToast(main.getString(R.string.txt_my_gologin));
        // No queued intent means the tap stopped at the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The board went away: the row says it is not connected.
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, token);
        s.board.setAvailable(false);
        waitFor("the link to drop", () -> !BluetoothUtil.getInstance().isBleConnected());
        // Drains every queued start, so the null check below sees only what the Current Settings
        // tap started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the Scan screen the lost link opened
        }
        rowNamed(list, main.getString(R.string.txt_Current_Settings)).performClick();
        waitForToast(main.getString(R.string.txt_connect_no));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ 2. basic information

    @Test
    public void basicInformationShowsAndSyncsTheBoardsValuesAndRenamesTheBoard() throws Exception {
        s.connectLoggedIn(OLD);
        Board board = s.board;
        BluetoothInfoActivity info = s.open(R.string.txt_BasicInformation, BluetoothInfoActivity.class);
        // The basicInfo section exists on the server only after the app has posted the board's
        // values, so its presence means the reads have finished.
        waitFor("the basic information (106)", () -> s.synced("basicInfo") != null);

        // The serial is the raw value of register 0x16 printed in decimal.
        String serial = Integer.toString(board.getRegister(0x16));
        assertEquals(BoardStandIn.OPEN_BOARD_NAME, text(info, R.id.tv_Bluetooth_name));
        assertEquals("2.1", text(info, R.id.tv_BMS_version));
        assertEquals("2024-3-18", text(info, R.id.tv_manufacturingdate));
        assertEquals(serial, text(info, R.id.tv_Serialnumber));
        // Registers 0xA0 to 0xA2 hold the board's string fields; both the screen and the sync must
        // match them as the board returns them.
        assertEquals(board.getString(0xA2), text(info, R.id.tv_info_barcode));
        assertEquals(board.getString(0xA0), text(info, R.id.tv_Batterymanufacturer));
        assertEquals(board.getString(0xA1), text(info, R.id.tv_Batterymodel));
        // The same values must reach the server under its own field names, which differ from the
        // view ids.
        JsonObject synced = s.synced("basicInfo");
        assertEquals(BoardStandIn.OPEN_BOARD_NAME, synced.get("bluetoothName").getAsString());
        assertEquals("2.1", synced.get("bmsVersion").getAsString());
        assertEquals("2024-3-18", synced.get("producedDate").getAsString());
        assertEquals(serial, synced.get("serialNumber").getAsString());
        assertEquals(board.getString(0xA2), synced.get("barCode").getAsString());
        assertEquals(board.getString(0xA0), synced.get("manufacturer").getAsString());
        assertEquals(board.getString(0xA1), synced.get("model").getAsString());
        // The app opens factory mode for these reads and must close it afterwards; this wait
        // catches a screen that leaves the board in factory mode.
        waitFor("factory mode closed after the reads", () -> !board.isFactoryMode());

        ((EditText) info.findViewById(R.id.ed_Bluetooth_name)).setText("LE_GARAGE");
        // Recording the frame count before the tap lets hexSince return only the frames this
        // rename sent.
        int from = board.getFramesReceived().size();
        info.findViewById(R.id.tv_set_Bluetooth_name).performClick();
        waitForToast(info.getString(R.string.txt_Setsuccessfully));
        // The rename goes out as a module frame with command 0x07 and the ASCII name as payload,
        // built the same way by module.
        assertTrue(hexSince(board, from).contains(module(0x07, "LE_GARAGE")));
        // The new name must land in three places: on the board, on the screen and in the name
        // saved in SPUtils.
        assertEquals("LE_GARAGE", board.getName());
        assertEquals("LE_GARAGE", text(info, R.id.tv_Bluetooth_name));
        assertEquals("LE_GARAGE", SPUtils.getInstance().getString(Constant_xx.SP_KEY_BLE_Name));
        // A scan finds the board under its new name.
        ScanBleDevicesActivity scan = s.h.open(ScanBleDevicesActivity.class, new Intent(info, ScanBleDevicesActivity.class));
        RecyclerView found = scan.findViewById(R.id.listview_scan_ble);
        // The scan row is matched by MAC, since the name shown is what is under test.
        waitFor("the board in the scan list", () -> "LE_GARAGE".equals(scanName(found, OLD)));
    }

    @Test
    public void basicInformationOfANewFirmwareBoardAlsoShowsItsRatingsAddressAndModel() throws Exception {
        s.connectLoggedIn(NEW);
        RecyclerView list = s.paramsTab();
        rowNamed(list, s.main.getString(R.string.txt_BasicInformation)).performClick();
        BluetoothInfoActivity info = s.h.openStarted(s.main, BluetoothInfoActivity.class);
        waitFor("the basic information (106)", () -> s.synced("basicInfo") != null);
        // The new-firmware board reports ratings, so the charge-current row is visible; the screen
        // shows them with one decimal and a unit while the sync stores whole numbers, so 50.0A on
        // screen is 50 on the server.
        assertEquals("50.0A", text(info, R.id.tv_Ratedchargingcurrent));
        assertEquals("100.0A", text(info, R.id.tv_Rateddischargecurrent));
        assertEquals("1320.0W", text(info, R.id.tv_Rateddischargepower));
        assertEquals("A4C1385E2107000000000000", text(info, R.id.tv_BMS_address));
        assertEquals("LE-SP04S100A", text(info, R.id.tv_BMS_model));
        assertEquals(View.VISIBLE, info.findViewById(R.id.chg_current_layout).getVisibility());
        JsonObject synced = s.synced("basicInfo");
        assertEquals(50, synced.get("ratedChargingCurrent").getAsInt());
        assertEquals(100, synced.get("ratedDischargeCurrent").getAsInt());
        assertEquals(1320, synced.get("ratedDischargePower").getAsInt());
        assertEquals("A4C1385E2107000000000000", synced.get("bmsAddr").getAsString());
        assertEquals("LE-SP04S100A", synced.get("bmsModel").getAsString());
        // The model field keeps the 0xA1 string even though this board also reports a separate BMS
        // model.
        assertEquals(s.board.getString(0xA1), synced.get("model").getAsString());
        assertEquals("2024-3-18", synced.get("producedDate").getAsString());
        waitFor("factory mode closed after the reads", () -> !s.board.isFactoryMode());
    }

    // ------------------------------------------------------------------ 3. device password

    @Test
    public void devicePasswordIsSetThenAskedOnConnectAndClearedWithTheSecondPassword() throws Exception {
        s.connectLoggedIn(OLD);
        Board board = s.board;
        BluetoothPasswordActivity pwd = s.open(R.string.set_psw, BluetoothPasswordActivity.class);
        // With no password set on the old board, the screen offers the first-level password and
        // hides the clear row.
        assertEquals(pwd.getString(R.string.set_first_lev_psw), text(pwd, R.id.tv_psw_type));
        assertEquals(View.GONE, pwd.findViewById(R.id.clean_psw_layout).getVisibility());
        ((EditText) pwd.findViewById(R.id.ed_psw)).setText("abc12");
        // A five-character entry is refused with the password error toast.
        pwd.findViewById(R.id.tv_set_psw).performClick();
        waitForToast(pwd.getString(R.string.password_error_tip));

        ((EditText) pwd.findViewById(R.id.ed_psw)).setText("abc123");
        int from = board.getFramesReceived().size();
        pwd.findViewById(R.id.tv_set_psw).performClick();
        waitForToast(pwd.getString(R.string.txt_Setsuccessfully));
        // The six-character password goes out as a module frame with command 0x16.
        assertTrue(hexSince(board, from).contains(module(0x16, "abc123")));
        assertEquals("abc123", board.getFirstPassword());
        // The app saves the password in SPUtils under the board's MAC, the same key
        // connectLoggedIn fills for each board.
        assertEquals("abc123", SPUtils.getInstance().getString(OLD));
        // After a successful set the app opens the Scan screen and drops the device, so the
        // connect below starts from scratch.
        waitForStarted(pwd, ScanBleDevicesActivity.class);
        assertNull(BluetoothUtil.getInstance().getBleDevice());

        // The board now asks for it on connect; the app answers with the saved one.
        from = board.getFramesReceived().size();
        s.h.connectBoard(s.mainController, OLD);
        waitFor("the password accepted", () -> BleUtils.blePswStatus == 10004);
        // FFAA1806 is the module header for command 0x18 with a six-byte payload, the length of
        // abc123, so this finds the saved password being sent on connect.
        assertTrue(String.join(",", hexSince(board, from)).contains("FFAA1806"));

        // Cleared with the second-level password.
        SPUtils.getInstance().put(OLD, "");
        // true switches the dialog to the second-level password before 654321 is typed.
        s.connectWithPasswordDialog(OLD, "654321", true);
        waitFor("the second password accepted", () -> BleUtils.blePswStatus == 10007);
        // Brings the main screen back to the Params tab after the reconnect and waits for its full
        // menu.
        s.paramsTab();
        BluetoothPasswordActivity clear = s.open(R.string.set_psw, BluetoothPasswordActivity.class);
        // Connected with the second-level password, the screen now shows the clear row.
        assertEquals(View.VISIBLE, clear.findViewById(R.id.clean_psw_layout).getVisibility());
        clear.findViewById(R.id.tv_clean_psw).performClick();
        waitForToast(clear.getString(R.string.operation_succeeded));
        // Clearing removes the first password on the board and blanks the saved one, then sends
        // the app back to Scan, as setting did.
        assertNull(board.getFirstPassword());
        assertEquals("", SPUtils.getInstance().getString(OLD));
        waitForStarted(clear, ScanBleDevicesActivity.class);
    }

    // ------------------------------------------------------------------ 4. initial settings

    @Test
    public void initialSettingsReadSyncAndSetTheCapacitiesAndCells() throws Exception {
        s.connectLoggedIn(OLD);
        Board board = s.board;
        InitSettingsOldActivity init = s.open(R.string.txt_OriginSetting, InitSettingsOldActivity.class);
        waitFor("the initial settings (106)", () -> s.synced("initData") != null && "7".equals(text(init, R.id.tv_BatteryNum)));
        // Capacities are entered and shown at ten times the register value; the write below turns
        // 30000 into 3000 in register 0x10.
        assertEquals("20000.0", text(init, R.id.tv_NominalCapacity));
        assertEquals("16000.0", text(init, R.id.tv_LoopCapacity));
        // The old variant hides the full-charge capacity, which only the new variant below shows.
        assertEquals(View.GONE, init.findViewById(R.id.fullChargeLayout).getVisibility());
        JsonObject synced = s.synced("initData");
        assertEquals("20000.0", synced.get("nominalCapacity").getAsString());
        assertEquals("16000.0", synced.get("cyclicCapacity").getAsString());
        waitFor("factory mode closed after the reads", () -> !board.isFactoryMode());

        ((EditText) init.findViewById(R.id.ed_NominalCapacity)).setText("30000");
        int from = board.getFramesReceived().size();
        init.findViewById(R.id.tv_set_NominalCapacity).performClick();
        // Setting the nominal capacity also rewrites the cycle capacity at the ratio the board
        // had, 16000 of 20000 or 80%, so 30000 gives 24000, stored as 2400 in register 0x11.
        waitFor("the capacities written and factory mode closed", () -> board.getRegister(0x10) == 3000
                && board.getRegister(0x11) == 2400 && hexSince(board, from).contains(CLOSE));
        // The old board takes classic frames: factory mode, the two registers in order, then
        // close.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x10, 3000), classicWrite(0x11, 2400), CLOSE),
                writes(hexSince(board, from)));
        waitFor("the new capacities synced", () -> "30000".equals(s.synced("initData").get("nominalCapacity").getAsString()));
        // After the write, the screen and the sync show the computed 24000 without the decimal the
        // first read had.
        assertEquals("24000", s.synced("initData").get("cyclicCapacity").getAsString());
        assertEquals("24000", text(init, R.id.tv_LoopCapacity));

        ((EditText) init.findViewById(R.id.ed_BatteryNum)).setText("8");
        init.findViewById(R.id.tv_set_BatteryNum).performClick();
        // The cell count register 0x2F holds the plain count, with no scaling.
        waitFor("the cell count written and factory mode closed", () -> board.getRegister(0x2F) == 8 && !board.isFactoryMode());
        assertEquals("8", text(init, R.id.tv_BatteryNum));
    }

    @Test
    public void initialSettingsNewVariantFromItsIntent() throws Exception {
        s.connectLoggedIn(NEW);
        Board board = s.board;
        // Started straight from its intent, with the title extra a menu row would add.
        InitSettingsActivity init = s.h.open(InitSettingsActivity.class, new Intent(s.main, InitSettingsActivity.class)
                .putExtra(Constant_xx.KEY_Activity_Title, s.main.getString(R.string.txt_OriginSetting)));
        // The new board reports 4 cells and a separate full-charge capacity.
        waitFor("the cell count", () -> "4".equals(text(init, R.id.tv_BatteryNum)));
        assertEquals("100000.0", text(init, R.id.tv_NominalCapacity));
        assertEquals("80000.0", text(init, R.id.tv_LoopCapacity));
        assertEquals("98000.0", text(init, R.id.tv_FullCapacity));
        waitFor("the initial settings (106)", () -> s.synced("initData") != null);
        JsonObject synced = s.synced("initData");
        assertEquals("100000.0", synced.get("nominalCapacity").getAsString());
        assertEquals("80000.0", synced.get("cyclicCapacity").getAsString());
        assertEquals("98000.0", synced.get("fullChargeCapacity").getAsString());
        waitFor("factory mode closed after the reads", () -> !board.isFactoryMode());

        ((EditText) init.findViewById(R.id.ed_FullCapacity)).setText("90000");
        int from = board.getFramesReceived().size();
        init.findViewById(R.id.tv_set_FullCapacity).performClick();
        // The full capacity lives in extended register 0x70, written with an FA frame, so
        // getExtended is checked here and not getRegister.
        waitFor("the full capacity written", () -> board.getExtended(0x70) == 9000 && !board.isFactoryMode());
        // Each FA write follows its own factory frame; the first pair writes 60 to address 0x7A
        // before the value itself, and a single close ends the run.
        assertEquals(Arrays.asList(FACTORY, faWrite(0x7A, 60), FACTORY, faWrite(0x70, 9000), CLOSE), writes(hexSince(board, from)));
        assertEquals("90000", text(init, R.id.tv_FullCapacity));
    }

    // ------------------------------------------------------------------ 5. protection parameters

    @Test
    public void protectionLimitsAndHardwareDelayStepsAreReadSetAndPosted() throws Exception {
        s.connectLoggedIn(OLD);
        Board board = s.board;
        ProtectParamsActivity pp = s.open(R.string.txt_Protect_param, ProtectParamsActivity.class);
        // The wait needs three signs at once: a delay step, a total delay text, and the battery
        // type shown right of the title.
        waitFor("the protection values", () -> "1".equals(text(pp, R.id.tv_ovp_delay))
                && !text(pp, R.id.tv_TotalDelayedvoltage).isEmpty() && pp.findViewById(R.id.tv_top_title_r).getVisibility() == View.VISIBLE);
        // Cell limits are shown unscaled: the write below puts the typed 4150 straight into
        // register 0x25.
        assertEquals("4250", text(pp, R.id.tv_MonomerOvervoltage));
        assertEquals("4100", text(pp, R.id.tv_MonomerOvervoltagerelease));
        assertEquals("2800", text(pp, R.id.tv_MonomerLowpressure));
        assertEquals("3000", text(pp, R.id.tv_MonomerLowpressurerelease));
        assertEquals("29750", text(pp, R.id.tv_TotalOvervoltage));
        assertEquals("19600", text(pp, R.id.tv_TotalLowpressure));
        assertEquals("4400", text(pp, R.id.tv_hardware_over));
        assertEquals("2600", text(pp, R.id.tv_hardware_under));
        assertEquals("1", text(pp, R.id.tv_uvp_delay));

        // A limit within its cross-checks: written, shown, then posted over HTTP.
        ((EditText) pp.findViewById(R.id.ed_MonomerOvervoltagerelease)).setText("4150");
        int from = board.getFramesReceived().size();
        pp.findViewById(R.id.tv_set_MonomerOvervoltagerelease).performClick();
        waitFor("the release written and factory mode closed", () -> board.getRegister(0x25) == 4150
                && hexSince(board, from).contains(CLOSE));
        assertEquals(Arrays.asList(FACTORY, faWrite(0x7A, 60), FACTORY, faWrite(0x15, 4150), CLOSE), writes(hexSince(board, from)));
        assertEquals("4150", text(pp, R.id.tv_MonomerOvervoltagerelease));
        waitFor("the change posted", () -> !s.h.server.getState().getHttpPosts("submitCmdInfo").isEmpty());
        // Each change is posted to submitCmdInfo with the MAC, the server field name, and the
        // values before and after; nothing was posted earlier in this test, so the first post is
        // this one.
        JsonObject post = s.h.server.getState().getHttpPosts("submitCmdInfo").get(0).getAsJsonObject();
        assertEquals(OLD, post.get("macAddr").getAsString());
        assertEquals("singleOverpressureRecovery", post.get("paramField").getAsString());
        assertEquals("4100", post.get("paramBefore").getAsString());
        assertEquals("4150", post.get("paramAfter").getAsString());
        // Above a 4000 full charge the cell limit goes up to the 4400 that its message names.
        ((EditText) pp.findViewById(R.id.ed_MonomerOvervoltage)).setText("4400");
        pp.findViewById(R.id.tv_set_MonomerOvervoltage).performClick();
        // The wait reads register 0x24 together with factory mode closed, which shows the write
        // was sent and not refused by the cross-checks.
        waitFor("the cell over-voltage written", () -> board.getRegister(0x24) == 4400 && !board.isFactoryMode());

        // Hardware delay steps: the under-voltage step set here is read by the next screen, whose
        // over-voltage step keeps it.
        pp.findViewById(R.id.ll_set_uvp_delay).performClick();
        // pick(3) taps the fourth option, which the screen shows as 16.
        pick(3);
        // The under-voltage step sits in extended register 0x2A; picking option 3 there makes it
        // 0x30.
        waitFor("the under-voltage step written", () -> board.getExtended(0x2A) == 0x30);
        assertEquals("16", text(pp, R.id.tv_uvp_delay));
        waitFor("factory mode closed", () -> !board.isFactoryMode());
        pp.finish();
        ProtectParamsActivity again = s.open(R.string.txt_Protect_times_param, ProtectParamsActivity.class);
        // The times screen reads 16 back from the board, which shows the step was stored there and
        // not only shown.
        waitFor("the steps read", () -> "16".equals(text(again, R.id.tv_uvp_delay)));
        again.findViewById(R.id.ll_set_ovp_delay).performClick();
        pick(3);
        // 0xF0 keeps the under-voltage 0x30 and adds 0xC0 for the over-voltage pick, so the second
        // write did not clear the first.
        waitFor("both steps written", () -> board.getExtended(0x2A) == 0xF0);
        // Option 3 reads 8 for the over-voltage step, while the under-voltage one still reads 16.
        assertEquals("8", text(again, R.id.tv_ovp_delay));
        assertEquals("16", text(again, R.id.tv_uvp_delay));
    }

    @Test
    public void batteryTypeSwitchWritesTheTwentySevenValuesAndReloads() throws Exception {
        s.connectLoggedIn(OLD);
        Board board = s.board;
        ProtectParamsActivity pp = s.open(R.string.txt_Protect_param, ProtectParamsActivity.class);
        TextView type = pp.findViewById(R.id.tv_top_title_r);
        // The type label appears only once it has been read, and factory mode closed shows the
        // reads are done.
        waitFor("the battery type", () -> type.getVisibility() == View.VISIBLE && !board.isFactoryMode());
        assertEquals(pp.getString(R.string.battery_lithium), type.getText().toString());

        int from = board.getFramesReceived().size();
        // Tapping the type asks for confirmation in a helper dialog, and its right button confirms
        // the switch.
        type.performClick();
        ServerHarness.waitForHelperDialog(pp.getString(R.string.change_battery_lithium))
                .findViewById(R.id.tv_dialog_helper_right).performClick();
        waitForToast(pp.getString(R.string.txt_Setsuccessfully));
        // The reload shows once the cell over-voltage reads the table's 3750 and the label names
        // the ternary type.
        waitFor("the screen reloaded", () -> "3750".equals(text(pp, R.id.tv_MonomerOvervoltage))
                && pp.getString(R.string.battery_ternary).equals(type.getText().toString()));
        // FACTORY, the 27 table values and CLOSE make 29 frames; frames after them belong to the
        // reload, so only the first 29 are compared.
        List<String> writes = writes(hexSince(board, from)).subList(0, 29);
        // Each pair is a register and its value, in the order the app writes them; 0x3D and 0x3C
        // appear twice, first with 2 and then with 0x0202.
        int[][] table = {{0x24, 3750}, {0x25, 3600}, {0x3D, 2}, {0x26, 2500}, {0x27, 2800}, {0x3D, 0x0202},
                {0x20, 2625}, {0x21, 2520}, {0x3C, 2}, {0x22, 1750}, {0x23, 1960}, {0x3C, 0x0202},
                {0x36, 3900}, {0x37, 2000}, {0x2A, 3300},
                {0x46, 3220}, {0x35, 3266}, {0x45, 3280}, {0x34, 3291}, {0x44, 3301}, {0x33, 3322},
                {0x43, 3325}, {0x32, 3329}, {0x42, 3330}, {0x47, 3350}, {0x12, 3550}, {0x13, 2800}};
        List<String> expected = new ArrayList<>();
        expected.add(FACTORY);
        for (int[] w : table) {
            expected.add(classicWrite(w[0], w[1]));
        }
        expected.add(CLOSE);
        assertEquals(expected, writes);
        for (int[] w : table) {
            // Registers written twice are left out here; the frame order above already covers both
            // of their writes.
            if (w[0] != 0x3C && w[0] != 0x3D) {
                assertEquals(Integer.toHexString(w[0]), w[1], board.getRegister(w[0]));
            }
        }
        waitFor("factory mode closed after the reload", () -> !board.isFactoryMode());
    }

    // ------------------------------------------------------------------ 6. current settings

    @Test
    public void currentSettingsReadSyncAndSetCurrentsOptionsAndDoubleProtection() throws Exception {
        s.connectLoggedIn(OLD);
        Board board = s.board;
        ElectricSettingsOldActivity el = s.open(R.string.txt_Current_Settings, ElectricSettingsOldActivity.class);
        waitFor("the current settings (106)", () -> s.synced("electricityParam") != null);
        // Currents are shown at ten times the register value; the 25000 typed below lands as 2500
        // in register 0x28.
        assertEquals("20000.0", text(el, R.id.tv_CharCurrentProtection));
        assertEquals("-30000.0", text(el, R.id.tv_DischargeProtection));
        assertEquals("2", text(el, R.id.tv_CharCurrentDelay));
        assertEquals("2", text(el, R.id.tv_CharCurrentRecoveryDelay));
        // The sync keeps a different form for some fields: the short-circuit delay shown as 100
        // syncs as 1, and the secondary protection 36.0 syncs as 10.
        assertEquals("36.0", text(el, R.id.tv_Secondaryprotection));
        assertEquals("8", text(el, R.id.tv_SecondaryDelay));
        assertEquals("44.0", text(el, R.id.tv_Shortprotection));
        assertEquals("100", text(el, R.id.tv_ShortprotectionDelay));
        assertEquals("2", text(el, R.id.tv_ShortRecoveryDelay));
        JsonObject synced = s.synced("electricityParam");
        assertEquals(20000, synced.get("occhg").getAsInt());
        assertEquals(-30000, synced.get("dischargeOvercurrentProtect").getAsInt());
        assertEquals(2, synced.get("chargeOvercurrentRecoverDelay").getAsInt());
        assertEquals(10, synced.get("level2OvercurrentProtect").getAsInt());
        assertEquals(1, synced.get("shortcircuiProtectDelay").getAsInt());
        assertEquals(2, synced.get("shortcircuiProtectRecoverDelay").getAsInt());

        ((EditText) el.findViewById(R.id.ed_CharCurrentProtection)).setText("25000");
        int from = board.getFramesReceived().size();
        el.findViewById(R.id.tv_set_CharCurrentProtection).performClick();
        waitFor("the charge over-current written", () -> board.getRegister(0x28) == 2500 && !board.isFactoryMode());
        // On the old board this is a classic register write, framed by one factory frame and one
        // close, unlike the FA pairs the new board needs.
        assertEquals(Arrays.asList(FACTORY, classicWrite(0x28, 2500), CLOSE), writes(hexSince(board, from)));
        waitFor("the new value synced", () -> s.synced("electricityParam").get("occhg").getAsInt() == 25000);

        // Short-circuit delay from its option sheet: 0x38 keeps the other hardware fields.
        el.findViewById(R.id.lly_short_delay).performClick();
        pick(2);
        // pick(2), the third option, moves register 0x38 to 0x120A and the screen to 200.
        waitFor("the short-circuit delay written", () -> board.getRegister(0x38) == 0x120A && !board.isFactoryMode());
        assertEquals("200", text(el, R.id.tv_ShortprotectionDelay));

        // Double protection: the flag bit, and the double tables shown.
        el.findViewById(R.id.tv_Secondaryprotectionvalue).performClick();
        // 0x920A differs from 0x120A only in bit 15 (0x8000), the double-protection flag, so the
        // short delay set above stays.
        waitFor("double protection written", () -> board.getRegister(0x38) == 0x920A && !board.isFactoryMode());
        // With the flag on, the screen switches to its double tables: 36.0 becomes 72.0 and 44.0
        // becomes 89.0.
        assertEquals("72.0", text(el, R.id.tv_Secondaryprotection));
        assertEquals("89.0", text(el, R.id.tv_Shortprotection));
        waitFor("the switch synced", () -> s.synced("electricityParam").get("level2OvercurrentProtectV").getAsInt() == 1);
    }

    @Test
    public void currentSettingsNewVariantFromItsIntent() throws Exception {
        s.connectLoggedIn(NEW);
        Board board = s.board;
        ElectricSettingsActivity el = s.h.open(ElectricSettingsActivity.class, new Intent(s.main, ElectricSettingsActivity.class)
                .putExtra(Constant_xx.KEY_Activity_Title, s.main.getString(R.string.txt_Current_Settings)));
        waitFor("the current settings (106)", () -> s.synced("electricityParam") != null
                && s.synced("electricityParam").get("shortcircuiProtectRecoverDelay").getAsInt() == 514);
        // The new variant shows currents without decimals, and its short delay of 200.0 syncs as
        // 2.
        assertEquals("100000", text(el, R.id.tv_CharCurrentProtection));
        assertEquals("-150000", text(el, R.id.tv_DischargeProtection));
        assertEquals("3260", text(el, R.id.tv_CharCurrentDelay));
        assertEquals("3400", text(el, R.id.tv_DischargeRecoveryDelay));
        assertEquals("514", text(el, R.id.tv_ShortRecoveryDelay));
        assertEquals("200.0", text(el, R.id.tv_ShortprotectionDelay));
        JsonObject synced = s.synced("electricityParam");
        assertEquals(100000, synced.get("occhg").getAsInt());
        assertEquals(3400, synced.get("dischargeOvercurrentRecoverDelay").getAsInt());
        assertEquals(2, synced.get("shortcircuiProtectDelay").getAsInt());
        assertEquals(0, synced.get("level2OvercurrentProtectV").getAsInt()); // bit 7 clear: single

        ((EditText) el.findViewById(R.id.ed_DischargeProtection)).setText("-20000");
        int from = board.getFramesReceived().size();
        el.findViewById(R.id.tv_set_DischargeProtection).performClick();
        // The register holds a 16-bit two's complement value; the short cast turns 0xF830 back
        // into -2000, the typed -20000 divided by ten.
        waitFor("the discharge over-current written", () -> (short) board.getRegister(0x29) == -2000 && !board.isFactoryMode());
        // faWrite masks -2000 to the bytes F8 30; 25 is address 0x19.
        assertEquals(Arrays.asList(FACTORY, faWrite(0x7A, 60), FACTORY, faWrite(25, -2000), CLOSE), writes(hexSince(board, from)));
        assertEquals("-20000", text(el, R.id.tv_DischargeProtection));

        el.findViewById(R.id.lly_short_delay).performClick();
        // pick(1) sets the low byte of 0x39 to 0x01, which the screen shows as 100.0.
        pick(1);
        waitFor("the short-circuit delay written", () -> (board.getRegister(0x39) & 0xFF) == 0x01 && !board.isFactoryMode());
        assertEquals("100.0", text(el, R.id.tv_ShortprotectionDelay));

        el.findViewById(R.id.tv_Secondaryprotectionvalue).performClick(); // double on: bit 7
        // 0x81 keeps the 0x01 short delay and adds bit 7, so the delay set above survives the flag
        // write.
        waitFor("the double flag written", () -> (board.getRegister(0x39) & 0xFF) == 0x81 && !board.isFactoryMode());
    }

    // ------------------------------------------------------------------ helpers

    static final String FACTORY = frame(0x5A, 0x00, 0x56, 0x78);
    static final String CLOSE = frame(0x5A, 0x01, 0x28, 0x28);

    /** DD mode cmd len content chk 77, as hex without spaces. */
    static String frame(int mode, int cmd, int... content) {
        // The checksum covers the command, the length and each content byte, but not the mode, and
        // is the 16-bit two's complement of that sum; for FACTORY, 0 + 2 + 0x56 + 0x78 = 0xD0,
        // giving 0xFF30.
        int sum = cmd + content.length;
        // The length is printed as one byte, which holds for the short frames built here.
        StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "DD%02X%02X%02X", mode, cmd, content.length));
        for (int c : content) {
            sum += c & 0xFF;
            b.append(String.format(Locale.ROOT, "%02X", c & 0xFF));
        }
        // Masking keeps the result at 16 bits, so a sum of 0 gives 0000 rather than 10000.
        int chk = (0x10000 - sum) & 0xFFFF;
        return b.append(String.format(Locale.ROOT, "%04X77", chk)).toString();
    }

    static String classicWrite(int register, int value) {
        // The value goes high byte first, and the register is the command: 3000 is 0x0BB8, sent as
        // 0B B8.
        return frame(0x5A, register, (value >> 8) & 0xFF, value & 0xFF);
    }

    static String faWrite(int address, int value) {
        // An FA frame carries a two-byte address, a count of 1 and a two-byte value; 0x7A with 60
        // gives the content 00 7A 01 00 3C, and negative values are masked to their low 16 bits.
        return frame(0x5A, 0xFA, (address >> 8) & 0xFF, address & 0xFF, 1, (value >> 8) & 0xFF, value & 0xFF);
    }

    /** The frames the board took in since index from, as hex. */
    static List<String> hexSince(Board board, int from) {
        List<byte[]> frames = board.getFramesReceived();
        List<String> out = new ArrayList<>();
        // Math.min clamps from, so an index past the end gives an empty list instead of an
        // exception.
        for (byte[] f : frames.subList(Math.min(from, frames.size()), frames.size())) {
            StringBuilder b = new StringBuilder();
            for (byte x : f) {
                // Each byte is masked to 0 to 255, so negative bytes print as two upper-case hex
                // digits, the same form frame builds.
                b.append(String.format(Locale.ROOT, "%02X", x & 0xFF));
            }
            out.add(b.toString());
        }
        return out;
    }

    /** Only the write frames (DD 5A ...), in order. */
    static List<String> writes(List<String> frames) {
        List<String> out = new ArrayList<>();
        for (String f : frames) {
            // DD5A matches the start and mode of every classic and FA write built above; frames
            // with another mode and the FF AA module frames drop out.
            if (f.startsWith("DD5A")) {
                out.add(f);
            }
        }
        return out;
    }

    /** FF AA cmd len payload cs, as hex without spaces. */
    static String module(int cmd, String payload) {
        // The payload is taken as US-ASCII bytes, so each character adds one to the length.
        byte[] p = payload.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // Unlike frame, the checksum here is one byte: the low 8 bits of the command, the length
        // and the payload bytes summed.
        int sum = cmd + p.length;
        StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "FFAA%02X%02X", cmd, p.length));
        for (byte x : p) {
            sum += x & 0xFF;
            b.append(String.format(Locale.ROOT, "%02X", x & 0xFF));
        }
        return b.append(String.format(Locale.ROOT, "%02X", sum & 0xFF)).toString();
    }

    static String text(Activity activity, int id) {
        // Also works for an EditText, which is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> names(RecyclerView list) {
        // The list is laid out first so its children hold the current rows; only rows bound as
        // children are listed.
        ServerHarness.layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.item_parameter_name)).getText().toString());
        }
        return out;
    }

    static View rowNamed(RecyclerView list, String name) {
        ServerHarness.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.item_parameter_name)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the names present, which shows whether the menu was only
        // partly built.
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    private static String scanName(RecyclerView list, String mac) {
        // Returns null while the MAC is not among the bound rows, which keeps the caller's wait
        // polling.
        ServerHarness.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.equals(((TextView) row.findViewById(R.id.tv_item_scan_ble_mac)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tv_item_scan_ble_name)).getText().toString();
            }
        }
        return null;
    }

    /** Picks the item at position in the option sheet on screen. */
    static void pick(int position) {
        // The option sheet is taken to be the latest dialog; any other dialog there would fail on
        // the list lookup.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("no option sheet", sheet);
        RecyclerView items = sheet.findViewById(R.id.rv_dialog_bottom);
        ServerHarness.layout(items);
        // position is a child index of the laid-out list, counted from 0.
        items.getChildAt(position).findViewById(R.id.item_check_bottom).performClick();
    }

    static void waitForStarted(Activity from, Class<?> type) throws InterruptedException {
        // A one-slot array lets the lambda keep its match across polls.
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // A start may be recorded on the activity or on the application, so both queues are
            // polled; intents for other screens are taken off the queue and dropped.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i == null) {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (i != null && type.getName().equals(i.getComponent().getClassName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
    }

    /**
     * The app launched against the server stand-in (ServerHarness), with the helpers to log in as
     * a board's owner, connect the board and open its parameter screens from the Params tab.
     */
    static final class Session {
        final ServerHarness h;
        final ActivityController<MainV2Activity> mainController;
        final MainV2Activity main;
        /**
         * Set by connectLoggedIn; until then synced has no MAC to look up.
         */
        Board board;
        String mac;

        Session() throws Exception {
            h = new ServerHarness();
            mainController = h.launch();
            main = mainController.get();
            h.connectApp();
        }

        void close() {
            h.close();
        }

        /**
         * Logged in as the board's owner (all server permissions), connected to it from the Scan
         * screen, its live values read on the Now tab.
         */
        void connectLoggedIn(String mac) throws Exception {
            // mac is stored first so synced reads this board's data.
            this.mac = mac;
            // A new account is registered and its token and name saved as the app's login, then
            // the board is bound to it, so the app sees the user as the board's owner.
            ServerState.Account account = h.server.getState().register("pat@x.org", "secret1", "en-US");
            SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, h.server.getState().newToken(account));
            SPUtils.getInstance().put(Constant_xx.SP_KEY_UserName, account.name);
            h.server.getState().bind(mac, account);
            // The new board's password is saved under its MAC for the app to answer with on
            // connect, and the old board gets an empty one.
            SPUtils.getInstance().put(mac, NEW.equals(mac) ? BoardStandIn.PASSWORD : "");
            // Clearing the base info makes the wait below depend on a read from this connection.
            BluetoothUtil.getInstance().setBaseInfoCMDEntity(null);
            h.connectBoard(mainController, mac);
            board = BoardStandIn.board(mac);
            ServerHarness.tab(main, R.id.rbt_m_home_bottom3, 2);
            waitFor("the board's base info", () -> BluetoothUtil.getInstance().getBaseInfoCMDEntity().version != null);
        }

        /** The Params tab, once its full menu is up. */
        RecyclerView paramsTab() throws InterruptedException {
            ServerHarness.tab(main, R.id.rbt_m_home_bottom3, 2);
            RecyclerView list = ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3).findViewById(R.id.params_list);
            // The logged-out menu has one row and the full one has ten, so more than three rows
            // means the connected menu is up.
            waitFor("the full Params menu", () -> list.getAdapter().getItemCount() > 3);
            return list;
        }

        /** Taps the Params tab's row and builds the screen it starts. */
        <T extends Activity> T open(int row, Class<T> type) throws InterruptedException {
            rowNamed(paramsTab(), main.getString(row)).performClick();
            // openStarted builds the screen from the intent the tap queued on the main screen.
            return h.openStarted(main, type);
        }

        /** The scan list's row of the board once its button reads button (connect or disconnect). */
        private View scanRow(RecyclerView list, String mac, int button) throws InterruptedException {
            View[] row = new View[1];
            // The button label tells the connect state, so a row is matched on both the MAC and
            // the label.
            String label = main.getString(button);
            waitFor("board " + mac + " in the scan list", () -> {
                ServerHarness.layout(list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    if (mac.equals(((TextView) child.findViewById(R.id.tv_item_scan_ble_mac)).getText().toString())
                            && label.equals(((TextView) child.findViewById(R.id.tv_item_scan_connect)).getText().toString())) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            });
            return row[0];
        }

        JsonObject synced(String section) {
            JsonObject data = h.server.getState().getSyncData(mac);
            // Returns null when the server holds nothing for this MAC or lacks the section, which
            // is what the tests' waits poll for.
            return data == null || !data.has(section) ? null : data.getAsJsonObject(section);
        }

        /** Connects from the Scan screen, typing the password into the board's password dialog. */
        void connectWithPasswordDialog(String mac, String password, boolean second) throws InterruptedException {
            ScanBleDevicesActivity scan = h.open(ScanBleDevicesActivity.class, new Intent(main, ScanBleDevicesActivity.class));
            RecyclerView list = scan.findViewById(R.id.listview_scan_ble);
            // An existing link is first dropped from its row's button, and the drop is awaited in
            // both BluetoothUtil and FastBle before the connect button is sought.
            if (BluetoothUtil.getInstance().getBleDevice() != null) {
                scanRow(list, mac, R.string.txt_ble_connect_no).findViewById(R.id.tv_item_scan_connect).performClick();
                waitFor("the board disconnected", () -> BluetoothUtil.getInstance().getBleDevice() == null
                        && !com.clj.fastble.BleManager.getInstance().isConnected(mac));
            }
            scanRow(list, mac, R.string.txt_ble_connect_ok).findViewById(R.id.tv_item_scan_connect).performClick();
            // The latest dialog counts as the password dialog only once it is showing and holds
            // the im_change_psw switch.
            waitFor("the password dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.im_change_psw) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The switch moves the dialog to the second-level password before typing.
            if (second) {
                dialog.findViewById(R.id.im_change_psw).performClick();
            }
            ((EditText) dialog.findViewById(R.id.content)).setText(password);
            dialog.findViewById(R.id.sure).performClick();
            // The Scan screen's start of the main screen is only recorded, so it is handed to the
            // running main screen through newIntent instead.
            Intent[] toMain = new Intent[1];
            waitFor("the Scan screen to open the main screen", () -> {
                Intent next = shadowOf(scan).getNextStartedActivity();
                if (next != null && MainV2Activity.class.getName().equals(next.getComponent().getClassName())) {
                    toMain[0] = next;
                }
                return toMain[0] != null;
            });
            mainController.newIntent(toMain[0]);
        }
    }

}
