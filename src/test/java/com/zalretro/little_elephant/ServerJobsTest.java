/*
 * Drives the app's account, login, password-reset, profile, logout, heartbeat, bind and unbind,
 * permission, parameter-sync and root-password flows under Robolectric by clicking real views.
 * Each test checks both what the app keeps in SPUtils and what the server side holds through
 * h.server. Before each test a new ServerHarness launches MainV2Activity and connects the app to
 * the server, and the harness is closed afterwards. The helpers type into XXEditText fields, read
 * TextViews, reach Login from the My tab, log in and wait for the stored token, or set up a past
 * login by registering server-side and writing the token into SPUtils. Results show up only after
 * replies are handled, so every check goes through waitFor, waitForToast or waitForHelperDialog
 * rather than asserting right after a click.
 */
package com.zalretro.little_elephant;

import static com.zalretro.little_elephant.ServerHarness.helperDialog;
import static com.zalretro.little_elephant.ServerHarness.myTab;
import static com.zalretro.little_elephant.ServerHarness.waitFor;
import static com.zalretro.little_elephant.ServerHarness.waitForHelperDialog;
import static com.zalretro.little_elephant.ServerHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.app.AppConfig;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.ui.activity.AddInfoActivity;
import com.zalretro.little_elephant.ui.activity.ForgotPwdActivity;
import com.zalretro.little_elephant.ui.activity.LoginActivity;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.activity.RegistActivity;
import com.zalretro.little_elephant.ui.activity.ScanBleDevicesActivity;
import com.zalretro.little_elephant.ui.activity.UnBindDeviceActivity;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.CauseUtils;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.view.XXEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.board.BoardStandIn;
import standin.server.AppSession;
import standin.server.ServerState;

