/*
 * Shared base for the app's fragments, spreading setup across the fragment lifecycle: onCreate
 * stores the application context and loading dialog, onCreateView inflates and caches the root
 * view and registers EventBus, onViewCreated calls initView and onActivityCreated calls initData.
 * onDestroyView unregisters and clears the cached root, so the next onCreateView inflates and
 * registers again. The rest mirrors the activity base: a permission dialog that can open app
 * settings, title centring, a loading dialog, toasts, slide transitions applied on the host
 * activity, and a night-mode switch.
 */
package com.zalretro.little_elephant.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalretro.little_elephant.Loading.QMUITipDialog;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.ToastUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义Fragment
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set once in the constructor from the runtime class, so log lines name the concrete fragment.
     */
    protected final String mTAG;
    protected QMUITipDialog mLoadingDialog;
    protected Context mContext;
    /**
     * 布局View
     */
    protected View mRootView;
    //动画切换过度
    public boolean isUseActTransition = true;
    private AlertDialog setDialog;
    private AlertDialog.Builder setDialogBuilder;
    private RxPermissions rxPermissions;

    /**
     * Returns a new RxPermissions bound to this fragment on every call, replacing the field.
     */
    protected RxPermissions getRxPermissions() {
        rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        return rxPermissions;
    }

    /**
     * 不给权限 去设置
     */
    public void goToAppSetting() {
        // Default message, opens app settings on confirm, no extra listeners.
        goToAppSetting(null, true, null, null);
    }

    /**
     * 去设置
     *
     * @param content
     * @param isToOpenSetting
     * @param listenerPositive
     * @param listenerNegative
     */
    public void goToAppSetting(final String content, final boolean isToOpenSetting, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        // Built only on the first call and reused afterwards, so later calls show the first call's
        // message and listeners.
        if (setDialogBuilder == null || setDialog == null) {
            setDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            setDialogBuilder.setTitle(R.string.dialog_tip);
            if (TextUtils.isEmpty(content)) {
                setDialogBuilder.setMessage(R.string.dialog_content);
            } else {
                setDialogBuilder.setMessage(content);
            }
            setDialogBuilder.setCancelable(false);
            setDialogBuilder.setPositiveButton(R.string.dialog_go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // dialog and setDialog refer to the same window here; the caller's
                            // listener runs after it closes.
                            setDialog.dismiss();
                            if (null != listenerPositive) {
                                listenerPositive.onClick(dialog, which);
                            }
                            if (isToOpenSetting) {
                                //去设置界面
                                Intent intent = new Intent();
                                // Opens this app's details page in system settings via a package:
                                // URI built from the host's package name.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                // Goes through this class's startActivityForResult, so it is
                                // logged and slides in; the result returns to onActivityResult
                                // with code 1050.
                                startActivityForResult(intent, 1050);
                            }
                        }
                    }
            );
            setDialogBuilder.setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setDialog.dismiss();
                    if (listenerNegative != null) {
                        listenerNegative.onClick(dialog, which);
                    }
                }
            });
            setDialog = setDialogBuilder.create();
        }
        // Skips show when the reused dialog is already on screen.
        if (!setDialog.isShowing()) {
            setDialog.show();
        }
    }

    public BaseFragment() {
        mTAG = getClass().getSimpleName();

    }

    /**
     * Frag切换监听
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.i("----" + mTAG + "执行：", "hidden : " + hidden);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subclass hook runs before super.onCreate.
        onCreateBefor(savedInstanceState);
        super.onCreate(savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onCreate");
        // Requires an attached activity; the application context is kept so toasts outlive the
        // host.
        mContext = getActivity().getApplicationContext();
        initCreateLoading(useLoading());//加载进度条
        // Read once here; set isUseActTransition directly to change it later.
        isUseActTransition = useActivityTransition();
    }

    protected boolean useEventBus() {
        return false;
    }

    protected boolean useActivityTransition() {
        return true;
    }

    protected void onCreateBefor(Bundle savedInstanceState) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("----" + mTAG + "执行：", "onCreateView");
        // The root view is cached and returned as is while it exists, so inflation and EventBus
        // registration happen once per view lifetime.
        if (mRootView == null) {
            // Inflated with no parent, so the layout root's own layout_* attributes are not
            // applied.
            mRootView = inflater.inflate(attachLayoutRes(), null);
            if (useEventBus())
                EventBus.getDefault().register(this);
            // Subclass hook, run once per inflated view, so listeners are not added twice for the
            // same root.
            addFragmentVisibleChange();//添加frag切换监听
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onViewCreated");
        // initView gets the inflated root; it runs before initData, which waits for
        // onActivityCreated.
        initView(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("----" + mTAG + "执行：", "onActivityCreated");
        initData();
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

        final String title = titleStr;
        final String rightTitle = rightTitleStr;
        if (null != titleTv) {
            if (textColor != 0) {
                try {
                    titleTv.setTextColor(ContextCompat.getColor(getActivity(), textColor));
                } catch (Exception e) {
                    titleTv.setTextColor(textColor);
                }
            } else {
                titleTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.public_color_white1));
            }
            // Posted so widths are measured; margins become the larger of left and right widths on
            // both sides, e.g. 48 and 120 give 120.
            titleTv.post(new Runnable() {
                public void run() {
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
                    int width = 0, left_width = 0, right_width = 0, width_leftRight = 0;
                    width = left_view.getWidth();
                    left_width = width;
                    // A GONE rightTv counts as wide as the left view.
                    right_width = width;
                    if (rightTv.getVisibility() != View.GONE) {
                        right_width = rightTv.getWidth();
                    }
                    if (left_view.getVisibility() != View.GONE) {
                        left_width = width;
                    }
                    width_leftRight = Math.max(left_width, right_width);//宽度取最大值，避免不必要的左右边距
                    linearParams.setMargins(width_leftRight, 0, width_leftRight, 0);
                    titleTv.setLayoutParams(linearParams);
                    titleTv.setText(TextUtils.isEmpty(title) ? "" : title);
                    if (!TextUtils.isEmpty(rightTitle))
                        rightTv.setText(rightTitle);
                }
            });
        } else {
            LogUtils.i("----title:", "null:" + title);
        }
    }

    /**
     * Called from onCreateView when a new root is inflated.
     */
    protected abstract void addFragmentVisibleChange();

    protected boolean useLoading() {
        return true;
    }

    protected abstract int attachLayoutRes();

    protected abstract void initView(View view);

    /**
     * Runs in onActivityCreated, after initView.
     */
    protected abstract void initData();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.i("----" + mTAG + "执行：", "onDestroyView");
        // Unregisters here because onCreateView registers again for each new root; clearing
        // mRootView forces a fresh inflate.
        if (useEventBus())
            EventBus.getDefault().unregister(this);
        mRootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("----" + mTAG + "执行：", "onDestroy");
        // Cancels the shared toast so it does not stay after this fragment.
        ToastUtils.getInstance().cancel();
    }

    @Override
    public void startActivity(Intent intent) {
        LogUtils.i("----" + mTAG + "执行：", "frag--startActivity");
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogUtils.i("----" + mTAG + "执行：", "frag--startActivityForResult");
        // Forwards with null options so both start paths log and apply the enter slide on the
        // host.
        super.startActivityForResult(intent, requestCode, null);
        overridePendingTransitionEnter();
    }

    /**
     * 退出控制
     */
    public void finishActivity() {
        LogUtils.i("----" + mTAG + "执行：", "finishActivity");
        // API 21 and up finish with transitions; older versions use plain finish.
        if (Build.VERSION.SDK_INT >= 21) {
            super.getActivity().finishAfterTransition();
        } else {
            super.getActivity().finish();
        }
        // Applied after finishing so the exit slide replaces the default animation.
        overridePendingTransitionExit();
    }

    /**
     * 创建加载进度条
     *
     * @param isNeed
     */
    public void initCreateLoading(boolean isNeed) {
        if (!isNeed)
            return;
        // Created with the host activity as context; needs the fragment attached.
        mLoadingDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(1)
                .setTipWord(getString(R.string.net_loading))
                .create();
    }

    /**
     * 显示加载进度条
     */
    public void showLoading() {
        // Checks the host before posting so no dialog opens on a destroyed activity.
        if (getActivity().isDestroyed())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("---showLoading", getClass().getSimpleName() + "frag加载....");
                // Lazily creates the dialog if onCreate skipped it but useLoading now returns
                // true.
                if (mLoadingDialog == null && useLoading())
                    initCreateLoading(true);
                if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                    mLoadingDialog.show();
            }
        });
    }

    /**
     * 隐藏加载进度条
     */
    public void hideLoading() {
        // Detached fragments have no host to post to, so the call is dropped.
        if (getActivity() == null)
            return;
        if (!getActivity().isDestroyed()) {
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("---hideLoading", getClass().getSimpleName() + "frag....");
                        // Dismisses without checking isShowing; dismissing a hidden dialog has no
                        // effect.
                        if (mLoadingDialog != null)
                            mLoadingDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * 提示信息 上层扩展
     *
     * @param msg
     */
    public void showMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        showDefaultMsg(msg);
    }

    /**
     * 弹出提示信息
     *
     * @param msg
     */
    public void showDefaultMsg(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        // Dropped when detached or the host is destroyed; the toast then uses the fragment's
        // context.
        if (getActivity() == null || getActivity().isDestroyed()) {
            return;
        }
        ToastUtils.getInstance().showDefault(getContext(), msg);
    }

    /**
     * 上层回调请求网络数据状态码
     *
     * @param msg
     */
    public void returnRequestNetStatus(int code, String msg) {
        // Only the message is shown, as a toast, and only when non-empty.
        if (TextUtils.isEmpty(msg))
            return;
        showDefaultMsg(msg);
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
     * night mode夜间模式 or day mode 日间模式
     *
     * @param isNightMode
     */
    public void useNightMode(boolean isNightMode) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (isNightMode) {
                // Sets the app-wide default mode, which affects every activity, not just this
                // host.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            // Recreating the host applies the new mode to the current screen at once.
            getActivity().recreate();
        }
    }

    /**
     * 打开Fragment动画
     */
    protected void overridePendingTransitionEnter() {
        // Transitions are set on the host activity because fragments cannot override them
        // themselves; exit uses the mirrored pair.
        if (Build.VERSION.SDK_INT >= 5 && isUseActTransition)
            getActivity().overridePendingTransition(R.anim.slide_form_right, R.anim.slide_to_left);
    }

    /**
     * 关闭Fragment动画
     */
    protected void overridePendingTransitionExit() {
        if (Build.VERSION.SDK_INT >= 5 && isUseActTransition)
            getActivity().overridePendingTransition(R.anim.slide_form_left, R.anim.slide_to_right);
    }
}
