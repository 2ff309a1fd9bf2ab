package com.zalretro.little_elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.zalretro.little_elephant.app.AppConfig;
import com.zalretro.little_elephant.db.BMSRealTimeController;
import com.zalretro.little_elephant.db.BleDeviceController;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.ui.fragment.NowFragment;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.MyViewPager;
import com.zalretro.little_elephant.view.PublicFragmentAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.board.BoardStandIn;

/**
 * Starts the app's screens under Robolectric with the board stand-in switched on and moves time
 * on for them: the main looper by ShadowLooper, the background threads (command queue, polling)
 * by ShadowFollowingSystemClock. The app's classes are instrumented so that their
 * System.currentTimeMillis (command time-outs) reads the same clock. Real time passes only in
 * short bounded waits for those threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFollowingSystemClock.class, instrumentedPackages = "com.zalretro.little_elephant")
public abstract class BoardTestBase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void switchBoardsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A new process: fresh preferences and database, no device, nothing found, the first scan
        // may reconnect.
        ReflectionHelpers.setStaticField(SPUtils.class, "mInstance", null);
        SPUtils.init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(BMSRealTimeController.class, "mDaoSession", null);
        ReflectionHelpers.setStaticField(BMSRealTimeController.class, "mController", null);
        ReflectionHelpers.setStaticField(BleDeviceController.class, "mController", null);
        BluetoothUtil.getInstance().setBleDevice(null);
        BluetoothUtil.isCanAutoConnect = true;
        AppConfig.BleBindStatus = false;
        AppConfig.BleIsCanBind = false;
        BleUtils.bleList.clear();
        BleUtils.blePswStatus = 0;
        BleUtils.isHaveFirstPsw = false;
        ReflectionHelpers.setStaticField(BleUtils.class, "lastClickTime", 0L);
        BleManager.getInstance().setBlueEnable(true);
        BoardStandIn.switchOff();
        BoardStandIn.switchOn();
        settle();
    }

    @After
    public void switchBoardsOff() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException ignored) {
                    // already past that state
                }
            }
            // The Now tab's polling thread outlives its screen; it must not poll the next test's board.
            if (controller.get() instanceof MainV2Activity) {
                MyViewPager pager = controller.get().findViewById(R.id.vp_user_home);
                ((NowFragment) ((PublicFragmentAdapter) pager.getAdapter()).getItem(2)).threadPause();
            }
        }
        BoardStandIn.switchOff();
        BluetoothUtil.getInstance().setBleDevice(null);
        settle();
    }

    // ---------------------------------------------------------------- screens

    protected MainV2Activity startMain() {
        ActivityController<MainV2Activity> main = Robolectric.buildActivity(MainV2Activity.class).setup();
        controllers.add(main);
        settle();
        return main.get();
    }

    /** Builds the activity the given one started last (as the system would) and returns it. */
    protected <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    /** Creates and starts the service the app asked for last (as the system would). */
    protected <T extends Service> T startedService(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                services.add(service);
                settle();
                return service.get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The view of the main screen's tab (0 History ... 4 My). */
    protected static View tab(MainV2Activity main, int index) {
        MyViewPager pager = main.findViewById(R.id.vp_user_home);
        return ((PublicFragmentAdapter) pager.getAdapter()).getItem(index).getView();
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** Now tab, "device list" title: the scan screen. */
    protected ScanBleDevicesActivity openScan(MainV2Activity main) {
        click(main.findViewById(R.id.tv_top_title_left));
        controllerOf(main).pause();
        return started(main, ScanBleDevicesActivity.class);
    }

    /** The scan list's row for this MAC, or null. */
    protected View row(ScanBleDevicesActivity scan, String mac) {
        RecyclerView list = scan.findViewById(R.id.listview_scan_ble);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View child = item(list, i);
            if (mac.equals(text(child, R.id.tv_item_scan_ble_mac))) {
                return child;
            }
        }
        return null;
    }

    /** Item i of the list, laid out on a phone-sized screen. */
    protected static View item(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return list.getLayoutManager().findViewByPosition(i);
    }

    protected int rowCount(ScanBleDevicesActivity scan) {
        RecyclerView list = scan.findViewById(R.id.listview_scan_ble);
        return list.getAdapter().getItemCount();
    }

    /** Taps Connect (or Disconnect) on the board's row. */
    protected void tapConnect(ScanBleDevicesActivity scan, String mac) {
        View row = row(scan, mac);
        assertNotNull("no row for " + mac, row);
        click(row.findViewById(R.id.tv_item_scan_connect));
    }

    /** Types into the latest dialog's field id and taps its button id. */
    protected void answerDialog(int field, String value, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        ((EditText) dialog.findViewById(field)).setText(value);
        click(dialog.findViewById(button));
    }

    protected void click(View view) {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    protected static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static SPUtils prefs() {
        return SPUtils.getInstance();
    }

    // ---------------------------------------------------------------- time

    /**
     * Runs what is due on the main looper and gives the background threads (command queue,
     * answer task) a few real milliseconds to hand their work back, without moving the clock:
     * until the command queue has not moved for about 50 ms (empty, or an unanswered command).
     */
    protected static void settle() {
        BluetoothUtil util = BluetoothUtil.getInstance();
        String last = "";
        int still = 0;
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            pause(2);
            BMSCommandEntity head = util.cmdQueue.peek();
            String now = util.cmdQueue.size() + " " + System.identityHashCode(head) + " " + (head == null ? 0 : (int) head.readState);
            still = now.equals(last) ? still + 1 : 0;
            last = now;
            if (i >= 12 && still >= 25) {
                return;
            }
        }
    }

    /** Moves the clock on by millis in half-second steps, letting every thread follow. */
    protected static void advance(long millis) {
        advance(millis, 500);
    }

    /** Moves the clock on by millis in steps, letting every thread follow after each step. */
    protected static void advance(long millis, long step) {
        for (long done = 0; done < millis; done += step) {
            ShadowLooper.idleMainLooper(Math.min(step, millis - done), TimeUnit.MILLISECONDS);
            // The command thread waits in real time for its time-out; it rechecks the clock now.
            Object queue = BluetoothUtil.getInstance().cmdQueue;
            synchronized (queue) {
                queue.notifyAll();
            }
            settle();
        }
    }

    /** Runs the looper (not the clock) until the condition holds; fails after about 5 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 2500) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            pause(2);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