/**
 * The account, binding and permission jobs, each from the launcher against the server
 * stand-in, driven through the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Harness for one test: its server field is the server side every assert reads, and it opens
     * and wraps screens; setUp builds a new one for each test.
     */
    private ServerHarness h;
    /**
     * Tests pause and resume this after changing the stored login, so the My tab shows the new
     * state the following asserts expect, and they pass it to connectBoard.
     */
    private ActivityController<MainV2Activity> mainController;
    private MainV2Activity main;

    @Before
    public void setUp() throws Exception {
        // A new harness per test keeps accounts, bindings and sessions made by one test out of the
        // next.
        h = new ServerHarness();
        mainController = h.launch();
        main = mainController.get();
        // The app connection is opened only after the main screen is up, so each test starts with
        // both in place.
        h.connectApp();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the harness is always closed.
        h.close();
    }

    /**
     * The field must be an XXEditText; any other view type under that id fails the cast.
     * setEditTextInput fills it as typed input.
     */
    private static void type(Activity screen, int id, String text) {
        ((XXEditText) screen.findViewById(id)).setEditTextInput(text);
    }

    /**
     * Takes any root view, so it works on a tab or a list row as well as a screen.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private LoginActivity loginScreenFromMyTab() {
        myTab(main).findViewById(R.id.tv_my_login).performClick();
        // Gets the LoginActivity that the click on the My tab's login entry started from main.
        return h.openStarted(main, LoginActivity.class);
    }

    /** Logs in on the Login screen and waits for the stored token. */
    private void logIn(LoginActivity login, String account, String password) throws InterruptedException {
        // Both fields are filled before the click, because the screen reads them when the button
        // is pressed.
        type(login, R.id.edt_input_login, account);
        type(login, R.id.edt_input_pwd, password);
        login.findViewById(R.id.btn_login_go).performClick();
        // The token key stays empty until a login succeeds; a refused login leaves it empty, as
        // the wrong-password test asserts.
        waitFor("login", () -> !SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserToken).isEmpty());
    }

    /** An account the server knows, logged in on this app (as a past login left it). */
    private ServerState.Account loggedInAs(String email) {
        // Registers directly on the server state with a fixed password and locale, skipping the
        // register screen.
        ServerState.Account account = h.server.getState().register(email, "secret1", "en-US");
        // The token comes from the server state itself, so accountForToken and the heartbeat
        // resolve it to this very account.
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserToken, h.server.getState().newToken(account));
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserName, account.name);
        SPUtils.getInstance().put(Constant_xx.SP_KEY_UserEmail, email);
        return account;
    }

    /** Whether the server's connection from the app has this account and board. */
    private boolean sessionIs(ServerState.Account account, String mac) {
        // Compares accounts with ==, so only the Account object the server state holds matches. A
        // null mac accepts a session with any board or none. With no sessions the answer is false.
        for (AppSession s : h.server.getSessions()) {
            if (s.getAccount() == account && (mac == null || mac.equals(s.getMac()))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ 1. register

    @Test
    public void registerFromMyTabCreatesTheAccountAndShowsTheRefusalForATakenOne() throws Exception {
        // Starts from the My tab's login entry, then follows the register link to the register
        // screen.
        LoginActivity login = loginScreenFromMyTab();
        login.findViewById(R.id.tv_login_regisg).performClick();
        RegistActivity regist = h.openStarted(login, RegistActivity.class);
        type(regist, R.id.edt_input_email, "new@x.org");
        type(regist, R.id.edt_input_pwd, "pw123");
        type(regist, R.id.edt_input_pwd_again, "pw123");
        regist.findViewById(R.id.btn_regist_go).performClick();
        // The register screen finishing is the sign that the server accepted the account.
        waitFor("the Login screen after registering", regist::isFinishing);
        // getNextStartedActivity consumes the recorded intent, so it can be read only once here.
        assertEquals(LoginActivity.class.getName(), shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
        // The server keeps the password exactly as typed.
        assertEquals("pw123", h.server.getState().findAccount("new@x.org").password);

        // Opened directly with no extras, because only the second try matters.
        RegistActivity again = h.open(RegistActivity.class, null);
        type(again, R.id.edt_input_email, "NEW@x.org");
        type(again, R.id.edt_input_pwd, "other");
        type(again, R.id.edt_input_pwd_again, "other");
        again.findViewById(R.id.btn_regist_go).performClick();
        waitForToast("This account is already registered");
        // On refusal the screen stays open for another try.
        assertFalse(again.isFinishing());
    }

    // ------------------------------------------------------------------ 2. log in

    @Test
    public void loginStoresTheAccountAsksPermissionsAndTheMyTabShowsIt() throws Exception {
        ServerState.Account account = h.server.getState().register("ann@x.org", "right1", "en-US");
        LoginActivity login = loginScreenFromMyTab();

        type(login, R.id.edt_input_login, "ann@x.org");
        type(login, R.id.edt_input_pwd, "wrong");
        login.findViewById(R.id.btn_login_go).performClick();
        // The expected toast is whatever text CauseUtils maps the server's wrong-password code to,
        // so the test follows that mapping rather than fixed wording.
        waitForToast(CauseUtils.getCauseStr(ServerState.CODE_PASSWORD_WRONG));
        // A refused login stores no token.
        assertEquals("", SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserToken));

        logIn(login, "ann@x.org", "right1");
        SPUtils sp = SPUtils.getInstance();
        // The stored token must resolve on the server to the registered account, not merely be
        // non-empty.
        assertEquals(account, h.server.getState().accountForToken(sp.getString(Constant_xx.SP_KEY_UserToken)));
        assertEquals("ann", sp.getString(Constant_xx.SP_KEY_UserName));
        assertEquals("ann@x.org", sp.getString(Constant_xx.SP_KEY_UserEmail));
        // The password is not kept; the token stands for the login.
        assertEquals("", sp.getString(Constant_xx.SP_KEY_UserPwd));
        // Next the user connects a board on the Scan screen, which asks the permissions (122, 154).
        assertEquals(ScanBleDevicesActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Connecting the open board with this login makes the app ask for permissions, and the
        // server then ties the session to both account and MAC.
        h.connectBoard(mainController, BoardStandIn.OPEN_BOARD_MAC);
        waitFor("permissions asked for the board", () -> sessionIs(account, BoardStandIn.OPEN_BOARD_MAC));

        // The My tab reads the stored login only when the screen resumes, hence pause then resume.
        mainController.pause().resume();
        // After login the entry that showed the register prompt shows the user name.
        assertEquals("ann", text(myTab(main), R.id.tv_my_login));
        assertEquals(View.VISIBLE, myTab(main).findViewById(R.id.lly_my_out_login).getVisibility());
    }

    // ------------------------------------------------------------------ 3. forgot password

    @Test
    public void forgotPasswordSendsTheCodeCountsDownAndTheNewPasswordLogsIn() throws Exception {
        ServerState.Account account = h.server.getState().register("bob@x.org", "old123", "en-US");
        LoginActivity login = loginScreenFromMyTab();
        login.findViewById(R.id.tv_login_forgot).performClick();
        ForgotPwdActivity forgot = h.openStarted(login, ForgotPwdActivity.class);

        type(forgot, R.id.edt_input_email_forgot, "bob@x.org");
        forgot.findViewById(R.id.tv_forgot_sendcode).performClick();
        // The toast confirms the server took the request before the code is read back.
        waitForToast(forgot.getString(R.string.see_your_email));
        // The reset code is read from the server state, as the user would read it from the email.
        String code = h.server.getState().getResetCode("bob@x.org");
        assertNotNull(code);
        // After one second of the countdown the label reads 50 to 59 seconds, then "s", a tab and
        // the rest, and it cannot be clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView sendCode = forgot.findViewById(R.id.tv_forgot_sendcode);
        assertTrue(sendCode.getText().toString(), sendCode.getText().toString().matches("5\\ds\t.*"));
        assertFalse(sendCode.isClickable());
        // Sixty more seconds runs past the end of the countdown, and the label returns to the
        // resend text.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(forgot.getString(R.string.resend), sendCode.getText().toString());

        type(forgot, R.id.edt_input_code_forgot, code);
        type(forgot, R.id.edt_input_new_pwd, "new456");
        type(forgot, R.id.edt_input_new_again_pwd, "new456");
        forgot.findViewById(R.id.btn_forgot_ok).performClick();
        waitFor("the Login screen after the reset", forgot::isFinishing);
        // The reset changes the password on the same Account object the test registered.
        assertEquals("new456", account.password);

        // The forgot screen starts Login when it finishes, and the new password must work there.
        LoginActivity again = h.openStarted(forgot, LoginActivity.class);
        logIn(again, "bob@x.org", "new456");
        assertEquals(account, h.server.getState().accountForToken(SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserToken)));
    }

    // ------------------------------------------------------------------ 4. add info

    @Test
    public void addInfoFromMyTabStoresPhoneAndEmail() throws Exception {
        // Sets up the login without the screens; the resume below makes the My tab read it.
        ServerState.Account account = loggedInAs("cat@x.org");
        mainController.pause().resume();
        myTab(main).findViewById(R.id.lly_my_info).performClick();
        AddInfoActivity info = h.openStarted(main, AddInfoActivity.class);
        // The email field comes prefilled from the stored email.
        assertEquals("cat@x.org", ((XXEditText) info.findViewById(R.id.edt_add_email)).getEditTextText());

        type(info, R.id.edt_add_phone, "13800138000");
        type(info, R.id.edt_add_email, "cat.new@x.org");
        info.findViewById(R.id.btn_add_info).performClick();
        waitFor("the main screen after saving", info::isFinishing);
        // Saving updates the server account and the app's stored phone and email alike.
        assertEquals("13800138000", account.phone);
        assertEquals("cat.new@x.org", account.email);
        assertEquals("13800138000", SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserPhone));
        assertEquals("cat.new@x.org", SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserEmail));
    }

    // ------------------------------------------------------------------ 5. log out

    @Test
    public void logoutFromMyTabDropsTheTokenAndOpensLogin() throws Exception {
        loggedInAs("dan@x.org");
        // Kept before logging out, so the test can check afterwards that the server dropped this
        // token.
        String token = SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserToken);
        mainController.pause().resume();
        View my = myTab(main);
        assertEquals("dan", text(my, R.id.tv_my_login));

        my.findViewById(R.id.lly_my_out_login).performClick();
        // The logout asks for confirmation; the right button of that helper dialog confirms.
        waitForHelperDialog(main.getString(R.string.txt_IsSignout)).findViewById(R.id.tv_dialog_helper_right).performClick();
        waitFor("the Login screen after logging out", () -> {
            // peekNextStartedActivity leaves the intent in place, so polling it again and again
            // loses nothing.
            android.content.Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The server no longer resolves the old token.
        assertNull(h.server.getState().accountForToken(token));
        assertEquals("", SPUtils.getInstance().getString(Constant_xx.SP_KEY_UserName));
        // The tab is already reset here without a resume: the register prompt is back and the
        // logout row is hidden.
        assertEquals(main.getString(R.string.txt_my_to_regist), text(my, R.id.tv_my_login));
        assertEquals(View.GONE, my.findViewById(R.id.lly_my_out_login).getVisibility());
    }

    // ------------------------------------------------------------------ 6. heartbeat

    @Test
    public void heartbeatOnConnectNamesTheAccountAndANewerVersionIsOffered() throws Exception {
        ServerState.Account account = loggedInAs("eve@x.org");
        // A second app connection made while logged in; its heartbeat must carry this account.
        h.connectApp();
        // A null mac accepts a session with no board.
        waitFor("the heartbeat of the new connection", () -> sessionIs(account, null));
        // One second lets any dialog the heartbeat reply would raise appear before checking that
        // none did.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull("same version: no update offer", helperDialog());

        // The server now reports a different version, and the next connection's reply brings up
        // the update dialog.
        h.server.setAppVersion("1.0.1");
        h.connectApp();
        waitForHelperDialog(main.getString(R.string.foundVersion));
    }

    // ------------------------------------------------------------------ 7. bind

    @Test
    public void bindTheConnectedBoardFromTheNowTab() throws Exception {
        ServerState.Account account = loggedInAs("fay@x.org");
        String mac = BoardStandIn.OPEN_BOARD_MAC;
        // The existing comment below covers what the connect brings up.
        h.connectBoard(mainController, mac);
        // On connect the app asks whether the board can be bound (130) and offers it.
        waitForHelperDialog(main.getString(R.string.txt_bind_device))
                .findViewById(R.id.tv_dialog_helper_left).performClick();
        // Selects the Now tab through its bottom button.
        View now = ServerHarness.tab(main, R.id.rbt_m_home_bottom3, 2);
        View bindButton = now.findViewById(R.id.bind_ble_text);
        // The offer was declined with the left button, yet the bind button stays visible because
        // the board can still be bound.
        assertEquals(View.VISIBLE, bindButton.getVisibility());
        assertTrue(AppConfig.BleIsCanBind);

        // The bind button asks again with the same dialog; the right button confirms it this time.
        bindButton.performClick();
        waitForHelperDialog(main.getString(R.string.txt_bind_device))
                .findViewById(R.id.tv_dialog_helper_right).performClick();
        // The success toast is the CauseUtils text for the server's OK code.
        waitForToast(CauseUtils.getCauseStr(ServerState.CODE_OK));
        assertEquals(account.id, h.server.getState().getBinding(mac).accountId);
        // Once bound, the button is hidden and the bound flag is set.
        assertEquals(View.GONE, bindButton.getVisibility());
        assertTrue(AppConfig.BleBindStatus);

        // A later connect finds the board bound to this account: no offer, bound state.
        BoardStandIn.switchOff();
        // The board is switched off first, so the next connect starts a new link.
        waitFor("the link to drop", () -> BluetoothUtil.getInstance().getBleDevice() == null);
        // Cleared by hand, so the wait below proves that the later connect set it again.
        AppConfig.BleBindStatus = false;
        h.connectBoard(mainController, mac);
        waitFor("the bind state of the later connect", () -> AppConfig.BleBindStatus);
        // A board already bound to this account is not offered again.
        assertFalse(AppConfig.BleIsCanBind);
        assertNull(helperDialog());
    }

    // ------------------------------------------------------------------ 8. unbind screen

    @Test
    public void unbindScreenListsUnbindsAfterConfirmAndAsksForAuthorization() throws Exception {
        ServerState.Account account = loggedInAs("gus@x.org");
        // Two boards bound to the account on the server only; the unbind screen has to load them.
        h.server.getState().bind("11:22:33:44:55:66", account);
        h.server.getState().bind("11:22:33:44:55:77", account);
        mainController.pause().resume();
        myTab(main).findViewById(R.id.lly_unbind_device).performClick();
        UnBindDeviceActivity screen = h.openStarted(main, UnBindDeviceActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_bind_ble);
        // The list fills only after the server replies, so the count is waited for.
        waitFor("the bound list", () -> list.getAdapter().getItemCount() == 2);
        // The list is laid out so getChildAt returns rows; its first row is the first board bound.
        ServerHarness.layout(list);
        assertEquals("11:22:33:44:55:66", text(list.getChildAt(0), R.id.tv_item_scan_ble_mac));

        // The row's connect view starts the unbind, which needs confirming in the helper dialog.
        list.getChildAt(0).findViewById(R.id.tv_item_scan_connect).performClick();
        waitForHelperDialog(screen.getString(R.string.txt_unbindble)).findViewById(R.id.tv_dialog_helper_right).performClick();
        // After the unbind the screen reloads the list from the server, leaving one row.
        waitFor("the reloaded list", () -> list.getAdapter().getItemCount() == 1);
        assertNull(h.server.getState().getBinding("11:22:33:44:55:66"));
        ServerHarness.layout(list);
        assertEquals("11:22:33:44:55:77", text(list.getChildAt(0), R.id.tv_item_scan_ble_mac));

        View authorize = screen.findViewById(R.id.authorizeBt);
        // The first click asks to confirm a request for authorization, and the right button sends
        // it.
        authorize.performClick();
        waitForHelperDialog(screen.getString(R.string.request_tip)).findViewById(R.id.tv_dialog_helper_right).performClick();
        // Each later click shows a different tip, following the server's answer: the pending
        // request, then refused, then granted, as the commands change it.
        authorize.performClick();
        waitForToast(screen.getString(R.string.authorize_tip2));
        h.server.command("refuse gus@x.org");
        authorize.performClick();
        waitForToast(screen.getString(R.string.authorize_tip3));
        h.server.command("grant gus@x.org");
        authorize.performClick();
        waitForToast(screen.getString(R.string.cause_permission_granted));

        // Unbound elsewhere meanwhile: the server's "not bound" has its own text.
        h.server.getState().unbind("11:22:33:44:55:77");
        list.getChildAt(0).findViewById(R.id.tv_item_scan_connect).performClick();
        waitForHelperDialog(screen.getString(R.string.txt_unbindble)).findViewById(R.id.tv_dialog_helper_right).performClick();
        waitForToast(screen.getString(R.string.cause_device_not_bound));
    }

    // ------------------------------------------------------------------ 9. permissions

    @Test
    public void permissionsOnConnectAndPushedChangesDecideTheTabs() throws Exception {
        loggedInAs("hal@x.org");
        String mac = BoardStandIn.OPEN_BOARD_MAC;
        // Both flags are set false for this board before connecting, so the first reply hides
        // History and the cells.
        h.server.command("perm " + mac + " historyStatus=false voltageStatus=false");
        h.connectBoard(mainController, mac);
        // 122 and 154 go out back to back: 122 hides History and the cells, then 154 answers 2007
        // (nobody bound the board), which shows the cells again.
        View history = main.findViewById(R.id.rbt_m_home_bottom1);
        // Both waits are needed, because the two replies change different things one after the
        // other.
        waitFor("the 122 reply", () -> history.getVisibility() == View.GONE);
        waitFor("the 154 reply", () -> BleUtils.displayVoltage);
        // With nobody bound the app keeps the stored auth flag false.
        assertFalse(SPUtils.getInstance().getBoolean(Constant_xx.SP_KEY_BLE_Auth));
        View now = ServerHarness.tab(main, R.id.rbt_m_home_bottom3, 2);
        assertEquals(View.VISIBLE, now.findViewById(R.id.rv_signle_voltage).getVisibility());
        // Item counts taken before the grant, to compare with after it.
        android.widget.GridView control = ServerHarness.tab(main, R.id.rbt_m_home_bottom2, 1).findViewById(R.id.gridView);
        int controlItems = control.getAdapter().getCount();
        RecyclerView params = ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3).findViewById(R.id.params_list);
        int paramsItems = params.getAdapter().getItemCount();

        // The board's permissions change for this account: the server pushes 123 (no txnNo).
        h.server.command("grant hal@x.org");
        // The push must show History again and set the stored auth flag.
        waitFor("the pushed permissions", () -> history.getVisibility() == View.VISIBLE
                && SPUtils.getInstance().getBoolean(Constant_xx.SP_KEY_BLE_Auth));
        // The tab is selected again before its items are counted.
        ServerHarness.tab(main, R.id.rbt_m_home_bottom2, 1);
        assertEquals(controlItems + 2, control.getAdapter().getCount());   // the two calibrations
        ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3);
        // The Params list grows, but no exact count is fixed.
        waitFor("the full Params menu", () -> params.getAdapter().getItemCount() > paramsItems);
    }

    // ------------------------------------------------------------------ 10. parameter sync

    @Test
    public void nowTabAndSettingsScreensSyncTheirValuesToTheServer() throws Exception {
        loggedInAs("ida@x.org");
        String mac = BoardStandIn.OPEN_BOARD_MAC;
        h.connectBoard(mainController, mac);
        // Opening the Now tab makes the app send its live values to the server.
        ServerHarness.tab(main, R.id.rbt_m_home_bottom3, 2);
        // The key is read under the spelling the server stores, "deivceRealtimeInfo".
        waitFor("the Now tab's live values (106)", () -> h.server.getState().getSyncData(mac) != null
                && h.server.getState().getSyncData(mac).has("deivceRealtimeInfo"));
        // The synced name must be the board's own Bluetooth name.
        assertEquals(BoardStandIn.OPEN_BOARD_NAME, h.server.getState().getSyncData(mac)
                .getAsJsonObject("deivceRealtimeInfo").get("bluetoothName").getAsString());
        assertEquals(0, h.server.getState().getSyncData(mac) // no cell balancing, no protection
                .getAsJsonObject("deivceRealtimeInfo").get("equilibriumStatus").getAsInt());

        RecyclerView params = ServerHarness.tab(main, R.id.rbt_m_home_bottom4, 3).findViewById(R.id.params_list);
        ServerHarness.layout(params);
        // The first Params row opens the basic information screen, and it syncs its own block.
        params.getChildAt(0).performClick();
        h.openStarted(main, com.zalretro.little_elephant.ui.activity.BluetoothInfoActivity.class);
        waitFor("the basic information screen's values (106)",
                () -> h.server.getState().getSyncData(mac).has("basicInfo"));
        assertEquals(BoardStandIn.OPEN_BOARD_NAME, h.server.getState().getSyncData(mac)
                .getAsJsonObject("basicInfo").get("bluetoothName").getAsString());
    }

    // ------------------------------------------------------------------ 11. root password

    @Test
    public void rootPasswordFromTheServerIsAcceptedByTheBoard() throws Exception {
        ServerState.Account account = loggedInAs("jon@x.org");
        String mac = BoardStandIn.PASSWORD_BOARD_MAC;
        // Bound to this account, with the board's password already saved under its MAC as key.
        h.server.getState().bind(mac, account);
        SPUtils.getInstance().put(mac, BoardStandIn.PASSWORD);      // saved by an earlier connect
        // The existing comment explains the exchange this connect starts; the wait below ends on
        // its last step.
        h.connectBoard(mainController, mac);
        // First-level password (10004) and permission (122): the app fetches the root password
        // with the board's random (10003 -> 142) and the board accepts it (10009).
        waitFor("the board to accept the root password", () -> BleUtils.blePswStatus == 10009);
        // The app also records that the root password was checked.
        assertTrue(BleUtils.isCheckRootPsw);
    }

    // ------------------------------------------------------------------ input checks

    @Test
    public void registerAndForgotPasswordRefuseEmptyFieldsAndPasswordsThatDiffer() throws Exception {
        // Checks run in order: email first, then password, then a mismatch such as "abc123"
        // against "abc124".
        RegistActivity regist = h.open(RegistActivity.class, null);
        regist.findViewById(R.id.btn_regist_go).performClick();
        waitForToast(regist.getString(R.string.txt_input_error_email));
        type(regist, R.id.edt_input_email, "kim@x.org");
        regist.findViewById(R.id.btn_regist_go).performClick();
        waitForToast(regist.getString(R.string.txt_input_error_pwd));
        type(regist, R.id.edt_input_pwd, "abc123");
        type(regist, R.id.edt_input_pwd_again, "abc124");
        regist.findViewById(R.id.btn_regist_go).performClick();
        waitForToast(regist.getString(R.string.txt_input_error_pwd2));

        ForgotPwdActivity forgot = h.open(ForgotPwdActivity.class, null);
        // Sending a code with an empty email gives the email error.
        type(forgot, R.id.edt_input_email_forgot, "");
        forgot.findViewById(R.id.tv_forgot_sendcode).performClick();
        waitForToast(forgot.getString(R.string.txt_input_error_email));
        type(forgot, R.id.edt_input_email_forgot, "kim@x.org");
        // Confirming without a code gives the code error before the passwords are compared.
        forgot.findViewById(R.id.btn_forgot_ok).performClick();
        waitForToast(forgot.getString(R.string.txt_input_error_code));
        type(forgot, R.id.edt_input_code_forgot, "123456");
        type(forgot, R.id.edt_input_new_pwd, "abc123");
        type(forgot, R.id.edt_input_new_again_pwd, "abc124");
        forgot.findViewById(R.id.btn_forgot_ok).performClick();
        waitForToast(forgot.getString(R.string.txt_input_error_pwd2));
        // None of these refusals reached the server: no account exists.
        assertTrue(h.server.getState().getAccounts().isEmpty());
    }

    @Test
    public void loginAndAddInfoRefuseEmptyFields() throws Exception {
        // Login checks the email before the password, each with its own toast.
        LoginActivity login = h.open(LoginActivity.class, null);
        login.findViewById(R.id.btn_login_go).performClick();
        waitForToast(login.getString(R.string.txt_input_error_email));
        type(login, R.id.edt_input_login, "lea@x.org");
        login.findViewById(R.id.btn_login_go).performClick();
        waitForToast(login.getString(R.string.txt_input_error_pwd));

        // The login is stored directly, since the login screen above never logged in.
        ServerState.Account account = loggedInAs("lea@x.org");
        AddInfoActivity info = h.open(AddInfoActivity.class, null);
        // An empty phone gives the general input error, and an empty email gives the email error.
        type(info, R.id.edt_add_phone, "");
        info.findViewById(R.id.btn_add_info).performClick();
        waitForToast(info.getString(R.string.txt_input_error));
        type(info, R.id.edt_add_phone, "13900139000");
        type(info, R.id.edt_add_email, "");
        info.findViewById(R.id.btn_add_info).performClick();
        waitForToast(info.getString(R.string.txt_input_error_email));
        // Neither refused save reached the server, so the account's phone stays null.
        assertNull(account.phone);
    }
}
