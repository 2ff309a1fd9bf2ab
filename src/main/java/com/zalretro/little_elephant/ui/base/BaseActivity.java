/*
 * Shared base for the app's screens: onCreate runs subclass hooks in a fixed order (onCreateBefor,
 * layout, optional EventBus registration, loading dialog, status bar, initView, initData), and
 * onDestroy undoes the registration and the activity-manager entry. Subclasses supply the layout
 * and init steps and may override the use* flags to turn off EventBus, the loading dialog or slide
 * transitions. The rest is shared UI help: a permission dialog that can open app settings, title
 * centring, a lazily created loading dialog, toasts through the application context, and gates
 * that need a stored user token and a connected Bluetooth device.
 */
package com.zalretro.little_elephant.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.zalretro.little_elephant.Loading.QMUITipDialog;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.CustomActivityManager;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.PermissionHelper;
import com.zalretro.little_elephant.util.SPUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义AppCompatActivity
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Builder and dialog are rebuilt on every goToAppSetting call; the button handlers dismiss
     * whatever settDialog holds when they fire.
     */
    protected AlertDialog.Builder settDialogBuilder;
    protected AlertDialog settDialog;
    public RxPermissions rxPermissions;

    /**
     * Creates a fresh RxPermissions bound to this activity on every call and replaces the field,
     * so callers should keep the returned instance.
     */
    public RxPermissions getRxPermissions() {
        rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        return rxPermissions;
    }

    /**
     * 不给权限
     */
    public void goToAppSetting() {
        // Shows the default message and opens the system settings on the positive button, with no
        // extra listeners.
        goToAppSetting(null, true, null, null);
    }

    /**
     * 不给权限  去设置
     */
    public void goToAppSetting(final String content, final boolean isToOpenSettingFinal, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        // Building or showing a dialog on a destroyed activity would fail, so the call is dropped.
        if (isDestroyed())
            return;
        // Closes any earlier dialog first, so only one permission dialog is ever on screen.
        if (settDialog != null)
            settDialog.dismiss();

        settDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        settDialogBuilder.setTitle(R.string.dialog_tip);
        // A null or empty content falls back to the default message resource.
        if (TextUtils.isEmpty(content)) {
            settDialogBuilder.setMessage(R.string.dialog_content);
        } else {
            settDialogBuilder.setMessage(content);
        }
        // Not cancelable, so the user must press one of the two buttons.
        settDialogBuilder.setCancelable(false);
        settDialogBuilder.setPositiveButton(R.string.dialog_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // dialog and settDialog are normally the same window; both are dismissed in case
                // settDialog was replaced meanwhile.
                settDialog.dismiss();
                if (listenerPositive != null) {
                    listenerPositive.onClick(dialog, which);
                }
                // The caller's listener runs first, then the settings screen opens if requested.
                if (isToOpenSettingFinal) {
                    PermissionHelper.goToSettingPermission(BaseActivity.this);
                }
            }
        });
        settDialogBuilder.setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                settDialog.dismiss();
                if (listenerNegative != null)
                    listenerNegative.onClick(dialog, which);
            }
        });
        settDialog = settDialogBuilder.create();
        // A freshly created dialog is not yet showing, so this check passes on each call.
        if (!settDialog.isShowing()) {
            settDialog.show();
        }
    }

    /**
     * Taken from the runtime class at construction, so each subclass logs under its own simple
     * name.
     */
    private String mTAG = getClass().getSimpleName();

    /**
     * ImmersionBar
     */
    protected ImmersionBar immersionBar;
    /**
     * 是否使用界面切换动画
     */
    public boolean isUseActTransition = true;

    /**
     * Read once in onCreate into isUseActTransition; later overrides of the field take effect on
     * the next transition.
     */
    protected boolean useActivityTransition() {
        return true;
    }

    /**
     * 上下文context
     */
    public Context mContext;

    /**
     * 布局view
     *
     * @return
     */
    protected abstract int attachLayoutRes();

    /**
     * Runs before super.onCreate, so anything it changes is in place before the framework restores
     * state.
     */
    protected void onCreateBefor(Bundle savedInstanceState) {
    }

    /**
     * 初始化数据
     */
    protected abstract void initData();

    public Activity getActivity() {
        return this;
    }

    /**
     * 初始化view 属性参数
     *
     * @param savedInstanceState
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 是否需要加载环形动画
     *
     * @return
     */
    protected boolean useLoading() {
        return true;
    }

    /**
     * Null when useLoading returns false; showLoading can create it later if useLoading changes.
     */
    public QMUITipDialog mLoadingDialog;

    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreateBefor(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The application context outlives this activity, so it can be kept and handed to toasts
        // without holding the screen.
        mContext = getApplicationContext();
        // Paired with deleteActivity in onDestroy.
        CustomActivityManager.addActivity(this);
        LogUtils.i("----" + mTAG + "执行：", "onCreate");
        int layoutResID = attachLayoutRes();
        isUseActTransition = useActivityTransition();
        // A layout of 0 skips the whole setup, including EventBus registration and both init
        // hooks.
        if (layoutResID != 0) {
            setContentView(layoutResID);
            // Registered after setContentView so subscribers that touch views find them inflated.
            if (useEventBus())
                EventBus.getDefault().register(this);
            // initView and initData run last, after the loading dialog and status bar exist, so
            // they may call showLoading; initView always runs before initData.
            initCreateLoading(useLoading());
            initBaseBar(true);
            initView(savedInstanceState);
            initData();
        }
    }

    /**
     * 标题同一UI
     *
     * @param titleStr
     * @param rightTitleStr
     * @param left_view
     * @param titleTv
     * @param rightTv
     */
    public void setTitle(String titleStr, String rightTitleStr, View left_view, TextView titleTv, TextView rightTv) {
        setTitle(0, titleStr, rightTitleStr, left_view, titleTv, rightTv);
    }

    /**
     * 标题同一UI
     *
     * @param textColor
     * @param titleStr
     * @param rightTitleStr
     * @param left_view
     * @param titleTv
     * @param rightTv
     */
    public void setTitle(int textColor, String titleStr, String rightTitleStr, View left_view, TextView titleTv, TextView rightTv) {
        // Copied into finals because the posted Runnable reads them later.
        final String title = titleStr;
        final String rightTitle = rightTitleStr;
        if (null != titleTv) {
            // 0 means the default white colour; other values are tried as a colour resource id
            // first.
            if (textColor != 0) {
                try {
                    titleTv.setTextColor(ContextCompat.getColor(getActivity(), textColor));
                } catch (Exception e) {
                    // If the value is not a resource id the lookup throws, and the number is used
                    // directly as an ARGB colour.
                    titleTv.setTextColor(textColor);
                }
            } else {
                titleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.public_color_white1));
            }
            // Posted so it runs after layout, when getWidth returns measured sizes instead of 0;
            // it needs RelativeLayout params on titleTv.
            titleTv.post(new Runnable() {
                public void run() {
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
                    int width = 0, left_width = 0, right_width = 0, width_leftRight = 0;
                    width = left_view.getWidth();
                    left_width = width;
                    // If rightTv is GONE its width is taken to equal the left view's width.
                    right_width = width;
                    if (rightTv.getVisibility() != View.GONE) {
                        right_width = rightTv.getWidth();
                    }
                    if (left_view.getVisibility() != View.GONE) {
                        left_width = width;
                    }
                    // Equal margins keep the title centred: left 48 px and right 120 px give 120
                    // px on both sides; with rightTv gone, 48 px on both sides.
                    width_leftRight = Math.max(left_width, right_width);//宽度取最大值，避免不必要的左右边距
                    linearParams.setMargins(width_leftRight, 0, width_leftRight, 0);
                    titleTv.setLayoutParams(linearParams);
                    titleTv.setText(TextUtils.isEmpty(title) ? "" : title);
                    // An empty right title leaves rightTv's current text untouched.
                    if (!TextUtils.isEmpty(rightTitle))
                        rightTv.setText(rightTitle);
                }
            });
        } else {

            LogUtils.i("----title:", "null:" + title);
        }
    }


    /**
     * 创建加载进度条
     *
     * @param isNeed
     */
    public void initCreateLoading(boolean isNeed) {
        // Called with useLoading(); false leaves mLoadingDialog null.
        if (!isNeed)
            return;
        mLoadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(1)
                .setTipWord(getString(R.string.net_loading))
                .create();
    }

    /**
     * 显示加载进度条
     */
    public void showLoading() {
        // A finishing activity must not open a new dialog window.
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates the dialog lazily if onCreate skipped it but loading is now enabled.
                if (mLoadingDialog == null && useLoading())
                    initCreateLoading(true);
                // Showing twice is avoided; the destroyed check guards the delayed Runnable.
                if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                    if (!isDestroyed())
                        mLoadingDialog.show();
            }
        });
    }

    /**
     * 隐藏加载进度条
     */
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only dismisses a visible dialog on a live activity; safe to call when nothing
                // was shown.
                if (mLoadingDialog != null)
                    if (mLoadingDialog.isShowing())
                        if (!isDestroyed())
                            mLoadingDialog.dismiss();
            }
        });
    }

    /**
     * 初始化上下文
     *
     * @return
     */
    public Context getContext() {
        // Returns the application context stored in onCreate, not this activity.
        return mContext;
    }

    /**
     * 弹出提示信息
     *
     * @param msg
     */
    public void showDefaultMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        // Toasts go through the application context so they stay valid while screens close.
        ToastUtils.getInstance().showDefault(getContext(), msg);
    }

    /**
     * 提示信息 上层扩展
     *
     * @param msg
     */
    public void showMsg(String msg) {
        // Subclasses can override showMsg to route messages elsewhere; the base form just forwards
        // non-empty text.
        if (TextUtils.isEmpty(msg))
            return;
        showDefaultMsg(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i("----" + mTAG + "执行：", "onStart");
    }

    /**
     * 初始化沉浸式
     * Immersion bar
     */
    protected void initBaseBar(boolean isUseBar) {
        // The bar is created even when isUseBar is false, but its colours and dark font are
        // applied only when true.
        immersionBar = ImmersionBar.with(this);
        if (isUseBar)
            immersionBar.fitsSystemWindows(true)
                    //状态栏背景
                    .statusBarColor(R.color.text_blue_1)
                    .navigationBarColor(R.color.color_activity_bg)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home button acts as back; the super call still runs for other items.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startActivity(Intent intent) {
        LogUtils.i("----" + mTAG + "执行：", "startActivity");
        super.startActivity(intent);
        // overridePendingTransition must follow the start call directly to replace the default
        // animation.
        overridePendingTransitionEnter();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogUtils.i("----" + mTAG + "执行：", "startActivityForResult");
        // Forwards with null options, so both start methods apply the same enter slide.
        super.startActivityForResult(intent, requestCode, null);
        overridePendingTransitionEnter();
    }

    /**
     * 退出控制
     */
    public void finishActivity() {
        LogUtils.i("----" + mTAG + "执行：", "finishActivity");
        // Uses the transition-aware finish instead of finish directly.
        super.finishAfterTransition();
    }

    @Override
    public void finish() {
        super.finish();
        LogUtils.i("----" + mTAG + "执行：", "finish");
        // Called after super.finish so the exit slide replaces the default closing animation.
        overridePendingTransitionExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i("----" + mTAG + "执行：", "onDestroy");
        // Unregistered here to match the registration in onCreate; the bus would otherwise keep
        // this activity alive.
        if (useEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        ToastUtils.getInstance().cancel();
        // A dialog still showing when the activity dies would leak its window.
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        CustomActivityManager.deleteActivity(this);
    }

    /**
     * 打开activity动画
     */
    protected void overridePendingTransitionEnter() {
        // Enter: new screen slides in from the right while this one leaves to the left; finish
        // uses the mirror pair.
        if (Build.VERSION.SDK_INT >= 5 && isUseActTransition)
            overridePendingTransition(R.anim.slide_form_right, R.anim.slide_to_left);
    }

    /**
     * 关闭activity动画
     */
    protected void overridePendingTransitionExit() {
        if (Build.VERSION.SDK_INT >= 5 && isUseActTransition)
            overridePendingTransition(R.anim.slide_form_left, R.anim.slide_to_right);
    }

    public boolean canableOperate() {
        // Login comes first: without a stored token the user sees the login prompt even if
        // Bluetooth is also off.
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_token"))) {//判断是否登录
            showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
            return false;
        }
        if (!BluetoothUtil.getInstance().isBleConnected()) {//蓝牙未连接
            showDefaultMsg(getResources().getString(R.string.txt_connect_no));
            return false;
        }
        return true;
    }

    /**
     * 是否登录
     *
     * @return
     */
    public boolean isLogin() {
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_token"))) {//判断是否登录
            return false;
        }
        return true;
    }

    /**
     * 旧版本设备兼容
     *
     * @return
     */
    public boolean isOldVersion() {
        // Reads the flag from the device info held by BluetoothUtil.
        return BluetoothUtil.getInstance().getBaseInfoCMDEntity().isOldVersion;
    }

    /**
     * 获取运营商信息
     *
     * @return 运营商代码（MCC+MNC），获取失败返回null
     */
    private String getSimOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().
                getSystemService(TELEPHONY_SERVICE);
        String providersName = null;
        try {
            // Any exception yields null, as does a missing service answer.
            providersName = telephonyManager.getSimOperator();
        } catch (Exception ex) {
        }
        return providersName;
    }

    /**
     * 判断运营商信息是否为空
     *
     * @param operator
     * @return
     */
    private static boolean isOperatorEmpty(final String operator) {
        if (operator == null) {
            return true;
        }

        // Null, empty, or any text containing "null" in any case counts as empty, e.g. "NULL" or
        // "null46000".
        return operator.equals("") || operator.toLowerCase(Locale.US).contains("null");
    }

    /**
     * 获取是否为中国的（按系统语言判断）
     *
     * @return
     */
    public boolean isChinaSimCard() {
        // Decides from the system language only; any "zh" locale returns true whatever the SIM.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            return true;
        }
        return false;
    }


}
