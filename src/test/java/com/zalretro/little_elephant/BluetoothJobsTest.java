package com.zalretro.little_elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zalretro.little_elephant.db.BMSRealTimeController;
import com.zalretro.little_elephant.db.BleDeviceController;
import com.zalretro.little_elephant.db.BleDeviceListBean;
import com.zalretro.little_elephant.entity.ControlBean;
import com.zalretro.little_elephant.net.service.BMSRealTimeService;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.ui.activity.VoltageCalibrationActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.board.Board;
import standin.board.BoardStandIn;

/** The Bluetooth jobs of the app, each from its start (MainV2Activity) against the board stand-in. */
public class BluetoothJobsTest extends BoardTestBase {

    @Test
    public void scanListsTheBoardsFiltersThemScansAgainAndSaysWhenBluetoothIsOff() {
        ScanBleDevicesActivity scan = openScan(startMain());

        View row = row(scan, BoardStandIn.OPEN_BOARD_MAC);
        assertNotNull(row);
        assertEquals(BoardStandIn.OPEN_BOARD_NAME, text(row, R.id.tv_item_scan_ble_name));
        assertEquals("RSSI: -71", text(row, R.id.tv_item_scan_ble_signal));
        assertNotNull(row(scan, BoardStandIn.PASSWORD_BOARD_MAC));

        advance(10000); // the scan ends
        click(scan.findViewById(R.id.iv_top_title_search));
        ((EditText) scan.findViewById(R.id.edt_search_input)).setText("7S20");
        // The filter text "7S20" leaves exactly one row, and it is the open board's.
        click(scan.findViewById(R.id.tv_top_search));
        assertEquals(1, rowCount(scan));
        assertNotNull(row(scan, BoardStandIn.OPEN_BOARD_MAC));

        advance(10000);
        click(scan.findViewById(R.id.fl_top_back2)); // search bar closed, text cleared
        pullToRefresh(scan);
        // Closing the search bar and refreshing lists both boards again.
        assertEquals(2, rowCount(scan));

        advance(10000);
        // With Bluetooth turned off through BleManager, a refresh only shows the "please open"
        // toast.
        BleManager.getInstance().setBlueEnable(false);
        pullToRefresh(scan);
        assertEquals(scan.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectingAPasswordBoardAsksForItsPasswordAndOpensTheMainScreenConnected() {
        MainV2Activity main = startMain();
        ScanBleDevicesActivity scan = openScan(main);
        // The remember box is ticked before connecting, which is why the board is later found in
        // the device list.
        tick(scan, BoardStandIn.PASSWORD_BOARD_MAC);
        tapConnect(scan, BoardStandIn.PASSWORD_BOARD_MAC);
        advance(500); // the app key goes 500 ms after the link is up; the board asks for a password
        // The password goes into the dialog's content field and is confirmed with its sure button.
        answerDialog(R.id.content, BoardStandIn.PASSWORD, R.id.sure);

        backToMain(scan, main);
        assertEquals(BoardStandIn.PASSWORD_BOARD_NAME, text(main, R.id.now_voltage_name));
        assertEquals(BoardStandIn.PASSWORD_BOARD_MAC, text(main, R.id.tv_mac));
        // After a correct password it is stored under the board's mac, and the ticked board is the
        // first entry of the stored device list.
        assertEquals(BoardStandIn.PASSWORD, prefs().getString(BoardStandIn.PASSWORD_BOARD_MAC));
        assertEquals(BoardStandIn.PASSWORD_BOARD_MAC,
                BleDeviceController.getInstance(main).searchAll().get(0).getBleMacAddress());
    }

    @Test
    public void theLastBoardReconnectsOnTheFirstScanShowsRememberedAndDisconnectsFromItsRow() {
        // "BluetoothMac" names the last board, so the first scan reconnects to it without a tap.
        prefs().put("BluetoothMac", BoardStandIn.OPEN_BOARD_MAC);
        MainV2Activity main = startMain();
        // The board is stored as remembered before the scan opens, so its row shows ticked.
        BleDeviceController.getInstance(main).insertOrReplace(
                new BleDeviceListBean(BoardStandIn.OPEN_BOARD_MAC, BoardStandIn.OPEN_BOARD_NAME));
        ScanBleDevicesActivity scan = openScan(main);
        advance(500); // no password on this board: straight to the main screen
        backToMain(scan, main);
        assertEquals(BoardStandIn.OPEN_BOARD_MAC, text(main, R.id.tv_mac));

        scan = openScan(main);
        View row = row(scan, BoardStandIn.OPEN_BOARD_MAC);
        assertTrue(((CheckBox) row.findViewById(R.id.check_scan_ble)).isChecked());
        // A connected board's row shows the txt_ble_connect_no label.
        assertEquals(scan.getString(R.string.txt_ble_connect_no), text(row, R.id.tv_item_scan_connect));
        // Unticking and then tapping connect on the connected row both disconnects and removes it
        // from the stored list.
        tick(scan, BoardStandIn.OPEN_BOARD_MAC);
        tapConnect(scan, BoardStandIn.OPEN_BOARD_MAC);
        assertNull(BluetoothUtil.getInstance().getBleDevice());
        assertFalse(BleManager.getInstance().isConnected(BoardStandIn.OPEN_BOARD_MAC));
        assertTrue(BleDeviceController.getInstance(main).searchAll().isEmpty()); // unticked
    }

    @Test
    public void theNowTabShowsWhatTheBoardReportsEveryTwoSecondsAndSwitchesBoards() {
        MainV2Activity main = startMain();
        connectPasswordBoard(main);
        Board board = BoardStandIn.board(BoardStandIn.PASSWORD_BOARD_MAC);
        advance(4000); // two polls: the cells are drawn with the base info after them
        // The pack voltage expected is the cell millivolts summed and divided by 1000. For
        // example, cells of 3300 and 3323 give 6.623. The 0.011 tolerance covers the screen's two
        // decimals.
        int[] cells = board.getCells();
        float pack = 0;
        for (int cell : cells) {
            pack += cell / 1000f;
        }
        assertEquals(pack, number(main, R.id.tv_now_total_voltage_a), 0.011);
        assertEquals(board.getCurrent(), number(main, R.id.tv_now_electric_a), 0.001);
        // Power is pack voltage times current. Both factors are rounded on screen, so the
        // tolerance is wider.
        assertEquals(pack * board.getCurrent(), number(main, R.id.tv_now_voltage_a), 0.1);
        assertEquals(board.getRemaining(), number(main, R.id.v2_now_Residualcapacity), 0.011);
        assertEquals(100f, number(main, R.id.tv_nominal_capacity), 0.001);
        // The state of charge is read from the circle view's private childCount field through
        // reflection.
        assertEquals(board.getSoc(), ((Number) ReflectionHelpers.getField(main.findViewById(R.id.now_top_circle), "childCount")).intValue());
        assertEquals(3.32f, number(main, R.id.tv_now_max_voltage_a), 0.0001); // 3.323 V, two decimals
        assertEquals(3.29f, number(main, R.id.tv_now_min_voltage_a), 0.0001); // 3.294 V
        RecyclerView cellList = main.findViewById(R.id.rv_signle_voltage);
        assertEquals(cells.length, cellList.getAdapter().getItemCount());
        ProgressBar bar = item(cellList, 0).findViewById(R.id.progress_signle_voltage);
        // A cell is drawn as its millivolts against a 5000 maximum.
        assertEquals(5000, bar.getMax()); // millivolts, so the bar shows the cell's level
        assertEquals(cells[0], bar.getProgress(), 10); // shown to two decimals
        View mos = item(main.findViewById(R.id.rv_temperature_left), 0);
        // The MOS temperature is shown as the integer reading followed by ℃.
        assertEquals(board.getTemperature(0) + "℃", text(mos, R.id.tv_item_termperature_num));
        assertEquals(main.getString(R.string.txt_switch_on), text(main, R.id.tv_now_charge));
        assertEquals(main.getString(R.string.txt_protect_state), text(main, R.id.tv_now_protectionname));

        // With both cell and pack undervoltage raised, the cell one is the name shown.
        board.raiseProtection(Board.PROTECT_CELL_UV | Board.PROTECT_PACK_UV);
        advance(2000);
        assertEquals(main.getString(R.string.cell_under_vol), text(main, R.id.tv_now_protectionname));

        // The top-right button switches to the other board, whose mac shows after 500 ms.
        click(main.findViewById(R.id.iv_right_checkBle));
        advance(500);
        assertEquals(BoardStandIn.OPEN_BOARD_MAC, text(main, R.id.tv_mac));
        advance(4000); // the cells are drawn with the next base info after them
        assertEquals(BoardStandIn.board(BoardStandIn.OPEN_BOARD_MAC).getCurrent(), number(main, R.id.tv_now_electric_a), 0.001);
        // The open board reports seven cells, so the list shrinks from the password board's count.
        assertEquals(7, cellList.getAdapter().getItemCount());
    }

    @Test
    public void historyChartsTheSampleTakenEachMinuteAndClearsThemAfterConfirming() {
        prefs().put("sp_key_user_token", "a-login-token");
        MainV2Activity main = startMain();
        // The real-time service must have been started by the main screen for the samples to be
        // taken.
        startedService(BMSRealTimeService.class);
        connectPasswordBoard(main);
        Board board = BoardStandIn.board(BoardStandIn.PASSWORD_BOARD_MAC);
        // Three minutes pass, so three samples exist when the history tab opens.
        advance(3 * 60000, 5000);
        float remaining = board.getRemaining();

        click(main.findViewById(R.id.rbt_m_home_bottom1));
        advance(5000);
        LineChart capacity = tab(main, 0).findViewById(R.id.lineChart_history_b);
        ILineDataSet samples = capacity.getLineData().getDataSetByIndex(0);
        assertEquals(3, samples.getEntryCount());
        // The newest sample matches the board's remaining capacity within 0.2, and the oldest is
        // larger because the board discharges.
        assertEquals(remaining, samples.getEntryForIndex(2).getY(), 0.2);
        assertTrue(samples.getEntryForIndex(0).getY() > samples.getEntryForIndex(2).getY()); // discharging

        // Clearing asks first; the right button of that dialog confirms it.
        click(tab(main, 0).findViewById(R.id.tv_top_title_r));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_helper_right));
        // After clearing, the chart's first point is 0 and the stored samples for the mac over all
        // time are gone.
        assertEquals(0, capacity.getLineData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        assertTrue(BMSRealTimeController.getInstance(main).searchByWhereTime(0, Long.MAX_VALUE,
                BoardStandIn.PASSWORD_BOARD_MAC).isEmpty());
    }

    @Test
    public void controlTabSwitchesBalancesClearsAlarmsAndResetsCapacityAndTheNowTabShowsIt() {
        MainV2Activity main = startMain();
        connectPasswordBoard(main);
        Board board = BoardStandIn.board(BoardStandIn.PASSWORD_BOARD_MAC);
        // Remaining capacity and a pack undervoltage are set first, so the Now tab later shows
        // what the Control taps changed.
        board.setRemaining(50);
        board.raiseProtection(Board.PROTECT_PACK_UV);
        advance(2000);

        click(main.findViewById(R.id.rbt_m_home_bottom2));
        View control = tab(main, 1);
        // The charge switch's command frame is the second-to-last the board received; its third
        // byte is the command, 0xFB on this board.
        click(control.findViewById(R.id.switch_charge)); // new firmware: 0xFB
        assertEquals(0xFB, board.getFramesReceived().get(board.getFramesReceived().size() - 2)[2] & 0xFF);
        assertEquals(main.getString(R.string.txt_Setsuccessfully), ShadowToast.getTextOfLatestToast());
        tapGrid(control, R.string.txt_AutoBalance);
        tapGrid(control, R.string.txt_Clearalarm);
        tapGrid(control, R.string.txt_Resetcapacity);
        // After the three grid commands, the charge switch is still off.
        assertFalse(board.isChargeOn());

        click(main.findViewById(R.id.rbt_m_home_bottom3));
        // Back on the Now tab, one 2000 ms poll brings the changed state onto the screen.
        advance(2000);
        assertEquals(main.getString(R.string.txt_switch_off), text(main, R.id.tv_now_charge));
        assertEquals(main.getString(R.string.txt_switch_on), text(main, R.id.tv_now_equalization));
        // The protection shown is now software_lock_mos, not the pack undervoltage raised earlier.
        assertEquals(main.getString(R.string.software_lock_mos), text(main, R.id.tv_now_protectionname));
        assertEquals(98f, number(main, R.id.v2_now_Residualcapacity), 0.01); // full again
    }

    @Test
    public void anOldFirmwareBoardSwitchesItsDischargeWithTheLockCommand() {
        MainV2Activity main = startMain();
        ScanBleDevicesActivity scan = openScan(main);
        tapConnect(scan, BoardStandIn.OPEN_BOARD_MAC);
        advance(500);
        backToMain(scan, main);
        // The permission flag is set only after connecting and is picked up by the next poll.
        prefs().put("sp_key_ble_auth", true); // the server's permission reply for this board
        advance(2000);

        click(main.findViewById(R.id.rbt_m_home_bottom2));
        click(tab(main, 1).findViewById(R.id.switch_discharge));
        Board board = BoardStandIn.board(BoardStandIn.OPEN_BOARD_MAC);
        // On this board the discharge switch sends 0xE1 as the command byte. Discharge turns off
        // while charge stays on.
        assertEquals(0xE1, board.getFramesReceived().get(board.getFramesReceived().size() - 2)[2] & 0xFF);
        assertFalse(board.isDischargeOn());
        assertTrue(board.isChargeOn());
    }

    @Test
    public void currentCalibrationChecksTheRangeAndTheCurrentsDirectionThenSetsTheBoard() {
        prefs().put("sp_key_user_token", "a-login-token");
        MainV2Activity main = startMain();
        Board board = BoardStandIn.board(BoardStandIn.PASSWORD_BOARD_MAC);
        // The current is zero before connecting, so the first calibration meets a board with no
        // current flowing.
        board.setCurrent(0);
        connectPasswordBoard(main);
        prefs().put("sp_key_ble_auth", true);
        advance(2000);
        click(main.findViewById(R.id.rbt_m_home_bottom2));
        View control = tab(main, 1);

        tapGrid(control, R.string.txt_Currentcalibration);
        // 400 is above the 0~320A range, so only the range toast appears.
        answerDialog(R.id.edt_dialog_input, "400", R.id.tv_dialog_btn_right);
        assertEquals(String.format(main.getString(R.string.txt_setrangebetween), "0~320A"), ShadowToast.getTextOfLatestToast());
        // A value within range is refused with the adjust-error toast while the board's current is
        // zero.
        answerDialog(R.id.edt_dialog_input, "3", R.id.tv_dialog_btn_right);
        assertEquals(main.getString(R.string.txt_tip_currentadjust_err), ShadowToast.getTextOfLatestToast());

        // A discharging current is set, and one poll on the Now tab lets the app see it before
        // calibrating again.
        board.setCurrent(-3.2f);
        click(main.findViewById(R.id.rbt_m_home_bottom3));
        advance(2000);
        click(main.findViewById(R.id.rbt_m_home_bottom2));
        tapGrid(control, R.string.txt_Currentcalibration);
        answerDialog(R.id.edt_dialog_input, "3", R.id.tv_dialog_btn_right); // discharging: 0xAF
        assertEquals(main.getString(R.string.txt_Setsuccessfully), ShadowToast.getTextOfLatestToast());
        // The board ends at -3: the typed 3 with the sign of its discharging current.
        assertEquals(-3f, board.getCurrent(), 0.001);

        board.setCurrent(3.2f);
        click(main.findViewById(R.id.rbt_m_home_bottom3));
        advance(2000);
        click(main.findViewById(R.id.rbt_m_home_bottom2));
        tapGrid(control, R.string.txt_Currentcalibration);
        answerDialog(R.id.edt_dialog_input, "-3", R.id.tv_dialog_btn_right); // charging: 0xAE, the magnitude
        // The typed -3 ends as +3 on a charging board.
        assertEquals(3f, board.getCurrent(), 0.001);
    }

    @Test
    public void voltageCalibrationSetsOneCellAndTheListShowsIt() {
        prefs().put("sp_key_user_token", "a-login-token");
        MainV2Activity main = startMain();
        connectPasswordBoard(main);
        prefs().put("sp_key_ble_auth", true);
        advance(2000);
        click(main.findViewById(R.id.rbt_m_home_bottom2));
        tapGrid(tab(main, 1), R.string.txt_Voltagecalibration);
        // The main screen is paused as it would be when the calibration screen covers it.
        controllerOf(main).pause();
        VoltageCalibrationActivity calibration = started(main, VoltageCalibrationActivity.class);
        RecyclerView cells = calibration.findViewById(R.id.rv_resistance);

        // 5000 mV is outside 3000~4400, so only the range toast shows.
        setCell(cells, 1, "5000");
        assertEquals(String.format(calibration.getString(R.string.txt_setrangebetween), "3000~4400"), ShadowToast.getTextOfLatestToast());
        setCell(cells, 1, "3400");
        assertEquals(calibration.getString(R.string.txt_Setsuccessfully), ShadowToast.getTextOfLatestToast());
        // The accepted 3400 mV reaches the board's second cell.
        assertEquals(3400, BoardStandIn.board(BoardStandIn.PASSWORD_BOARD_MAC).getCells()[1]);
        // After 1500 ms the list re-reads the cells and shows the new value.
        advance(1500);
        assertEquals("3400", text(item(cells, 1), R.id.tv_dz_params));
    }

    private void setCell(RecyclerView cells, int i, String mv) {
        // Types the millivolts into row i's field and presses that row's set button.
        View row = item(cells, i);
        ((EditText) row.findViewById(R.id.edt_dz_params)).setText(mv);
        click(row.findViewById(R.id.btn_dz_params));
    }

    /** Taps the Control tab's grid item with this label. */
    private void tapGrid(View control, int label) {
        GridView grid = control.findViewById(R.id.gridView);
        String name = control.getContext().getString(label);
        // Finds the first item whose ControlBean name equals the label and clicks it with no view,
        // passing the position as the id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((ControlBean) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // A label missing from the grid fails the test instead of tapping nothing.
        throw new AssertionError("no grid item " + name);
    }

    /** Ticks (or unticks) the row's "remember" box as a finger would. */
    private void tick(ScanBleDevicesActivity scan, String mac) {
        CheckBox box = row(scan, mac).findViewById(R.id.check_scan_ble);
        // The box is held pressed during the click, as during a touch, and released after.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        settle();
    }

    /** The scan screen went back to the main screen (singleTask: onNewIntent) and closed. */
    private void backToMain(ScanBleDevicesActivity scan, MainV2Activity main) {
        // getNextStartedActivity takes the intent the scan screen started. It must target the main
        // screen with intent_type "checkBleDeviceBind".
        Intent back = shadowOf(scan).getNextStartedActivity();
        assertNotNull("the scan screen did not open the main screen", back);
        assertEquals(MainV2Activity.class.getName(), back.getComponent().getClassName());
        assertEquals("checkBleDeviceBind", back.getStringExtra("intent_type"));
        assertTrue(scan.isFinishing());
        // The intent is delivered to the existing main screen as onNewIntent, then that screen
        // resumes.
        controllerOf(main).newIntent(back).resume();
        settle();
    }

    private void connectPasswordBoard(MainV2Activity main) {
        // Unlike the connect test, the remember box is not ticked here.
        ScanBleDevicesActivity scan = openScan(main);
        tapConnect(scan, BoardStandIn.PASSWORD_BOARD_MAC);
        advance(500);
        answerDialog(R.id.content, BoardStandIn.PASSWORD, R.id.sure);
        backToMain(scan, main);
    }

    private static float number(MainV2Activity main, int id) {
        // Keeps only digits, dots and minus signs before parsing, so "-3.20A" parses as -3.2.
        return Float.parseFloat(text(main, id).replaceAll("[^0-9.\\-]", ""));
    }

    private void pullToRefresh(ScanBleDevicesActivity scan) {
        SwipeRefreshLayout refresh = scan.findViewById(R.id.sw_refresh);
        // The refresh listener is read from the layout's private mListener field and called
        // directly, in place of a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        settle();
    }
}
