package com.zalretro.little_elephant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.app.AppConfig;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.PublicFragmentAdapter;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.netty.channel.Channel;
import standin.board.BoardStandIn;
import standin.server.ServerStandIn;

/**
 * The app under Robolectric against the server stand-in run in-process on free ports: starts the
 * server, points the app's server settings at it, opens screens, connects the app's socket and
 * waits (bounded, idling the main looper) for replies that arrive on Netty threads via EventBus.
 */
final class ServerHarness {

    static final long TIMEOUT_MS = 10000;

    final ServerStandIn server = new ServerStandIn();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    ServerHarness() throws IOException {
        resetEventBus();
        server.setLogging(Boolean.getBoolean("standin.log"));
        server.start(0, 0);
        System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:" + server.getSocketPort());
        System.setProperty(Constant_xx.KEY_HTTP_BASE_URL, "http://127.0.0.1:" + server.getHttpPort() + "/");
        resetApp();
    }

    /**
     * EventBus's default instance outlives a test, but Robolectric empties the main looper after
     * each one: a main-thread post still queued then is lost and leaves that instance's main-thread
     * delivery waiting for it forever. Each test starts with a fresh default instance.
     */
    private static void resetEventBus() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** App state a previous test in this JVM may have left (singletons and statics survive). */
    private static void resetApp() {
        SPUtils sp = SPUtils.getInstance();
        for (String key : new String[]{Constant_xx.SP_KEY_UserToken, Constant_xx.SP_KEY_UserName,
                Constant_xx.SP_KEY_UserPhone, Constant_xx.SP_KEY_UserEmail, Constant_xx.SP_KEY_UserPwd,
                Constant_xx.SP_KEY_BLE_MAC, Constant_xx.SP_KEY_BLE_Name}) {
            sp.put(key, "");
        }
        sp.put(Constant_xx.SP_KEY_BLE_Auth, false);
        BluetoothUtil.getInstance().setBleDevice(null);
        BluetoothUtil.isCanAutoConnect = false;
        AppConfig.BleIsCanBind = false;
        AppConfig.BleBindStatus = false;
        BleUtils.blePswStatus = 0;
        BleUtils.isCheckRootPsw = false;
        BleUtils.displayVoltage = false;
        BleUtils.displayInit = false;
        BoardStandIn.switchOff();
    }

    /** Destroys every screen opened here, stops the server and takes the boards away. */
    void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        BoardStandIn.switchOff();
        server.stop();
        ShadowLooper.idleMainLooper();
    }

    // ------------------------------------------------------------------ screens

    <T extends Activity> T open(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The screen the activity asked for last, built as Android would start it. */
    <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started from " + from.getClass().getSimpleName(), intent != null);
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return open(type, intent);
    }

    /** The launcher, as the README's start opens it. */
    ActivityController<MainV2Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return controller(MainV2Activity.class, launch);
    }

    /** Makes the app's socket (re)connect to this server: the connect sends the heartbeat. */
    void connectApp() throws InterruptedException {
        Channel channel = NettyClient.getChannel();
        if (channel != null && channel.isActive()) {
            channel.close();        // ClientHandler.channelInactive reconnects
        } else {
            NettyClient.getInstance().doConnect();
        }
        waitFor("the app's socket on the server stand-in", () -> {
            Channel c = NettyClient.getChannel();
            return c != null && c.isActive() && !server.getSessions().isEmpty()
                    && ((InetSocketAddress) c.remoteAddress()).getPort() == server.getSocketPort();
        });
    }

    static View tab(MainV2Activity main, int button, int index) {
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((PublicFragmentAdapter) main.mVpUserHome.getAdapter()).getItem(index).getView();
    }

    static View myTab(MainV2Activity main) {
        return tab(main, R.id.rbt_m_home_bottom5, 4);
    }

    /**
     * Connects a board of the board stand-in the way a user does: the Scan screen, its row's
     * connect button; the board's answers lead the Scan screen to the main screen (goToMain), and
     * that intent is handed to the running main screen (singleTask). The Scan screen then closes.
     */
    void connectBoard(ActivityController<MainV2Activity> main, String mac) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BoardStandIn.switchOn();
        ActivityController<ScanBleDevicesActivity> scanController =
                controller(ScanBleDevicesActivity.class, new Intent(app, ScanBleDevicesActivity.class));
        ScanBleDevicesActivity scan = scanController.get();
        RecyclerView list = scan.findViewById(R.id.listview_scan_ble);
        View[] row = new View[1];
        waitFor("board " + mac + " in the scan list", () -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (mac.equals(((TextView) child.findViewById(R.id.tv_item_scan_ble_mac)).getText().toString())) {
                    row[0] = child;
                    return true;
                }
            }
            return false;
        });
        row[0].findViewById(R.id.tv_item_scan_connect).performClick();
        Intent[] toMain = new Intent[1];
        waitFor("the Scan screen to open the main screen", () -> {
            Intent next = shadowOf(scan).getNextStartedActivity();
            if (next != null && MainV2Activity.class.getName().equals(next.getComponent().getClassName())) {
                toMain[0] = next;
            }
            return toMain[0] != null;
        });
        scanController.pause().stop().destroy();
        main.newIntent(toMain[0]);
        ShadowLooper.idleMainLooper();
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    // ------------------------------------------------------------------ waiting and reading

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits for a toast with this text. */
    static void waitForToast(String text) throws InterruptedException {
        waitFor("toast \"" + text + "\" (last: " + ShadowToast.getTextOfLatestToast() + ")",
                () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The DialogHelper dialog on screen (message and two buttons), or null. */
    static Dialog helperDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(R.id.tv_dialog_helper_msg) != null) {
                return d;
            }
        }
        return null;
    }

    static Dialog waitForHelperDialog(String message) throws InterruptedException {
        waitFor("dialog \"" + message + "\"", () -> helperDialog() != null && message.equals(
                ((TextView) helperDialog().findViewById(R.id.tv_dialog_helper_msg)).getText().toString()));
        return helperDialog();
    }
}
