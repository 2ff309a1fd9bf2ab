/*
 * Drives three flows against one board: a firmware offer followed by its OTA transfer, connecting
 * by scanning the board's QR code from the Now tab, and server pushes reaching the board over a
 * ServerStandIn socket. setUp grants the permissions, turns GPS on, clears the connected device
 * and adds the board. Tests open screens through open, which records them, and poll with waitFor.
 * connectFromList is the shared path from the scan list to a connected board. tearDown ends open
 * screens newest first, switches the boards off, stops any server and restores the system
 * properties.
 */
package com.zalretro.little_elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.google.gson.JsonObject;
import com.telink.ota.fundation.StatusCode;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.fragment.NowFragment;
import com.zalretro.little_elephant.ui.activity.OtaActivity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.PublicFragmentAdapter;
import com.libs.qrcodecamera.activity.ActivityScanerCode;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.netty.channel.Channel;
import standin.board.Board;
import standin.board.BoardStandIn;
import standin.camera.CameraStandIn;
import standin.server.ServerStandIn;

/**
 * Firmware OTA, QR connect and the server's pushes, against the board, camera and server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtaQrPushTest {

    /**
     * The QR test encodes this MAC without colons, and the server pushes address the board by it.
     */
    private static final String MAC = "A4:C1:38:0A:0B:0C";

    /**
     * Controllers in the order they were opened; tearDown walks the list backwards, so later
     * screens end before the screens that started them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Created anew in setUp for each test; a test sets its IC type, version or password before
     * opening any screen.
     */
    private Board board;
    /**
     * Only the push test creates a server, so tearDown stops it only when it is non-null.
     */
    private ServerStandIn server;
    /** The app's server settings as the build set them, put back after each test. */
    private final String[] settings = {System.getProperty(Constant_xx.KEY_SERVER_ADDRESS),
            System.getProperty(Constant_xx.KEY_HTTP_BASE_URL)};

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Set before any screen starts; the push test later replaces it with its own server's
        // socket port.
        System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:9");
        BleManager.getInstance().initScanRule(null);
        BluetoothUtil.getInstance().setBleDevice(null);
        // The board returned by add is the one the tests configure and inspect.
        board = BoardStandIn.add(new Board("LE_BMS_OTA", MAC, -50, 4, 3300, 100, 80, -1.0f, true));
    }

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        BoardStandIn.switchOff();
        BluetoothUtil.getInstance().setBleDevice(null);
        ShadowLooper.idleMainLooper();
        if (server != null) {
            server.stop();
        }
        System.clearProperty(CameraStandIn.PROPERTY);
        restore(Constant_xx.KEY_SERVER_ADDRESS, settings[0]);
        restore(Constant_xx.KEY_HTTP_BASE_URL, settings[1]);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void firmwareOfferedAfterConnectIsSentToTheBoard() throws Exception {
        // The test expects the app to offer firmware named JBD_V38.bin once it connects to a board
        // with these IC type and version values.
        board.setIcType(1);
        board.setSoftwareVersion(50);
        MainV2Activity main = open(MainV2Activity.class, null);
        connectFromList(main);

        // Waits until the showing dialog's message is the found_firmware string, then taps its
        // right button.
        waitFor(() -> latestDialogSays(main.getString(R.string.found_firmware)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_helper_right).performClick();
        // nextStarted stores a match in started because the lambda can only return a boolean.
        waitFor(() -> nextStarted(main, OtaActivity.class) != null);
        Intent otaIntent = started;
        assertEquals("JBD_V38.bin", otaIntent.getStringExtra("OTA_NAME"));
        // By this point, the board must have received a frame whose first byte is 0xFF and whose
        // third byte is 0x07.
        assertTrue(board.getFramesReceived().stream().anyMatch(f -> (f[0] & 0xFF) == 0xFF && f[2] == 0x07));

        OtaActivity ota = open(OtaActivity.class, otaIntent);
        // btn_connect_action toggles the OTA screen's own connection: it must go from connected to
        // disconnected and back to connected.
        waitFor(() -> "connected".equals(text(ota, R.id.tv_connection)));
        ota.findViewById(R.id.btn_connect_action).performClick();
        waitFor(() -> "disconnected".equals(text(ota, R.id.tv_connection)));
        ota.findViewById(R.id.btn_connect_action).performClick();
        waitFor(() -> "connected".equals(text(ota, R.id.tv_connection)));

        // Starting and at once stopping must end with the STOPPED description shown and startOta
        // enabled again, so that a second run can start.
        ota.findViewById(R.id.startOta).performClick();
        ota.findViewById(R.id.stopOta).performClick();
        waitFor(() -> text(ota, R.id.info).contains(StatusCode.STOPPED.getDesc()) && ota.findViewById(R.id.startOta).isEnabled());

        ota.findViewById(R.id.startOta).performClick();
        waitFor(board::isOtaDone);
        waitFor(() -> text(ota, R.id.info).contains(StatusCode.SUCCESS.getDesc()));
        assertEquals("100%", text(ota, R.id.progress));
        // Reads the bundled firmware and requires a single read to fill 320 bytes. The board must
        // count one packet per 16 bytes, rounded up: (320 + 15) / 16 = 20.
        byte[] firmware = new byte[320];
        assertEquals(firmware.length, ota.getAssets().open("JBD_V38.bin").read(firmware));
        assertEquals((firmware.length + 15) / 16, board.getOtaPackets());
    }

    @Test
    public void nowTabQrIconScansTheBoardCodeAndConnects() throws Exception {
        File picture = File.createTempFile("board-qr", ".png");
        picture.deleteOnExit();
        // Example: A4:C1:38:0A:0B:0C is encoded as A4C1380A0B0C, upper case, unlike the display
        // test's code.
        DisplayPairingTest.writeQrPng(MAC.replace(":", ""), picture);
        System.setProperty(CameraStandIn.PROPERTY, picture.getAbsolutePath());

        MainV2Activity main = open(MainV2Activity.class, null);
        // Item 2 is the Now tab. Its right title icon starts ScanBleDevicesActivity, which in turn
        // starts ActivityScanerCode on its own.
        View now = ((PublicFragmentAdapter) main.mVpUserHome.getAdapter()).getItem(2).getView();
        now.findViewById(R.id.iv_top_title_right).performClick();
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanBleDevicesActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanBleDevicesActivity scan = open(ScanBleDevicesActivity.class, scanIntent);
        Intent cameraIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals(ActivityScanerCode.class.getName(), cameraIntent.getComponent().getClassName());
        ActivityScanerCode camera = open(ActivityScanerCode.class, cameraIntent);

        // Success means BluetoothUtil holds the device and the scan screen is finishing. By then
        // the camera must have finished too, the device must be the scanned MAC, and the scan
        // screen's next start must be MainV2Activity.
        waitFor(() -> BluetoothUtil.getInstance().getBleDevice() != null && scan.isFinishing());
        assertTrue(camera.isFinishing());
        assertEquals(MAC, BluetoothUtil.getInstance().getBleDevice().getMac());
        assertTrue(BleManager.getInstance().isConnected(MAC));
        assertEquals(MainV2Activity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverPushesPassAFrameThroughAndCleanTheBoard() throws Exception {
        server = new ServerStandIn();
        server.setLogging(false);
        server.start(0, 0);
        // The app is pointed at the socket port the server reports after it starts.
        System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:" + server.getSocketPort());
        // Registers an account on the server and stores its token and user name in SPUtils, so the
        // app starts as a logged-in user.
        ServerStateLogin.login(server, "push@example.org");
        // The board's second password starts as 111111; the 152 push at the end must change it to
        // 654321.
        board.setSecondPassword("111111");

        MainV2Activity main = open(MainV2Activity.class, null);
        // An open channel is closed, and with no channel a connectivity broadcast is sent; either
        // way the app's next connection goes to this server, which the session check below waits
        // for.
        Channel old = NettyClient.getChannel();
        if (old != null && old.isActive()) {
            old.close();
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        waitFor(() -> !server.getSessions().isEmpty());
        connectFromList(main);
        // Waits for a server session that carries the board's MAC, compared without regard to
        // case.
        waitFor(() -> server.getSessions().stream().anyMatch(s -> MAC.equalsIgnoreCase(s.getMac())));

        // Replies are matched to the queue head by order alone: let the IC-type question asked
        // after connecting and the Now tab's polls in flight be answered first, so the pushed
        // frame is the only command waiting.
        waitFor(() -> board.getFramesReceived().stream().anyMatch(f -> (f[1] & 0xFF) == 0xA5 && f[2] == 0));
        ((NowFragment) ReflectionHelpers.getField(main, "mNowFragment")).threadPause();
        // The queue must be empty twice, 100 ms apart, so that a command queued just after the
        // first check has also been answered.
        waitFor(() -> BluetoothUtil.getInstance().cmdQueue.isEmpty());
        Thread.sleep(100);
        waitFor(() -> BluetoothUtil.getInstance().cmdQueue.isEmpty());
        // Pushes a raw frame for the board and returns its transaction number; the 121 answer must
        // carry the same txnNo.
        String txn = server.push120(MAC, "DDA50300FFFD77");
        assertNotNull(txn);
        waitFor(() -> !server.getState().getAnswers121().isEmpty());
        JsonObject answer = server.getState().getAnswers121().get(0);
        assertEquals(txn, answer.get("txnNo").getAsString());
        // The answer's content is stripped of spaces and upper-cased, and is then checked only at
        // its leading and trailing bytes.
        String content = answer.get("content").getAsString().replace(" ", "").toUpperCase();
        assertTrue(content, content.startsWith("DD0300") && content.endsWith("77"));

        // The 152 push counts as handled when the board's second password has changed.
        server.push152(MAC, 3);
        waitFor(() -> "654321".equals(board.getSecondPassword()));
    }

    /** The Scan screen lists the board; its connect button connects, and the app goes to the main screen. */
    private void connectFromList(MainV2Activity main) throws Exception {
        // KEY_isGoScanCode is false, so this scan screen is expected to list devices without
        // starting the code scanner that the QR test goes through.
        ScanBleDevicesActivity scan = open(ScanBleDevicesActivity.class,
                new Intent(main, ScanBleDevicesActivity.class).putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, false));
        RecyclerView list = scan.findViewById(R.id.listview_scan_ble);
        waitFor(() -> rowOf(list, MAC) != null);
        rowOf(list, MAC).findViewById(R.id.tv_item_scan_connect).performClick();
        waitFor(() -> BluetoothUtil.getInstance().getBleDevice() != null && scan.isFinishing());
        // The finished scan screen is destroyed here because its controller stays in opened, and
        // tearDown then skips it as already destroyed.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == scan) {
                controller.pause().stop().destroy();   // the system would end the finished screen
            }
        }
    }

    /**
     * Set only by nextStarted when it finds a matching intent.
     */
    private Intent started;

    /**
     * Consumes started intents until one names the requested class; intents before it are dropped,
     * and null is returned when none matches.
     */
    private Intent nextStarted(Activity activity, Class<?> type) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
                return intent;
            }
        }
        return null;
    }

    /**
     * True only while a dialog is showing whose message view holds exactly this text.
     */
    private static boolean latestDialogSays(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView msg = dialog.findViewById(R.id.tv_dialog_helper_msg);
        return msg != null && message.equals(msg.getText().toString());
    }

    /**
     * Matches rows whose MAC text contains the MAC, unlike the exact match in the display test;
     * rows without a MAC view are skipped.
     */
    private static View rowOf(RecyclerView list, String mac) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView macView = list.getChildAt(i).findViewById(R.id.tv_item_scan_ble_mac);
            if (macView != null && macView.getText().toString().contains(mac)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity and takes it through setup, records the controller for tearDown, and
     * runs what that queued on the main looper.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Checks the condition, then sleeps 20 ms so the app's background threads can run, and moves
     * the main looper's clock by 20 ms; fails after about 20 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** A session logged in before: an account on the server and its token kept by the app. */
    private static final class ServerStateLogin {
        /**
         * The stored user name is the part of the email before '@'; an email without '@' would
         * make substring throw.
         */
        static void login(ServerStandIn server, String email) {
            String token = server.getState().newToken(server.getState().register(email, "secret1", "en"));
            SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, token);
            SPUtils.getInstance().put(Constant_xx.SP_KEY_UserName, email.substring(0, email.indexOf('@')));
        }
    }
}
