/*
 * Runs each of the four display screens from its intent against a DisplayStandIn peripheral that
 * the app has already connected to, with two BoardStandIn batteries attached to it, and checks
 * pairing through the peripheral's paired MAC and through the screen's texts. The @Before method
 * registers the peripheral, adds both boards to BoardStandIn and to the display, connects through
 * BleManager and waits until the callback has stored the device in BluetoothUtil, so every test
 * starts from that state. Tests open screens through open, which records them for tearDown, and
 * poll with waitFor. tearDown then undoes the shared state: screens, peripheral, boards, device,
 * camera picture and server properties.
 */
package com.zalretro.little_elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BleDeviceBean;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.ui.activity.ScreenDetailActivity;
import com.zalretro.little_elephant.ui.activity.ScreenListActivity;
import com.zalretro.little_elephant.ui.activity.ScreenListActivity2;
import com.zalretro.little_elephant.ui.activity.ScreenListActivity3;
import com.zalretro.little_elephant.util.BluetoothUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.bingoogolapple.qrcode.zbar.ZbarCodeScanActivity;
import standin.camera.CameraStandIn;
import standin.board.Board;
import standin.board.BoardStandIn;
import standin.display.DisplayStandIn;

/**
 * Display pairing: the four display screens, each run from its intent with the
 * display stand-in connected, pairing it with battery boards in range.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayPairingTest {

    /**
     * Tests find list rows by comparing each row's MAC text with these constants exactly.
     */
    private static final String BATTERY_1 = "A4:C1:38:00:00:01";
    private static final String BATTERY_2 = "A4:C1:38:00:00:02";

    /**
     * Every controller opened through open, so that tearDown can end whatever screen is still
     * alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final DisplayStandIn display = new DisplayStandIn("LE-DISPLAY", "C0:FF:EE:00:00:01");
    /**
     * ScreenListActivity and ScreenDetailActivity pair the first board; ScreenListActivity3 and
     * ScreenListActivity2 pair the second.
     */
    private final Board[] batteries = {
            new Board("LE-BAT-1", BATTERY_1, -60, 4, 3300, 100, 78, -2.0f, true),
            new Board("LE-BAT-2", BATTERY_2, -66, 7, 3850, 20, 55, 1.5f, false)};

    /** The app's server settings as the build set them, put back after each test. */
    private final String[] settings = {System.getProperty(Constant_xx.KEY_SERVER_ADDRESS),
            System.getProperty(Constant_xx.KEY_HTTP_BASE_URL)};

    @Before
    public void connectDisplay() throws Exception {
        // Set before any screen is built, so the app reads this server address rather than the
        // build's value; tearDown puts the build's value back.
        System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:9");
        BleManager.getInstance().addPeripheral(display);
        // Each board is registered with BoardStandIn first, and the value that add returns is what
        // the display is given, so the board side and the display share it.
        for (Board battery : batteries) {
            display.addBattery(BoardStandIn.add(battery));
        }
        // Only the success callback does anything: it stores the device in BluetoothUtil and opens
        // notifications on it, which is the state the screens start from.
        BleManager.getInstance().connect(display.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BluetoothUtil.getInstance().setBleDevice(bleDevice);
                BluetoothUtil.getInstance().openNotify(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        // Blocks until onConnectSuccess has run; a failed connect leaves the device null, and the
        // wait then ends in its 20 s time-out.
        waitFor(() -> BluetoothUtil.getInstance().getBleDevice() != null);
        // Runs whatever the connect queued on the main looper before a test builds its screen.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Screens that are already destroyed are skipped; the others are paused, stopped and
        // destroyed in the order they were opened.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Removing the peripheral and switching the boards off keeps this test's devices out of
        // the next test.
        BleManager.getInstance().removePeripheral(display);
        BoardStandIn.switchOff();
        BluetoothUtil.getInstance().setBleDevice(null);
        ShadowLooper.idleMainLooper();
        // Only the QR test sets the camera picture property; clearing a property that was never
        // set does nothing.
        System.clearProperty(CameraStandIn.PROPERTY);
        restore(Constant_xx.KEY_SERVER_ADDRESS, settings[0]);
        restore(Constant_xx.KEY_HTTP_BASE_URL, settings[1]);
    }

    /**
     * Puts a property back to the value read when the test object was built. A null value means it
     * was unset, so the property is cleared rather than set, because System.setProperty rejects a
     * null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void screenListQueriesListsAndPairsABattery() throws Exception {
        // ScreenListActivity asks the display for the batteries in range; a row counts as found
        // only once the list has laid it out.
        ScreenListActivity screen = open(ScreenListActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> rowOf(list, BATTERY_1) != null);
        rowOf(list, BATTERY_1).findViewById(R.id.tv_item_scan_connect).performClick();

        // The pair layout turning visible is the screen's sign that pairing has finished; only
        // after that are the display's paired MAC and the shown texts checked.
        waitFor(() -> screen.findViewById(R.id.cl_pair_layout).getVisibility() == View.VISIBLE);
        assertEquals(BATTERY_1, display.getPairedMac());
        assertEquals(BATTERY_1, text(screen, R.id.tv_device_mac));
        assertEquals("LE-BAT-1", text(screen, R.id.tv_device_name));
        assertEquals("在线", text(screen, R.id.tv_status));
        assertEquals(display.getName(), text(screen, R.id.tv_name));
    }

    @Test
    public void screenList3PairsFromTheListAndClearsThePairing() throws Exception {
        ScreenListActivity3 screen = open(ScreenListActivity3.class, null);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> rowOf(list, BATTERY_2) != null);
        rowOf(list, BATTERY_2).findViewById(R.id.tv_item_scan_connect).performClick();

        // On the paired row, the connect button's text equals the connected string, so the test
        // follows the pairing state through that text.
        String connected = screen.getString(R.string.connected);
        waitFor(() -> rowOf(list, BATTERY_2) != null && connected.equals(rowText(list, BATTERY_2)));
        assertEquals(BATTERY_2, display.getPairedMac());

        // Tapping the screen icon clears the pairing: the display first reports NO_BATTERY, and
        // then the row's button text must stop being the connected string.
        screen.findViewById(R.id.iv_screen).performClick();
        waitFor(() -> DisplayStandIn.NO_BATTERY.equals(display.getPairedMac()));
        waitFor(() -> rowOf(list, BATTERY_2) != null && !connected.equals(rowText(list, BATTERY_2)));
    }

    @Test
    public void screenList2PairsTheBatteryWhoseCodeIsScanned() throws Exception {
        // The temporary picture holds the QR code that the camera feeds to the scanner once its
        // property points at the file.
        File picture = File.createTempFile("battery-qr", ".png");
        picture.deleteOnExit();
        // Example: A4:C1:38:00:00:02 becomes a4c138000002, and the scanner must return exactly
        // that text as codedResult.
        String code = BATTERY_2.replace(":", "").toLowerCase(Locale.ROOT); // a MAC in lowercase letters
        writeQrPng(code, picture);
        System.setProperty(CameraStandIn.PROPERTY, picture.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ScreenListActivity2 screen = open(ScreenListActivity2.class, null);
        waitFor(() -> rowOf(screen.findViewById(R.id.recyclerView), BATTERY_1) != null);
        // Moves the main looper's clock four seconds forward, so the timed work the screen has
        // scheduled runs before the scan icon is tapped.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        screen.findViewById(R.id.iv_scan).performClick();
        // The screen starts the scanner for a result. Its intent is then built into a real
        // ZbarCodeScanActivity, so the picture is actually decoded.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ZbarCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        ZbarCodeScanActivity scanner = open(ZbarCodeScanActivity.class, scan.intent);
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(code, result.getStringExtra("codedResult"));

        // The scanner's result is delivered back to the list screen with the same request intent,
        // just as the system would call onActivityResult.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, result);
        waitFor(() -> BATTERY_2.equals(display.getPairedMac()));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        String connected = screen.getString(R.string.connected);
        waitFor(() -> rowOf(list, BATTERY_2) != null && connected.equals(rowText(list, BATTERY_2)));

        // Leaving the screen must disconnect the display. After one more second of looper time,
        // the screen's next start must be ScanBleDevicesActivity.
        screen.onBackPressed();
        waitFor(() -> !BleManager.getInstance().isConnected(display.getMac()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ScanBleDevicesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenDetailUnpairsAndPairsItsBattery() throws Exception {
        // The display starts out paired with battery 1, and the bean passed as intent_data is
        // marked connected, so the screen opens showing 在线.
        display.setPairedMac(BATTERY_1);
        BleDeviceBean bean = new BleDeviceBean(-60, "LE-BAT-1", BATTERY_1);
        bean.setConnect(true);
        ScreenDetailActivity screen = open(ScreenDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenDetailActivity.class).putExtra("intent_data", bean));
        assertEquals(display.getMac(), text(screen, R.id.tv_mac));
        assertEquals("在线", text(screen, R.id.tv_status));

        // iv_link toggles the pairing: the first tap unpairs (status 离线, paired MAC NO_BATTERY),
        // and the second pairs battery 1 again (status 在线).
        screen.findViewById(R.id.iv_link).performClick();
        waitFor(() -> "离线".equals(text(screen, R.id.tv_status)));
        assertEquals(DisplayStandIn.NO_BATTERY, display.getPairedMac());

        screen.findViewById(R.id.iv_link).performClick();
        waitFor(() -> "在线".equals(text(screen, R.id.tv_status)));
        assertEquals(BATTERY_1, display.getPairedMac());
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
     * Throws if the id is missing from the screen or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list row showing this MAC, once laid out. */
    private static View rowOf(RecyclerView list, String mac) {
        // Searches only the children currently attached to the RecyclerView, so a row that is not
        // laid out yet counts as absent. Every attached row must have the MAC view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.equals(((TextView) row.findViewById(R.id.tv_item_scan_ble_mac)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Callers check rowOf first; if the row is missing, this throws.
     */
    private static String rowText(RecyclerView list, String mac) {
        return ((TextView) rowOf(list, mac).findViewById(R.id.tv_item_scan_connect)).getText().toString();
    }

    /** A 600 px picture with the QR code of text in its middle. */
    static void writeQrPng(String text, File file) throws Exception {
        // The 240 by 240 code is drawn into the middle of a white 600 by 600 image: pixel x maps
        // to module x − 180, so only pixels 180 to 419 on each axis can be dark. For example,
        // pixel (180,180) shows module (0,0), and pixel (420,300) is always white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 600; x++) {
                boolean dark = x >= 180 && x < 420 && y >= 180 && y < 420 && matrix.get(x - 180, y - 180);
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        // The PNG that CameraStandIn.PROPERTY is pointed at.
        javax.imageio.ImageIO.write(image, "png", file);
    }

    /**
     * Checks the condition, then sleeps 20 ms so the app's background threads can run, and moves
     * the main looper's clock by 20 ms. The test fails once about 20 s have passed without the
     * condition holding.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
