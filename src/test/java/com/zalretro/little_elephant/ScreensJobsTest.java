/*
 * Robolectric tests that drive the About screen, the web page screen, the My tab's rows, the guide
 * screen and the main screen's update offer and download. Each test opens screens through open,
 * which runs their start-up, idles the main looper and records the controller so tearDown can
 * destroy those still alive. The tests share JVM-wide state: system properties for the server
 * address and HTTP base URL, the static IdsLog.DEBUG_SAVE flag and SPUtils values. tearDown puts
 * the properties and the log flag back after every test. Only the update test starts a
 * ServerStandIn; the others keep the local address setUp sets.
 */
package com.zalretro.little_elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.net.service.DownloadIntentService;
import com.zalretro.little_elephant.socket.NettyClient;
import com.zalretro.little_elephant.ui.activity.AboutActivity;
import com.zalretro.little_elephant.ui.activity.CommonWebActivity;
import com.zalretro.little_elephant.ui.activity.GuideActivity;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.SelectLineActivity;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.IdsLog;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.PublicFragmentAdapter;
import com.zalretro.little_elephant.view.img.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.netty.channel.Channel;
import standin.server.ServerStandIn;

/**
 * About, web page, My tab extras, guide and app update.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

    /**
     * Every controller open built, in opening order; tearDown walks it so no screen outlives its
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only by the update test and null in the others, which is why tearDown checks it before
     * stopping.
     */
    private ServerStandIn server;
    /** The app's server settings as the build set them, put back after each test. */
    private final String[] settings = {System.getProperty(Constant_xx.KEY_SERVER_ADDRESS),
            System.getProperty(Constant_xx.KEY_HTTP_BASE_URL)};

    /**
     * JUnit builds a fresh instance per test, so settings has already captured the build's values
     * when this override runs, and tearDown can undo it.
     */
    @Before
    public void setUp() {
        // No server unless a test starts one (nothing else on this machine is reached).
        System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:9");
    }

    @After
    public void tearDown() {
        // A screen still alive goes through pause, stop and destroy in lifecycle order; one
        // already destroyed is left alone.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (server != null) {
            server.stop();
        }
        // The log-switch test turns this static flag on; resetting it keeps log saving from
        // carrying into later tests.
        IdsLog.DEBUG_SAVE = false;
        restore(Constant_xx.KEY_SERVER_ADDRESS, settings[0]);
        restore(Constant_xx.KEY_HTTP_BASE_URL, settings[1]);
    }

    /**
     * A null value means the property was unset when captured, so it is cleared;
     * System.setProperty rejects a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void aboutShowsVersionTogglesSectionsAndOpensWebPageOrDialer() {
        AboutActivity about = open(AboutActivity.class, null);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_my_version)).getText().toString());

        // Each pair is a clickable title and the content it folds: the content starts hidden, one
        // click shows it, and a second click hides it again.
        int[][] sections = {{R.id.lly_about_company_title, R.id.tv_about_company_content},
                {R.id.lly_about_channel_title, R.id.lly_about_channel_content},
                {R.id.lly_about_contact_title, R.id.lly_about_contact_content}};
        for (int[] section : sections) {
            View content = about.findViewById(section[1]);
            assertEquals(View.GONE, content.getVisibility());
            about.findViewById(section[0]).performClick();
            assertEquals(View.VISIBLE, content.getVisibility());
            about.findViewById(section[0]).performClick();
            assertEquals(View.GONE, content.getVisibility());
        }

        // The fourth contact row opens CommonWebActivity with a URL extra and that row's title
        // string as WEB_TITLE.
        about.findViewById(R.id.lly_contact_content_4).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost/", web.getStringExtra(CommonWebActivity.WEB_URL));
        assertEquals(about.getString(R.string.txt_about_contact_4t), web.getStringExtra(CommonWebActivity.WEB_TITLE));

        // The channel link passes its own string resource as the URL, so the expected value is
        // read from that resource.
        about.findViewById(R.id.tv_about_channel_tb).performClick();
        web = shadowOf(about).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(about.getString(R.string.txt_about_channel_tb), web.getStringExtra(CommonWebActivity.WEB_URL));

        // getNextStartedActivity hands back started intents one at a time in order, so each check
        // consumes one; this row starts a dial intent, not a screen.
        about.findViewById(R.id.lly_contact_content_1).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getData().toString());
    }

    @Test
    public void myTabIntroductionRowOpensWebPageWithItsUrlAndTitle() {
        MainV2Activity main = open(MainV2Activity.class, null);
        View my = myTab(main);
        my.findViewById(R.id.lly_my_bms).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        // The expected title is whatever the row displays, so the check follows any change to that
        // text.
        String title = ((TextView) my.findViewById(R.id.tv_my_bms)).getText().toString();
        assertEquals(title, web.getStringExtra(CommonWebActivity.WEB_TITLE));

        // The captured intent is replayed into a real CommonWebActivity as Android would start it;
        // the shadow WebView records the last URL given to loadUrl.
        CommonWebActivity page = open(CommonWebActivity.class, web);
        assertEquals(title, ((TextView) page.findViewById(R.id.tv_top_title)).getText().toString());
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(web.getStringExtra(CommonWebActivity.WEB_URL), shadowOf(webView).getLastLoadedUrl());
        page.findViewById(R.id.fl_top_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void myTabLogSwitchBatteryOptimisationAndSelectLine() throws Exception {
        MainV2Activity main = open(MainV2Activity.class, null);
        View my = myTab(main);

        ((Switch) my.findViewById(R.id.logSwitch)).performClick();
        // One click turns saving on in both the static flag and the stored preference.
        assertTrue(IdsLog.DEBUG_SAVE);
        assertTrue(SPUtils.getInstance().getBoolean(Constant_xx.SP_KEY_Log));
        // With saving on, a debug line should be appended to jiabai.txt in the app's external
        // files directory; reading the file back shows the write reached it.
        IdsLog.d("ScreensJobsTest", "log switch line");
        File log = new File(main.getExternalFilesDir(null), "jiabai.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("log switch line"));

        my.findViewById(R.id.lly_setting).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());

        // With a stored token, tapping the line row is expected to start SelectLineActivity; the
        // token is emptied again at the end of the test.
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, "token");
        // TestLine is static text that SelectLineActivity shows in tv_textline; the appended
        // marker line shows the screen reads it.
        BluetoothUtil.TestLine.append("ScreensJobsTest frame\n");
        my.findViewById(R.id.lly_my_line).performClick();
        Intent line = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectLineActivity.class.getName(), line.getComponent().getClassName());
        SelectLineActivity select = open(SelectLineActivity.class, line);
        assertTrue(((TextView) select.findViewById(R.id.tv_textline)).getText().toString().contains("ScreensJobsTest frame"));
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, "");
    }

    @Test
    public void guideFitsItsImageAndBackClosesIt() {
        GuideActivity guide = open(GuideActivity.class, null);
        // A further idle makes sure work posted during setup has run before the image matrix is
        // read.
        ShadowLooper.idleMainLooper();
        PhotoView image = guide.findViewById(R.id.image);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // The fitted scale is view width over drawable width: with a 1080-pixel view and a
        // 540-pixel drawable the X scale is 2.0, and 0.001 absorbs float rounding.
        assertEquals((float) image.getWidth() / image.getDrawable().getIntrinsicWidth(), values[Matrix.MSCALE_X], 0.001f);
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void newerServerVersionOffersUpdateAndDownloadsIt() throws Exception {
        server = new ServerStandIn();
        server.setLogging(false);
        // Both ports are passed as 0 and read back afterwards through getSocketPort and
        // getHttpPort.
        server.start(0, 0);
        // Version 9.9 is above the app's 1.0, so the app is expected to offer an update.
        server.setAppVersion("9.9");
        // Both properties point at the server before the main screen opens and reads them.
        System.setProperty(Constant_xx.KEY_SERVER_ADDRESS, "127.0.0.1:" + server.getSocketPort());
        System.setProperty(Constant_xx.KEY_HTTP_BASE_URL, "http://127.0.0.1:" + server.getHttpPort() + "/");
        Application app = RuntimeEnvironment.getApplication();

        MainV2Activity main = open(MainV2Activity.class, null);
        // The socket may already be open from an earlier test in this JVM; closing it makes its
        // handler reconnect, and otherwise a connectivity broadcast prompts a connect.
        Channel old = NettyClient.getChannel();
        if (old != null && old.isActive()) {
            old.close();           // its handler reconnects, now to this server
        } else {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The version reply comes back on a network thread, so the dialog can appear only after
        // several polls.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.foundVersion),
                ((TextView) dialog.findViewById(R.id.tv_dialog_helper_msg)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_helper_right).performClick();

        // Started services are drained in order, and the last DownloadIntentService intent is
        // kept; other services are skipped.
        Intent download = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadIntentService.class.getName().equals(started.getComponent().getClassName())) {
                download = started;
            }
        }
        assertNotNull(download);
        // The expected file name is built from the offered version.
        String file = "little_elephant_9.9.apk";
        assertEquals(file, download.getStringExtra("download_file"));
        // handleIntent runs the service's work on this thread, so the file is complete when the
        // call returns.
        Robolectric.buildIntentService(DownloadIntentService.class, download).create().handleIntent();

        byte[] got = Files.readAllBytes(new File(app.getExternalFilesDir(null), file).toPath());
        assertTrue(java.util.Arrays.equals(server.getDownloadFile(file), got));
        // The notification read back is expected to be in its final state: the file name as text
        // and a progress of 100.
        Notification result = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(104);
        assertEquals(file, result.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, result.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(main.isFinishing());
    }

    /**
     * setup runs create, start, resume and visible; the controller is recorded for tearDown, and
     * idling runs any work posted during start-up.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The fragment's view exists only once its tab is shown, so the fifth bottom button is clicked
     * and one second of looper time is idled before the fragment at index 4 is read.
     */
    private static View myTab(MainV2Activity main) {
        ((android.widget.RadioButton) main.findViewById(R.id.rbt_m_home_bottom5)).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((PublicFragmentAdapter) main.mVpUserHome.getAdapter()).getItem(4).getView();
    }

    /**
     * Polls every 20 ms of wall time while advancing the main looper by 20 ms, so background
     * threads and main-thread posts both make progress; the test fails after 15 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
