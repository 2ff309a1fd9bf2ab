package com.zalretro.little_elephant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.zalretro.little_elephant.entity.BLENameCMDEntity;
import com.zalretro.little_elephant.entity.BMSBaseInfoCMDEntity;
import com.zalretro.little_elephant.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.HexConvert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.board.Board;
import standin.board.BoardStandIn;

/** The rules the Bluetooth jobs rest on: frames, replies, retries and passwords. */
public class BleRulesTest extends BoardTestBase {

    private final List<EventBusMsg> events = new ArrayList<>();

    /**
     * The default EventBus is one process-wide instance, so this test instance is taken off it
     * after each test rather than left subscribed into the next.
     */
    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventBusMsg msg) {
        events.add(msg);
    }

    /**
     * In each expected frame the bytes just before the closing 77 are a checksum of the bytes
     * after the command or status byte. For the base-info read, 0x03 + 0x00 = 3 and 0x10000 - 3 =
     * 0xFFFD, giving FF FD.
     */
    @Test
    public void commandFramesCarryTheirChecksumAndRepliesAreCheckedAgainstTheirs() {
        assertArrayEquals(bytes("DD A5 03 00 FF FD 77"), new BMSBaseInfoCMDEntity().getCmdApi());
        BMSParamsCMDEntity write = new BMSParamsCMDEntity();
        write.setWriteMode();
        write.setParams(0x7A, 1, HexConvert.intToBytes(60));
        // Write frame check: FA+05+00+7A+01+00+3C = 0x1B6, and 0x10000 - 0x1B6 = 0xFE4A. The value
        // 60 is written as 00 3C.
        assertArrayEquals(bytes("DD 5A FA 05 00 7A 01 00 3C FE 4A 77"), write.getCmdApi());
        BLENameCMDEntity rename = new BLENameCMDEntity();
        rename.setContent("AB".getBytes());
        // The rename frame uses a one-byte sum instead: 07+02+41+42 = 0x8C, where 41 42 are the
        // ASCII bytes of "AB".
        assertArrayEquals(bytes("FF AA 07 02 41 42 8C"), rename.getCmdApi());

        BMSBatteryVoltageCMDEntity cells = new BMSBatteryVoltageCMDEntity();
        // Reply check: 00+04+0C+E4+0C+FB = 0x1FB and 0x10000 - 0x1FB = 0xFE05. Changing one data
        // byte (FB to FC) without changing the checksum must fail.
        assertTrue(cells.checkSum(bytes("DD 04 00 04 0C E4 0C FB FE 05 77")));
        assertFalse(cells.checkSum(bytes("DD 04 00 04 0C E4 0C FC FE 05 77")));
    }

    @Test
    public void aReplyInPiecesIsJoinedAndOneWithAWrongChecksumFailsWithoutRetry() {
        BluetoothUtil util = BluetoothUtil.getInstance();
        BMSBatteryVoltageCMDEntity cells = new BMSBatteryVoltageCMDEntity();
        Answers answers = send(cells);
        waitFor("the command to be written", () -> cells.readState == BMSCommandEntity.READ_STATE_WAIT);
        // The reply is split after its sixth byte, so the frame only matches its length byte 06
        // once the second piece arrives. The answer comes once for the joined frame: 0C E4, 0C FB,
        // 0C ED are 3300, 3323 and 3309 mV.
        util.readData(bytes("DD 04 00 06 0C E4"));
        util.readData(bytes("0C FB 0C ED FD 0A 77"));
        settle();
        assertEquals("success 0", answers.get(0));
        assertEquals(3.323f, cells.maxVoltage, 0.0001f);

        BMSBatteryVoltageCMDEntity again = new BMSBatteryVoltageCMDEntity();
        answers = send(again);
        waitFor("the command to be written", () -> again.readState == BMSCommandEntity.READ_STATE_WAIT);
        // Same cells as before, but the checksum is FD 0B where 0x10000 - 0x2F6 = FD 0A is
        // expected.
        util.readData(bytes("DD 04 00 06 0C E4 0C FB 0C ED FD 0B 77"));
        settle();
        assertEquals("fail " + BMSCommandEntity.RESPONSE_DATA_ERROR, answers.get(0));
        // An empty queue right after the fail means a bad checksum is not treated like a missing
        // reply that would be written again.
        assertTrue(util.cmdQueue.isEmpty());

        // A body of 128 bytes or more: its length byte is unsigned.
        BMSBatteryVoltageCMDEntity many = new BMSBatteryVoltageCMDEntity();
        answers = send(many);
        waitFor("the command to be written", () -> many.readState == BMSCommandEntity.READ_STATE_WAIT);
        // The length byte 0x80 is 128, or -128 if read as a signed byte. The checksum is 0x10000 -
        // (0x80 + 64 × 0xF0) = 0x10000 - 0x3C80 = C3 80.
        StringBuilder sixtyFourCells = new StringBuilder("DD 04 00 80");
        for (int i = 0; i < 64; i++) {
            sixtyFourCells.append(" 0C E4");
        }
        util.readData(bytes(sixtyFourCells + " C3 80 77"));
        settle();
        assertEquals("success 0", answers.get(0));
    }

    @Test
    public void anUnansweredCommandIsWrittenAgainEveryTwoSecondsAndFailsAfterThreeTries() {
        Board board = link(BoardStandIn.OPEN_BOARD_MAC);
        // The board ignores the first write, so the only answer must come from the write repeated
        // 2000 ms later.
        board.dropNextFrames(1);
        Answers answers = send(new BMSBaseInfoCMDEntity());
        assertEquals(1, board.getFramesReceived().size());
        advance(2000);
        assertEquals(2, board.getFramesReceived().size());
        assertEquals("success 0", answers.get(0));

        board.clearFramesReceived();
        board.dropNextFrames(3);
        answers = send(new BMSBaseInfoCMDEntity());
        // With three writes dropped, after 4000 ms there have been writes at 0, 2000 and 4000 and
        // still no answer.
        advance(4000);
        assertEquals(3, board.getFramesReceived().size());
        assertTrue(answers.isEmpty());
        // At 6000 ms the command fails with RESPONSE_TIMEOUT and no fourth write is made.
        advance(2000);
        assertEquals("fail " + BMSCommandEntity.RESPONSE_TIMEOUT, answers.get(0));
        assertEquals(3, board.getFramesReceived().size());
    }

    @Test
    public void aWrongPasswordDisconnectsAndIsNotKept() {
        MainV2Activity main = startMain();
        ScanBleDevicesActivity scan = openScan(main);
        tapConnect(scan, BoardStandIn.PASSWORD_BOARD_MAC);
        advance(500);
        answerDialog(R.id.content, "654320", R.id.sure);
        assertEquals(scan.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertNull(BluetoothUtil.getInstance().getBleDevice());
        assertFalse(BleManager.getInstance().isConnected(BoardStandIn.PASSWORD_BOARD_MAC));
        // The password preference for this mac stays at its empty default, so a rejected password
        // is never stored.
        assertEquals("", prefs().getString(BoardStandIn.PASSWORD_BOARD_MAC));
    }

    @Test
    public void aSavedPasswordIsSentWithoutAsking() {
        // "BluetoothMac" names the last board and the stored password is keyed by its mac, so
        // opening the scan screen reconnects and sends that password on its own.
        prefs().put("BluetoothMac", BoardStandIn.PASSWORD_BOARD_MAC);
        prefs().put(BoardStandIn.PASSWORD_BOARD_MAC, BoardStandIn.PASSWORD);
        MainV2Activity main = startMain();
        ScanBleDevicesActivity scan = openScan(main); // the last board reconnects by itself
        advance(500);
        // Any dialog shown so far must lack the password field, so no password prompt was opened.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull("asked for the password", dialog.findViewById(R.id.content));
        }
        assertTrue(scan.isFinishing());
        // 10004 is the password status BleUtils is expected to hold after the saved password is
        // accepted.
        assertEquals(10004, BleUtils.blePswStatus);
    }

    /** Connects to the board as the app's device, with notifications on, outside the screens. */
    private Board link(String mac) {
        BleDevice[] device = new BleDevice[1];
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                device[0] = bleDevice;
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
        // Only onConnectSuccess fills the array, so a link that fails keeps this wait going.
        waitFor("the link", () -> device[0] != null);
        BluetoothUtil.getInstance().setBleDevice(device[0]);
        BluetoothUtil.getInstance().openNotify(device[0]);
        settle();
        return BoardStandIn.board(mac);
    }

    private static Answers send(BMSCommandEntity entity) {
        Answers answers = new Answers();
        // The answers list is handed over as the callback before the queue runs, and settle runs
        // it before the list is returned for the caller to read.
        BluetoothUtil.getInstance().send(entity, answers);
        settle();
        return answers;
    }

    private static byte[] bytes(String hex) {
        // The hex text is space-separated byte pairs, as in "DD A5 03".
        return HexConvert.hexStr2Bytes(hex);
    }

    /** What the command's ICMDResponse was told, in order. */
    private static class Answers extends ArrayList<String> implements ICMDResponse {
        @Override
        public void success(BMSCommandEntity entity, int status) {
            // Strings have the form "success <status>" or "fail <status>", matching the assertions
            // above.
            add("success " + status);
        }

        @Override
        public void fail(BMSCommandEntity entity, int status) {
            add("fail " + status);
        }
    }
}
