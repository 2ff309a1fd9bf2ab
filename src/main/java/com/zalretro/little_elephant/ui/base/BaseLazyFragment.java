/*
 * Defers a subclass's first data load until its view exists and it is visible to the user, and
 * reports visibility changes to subclasses. onViewCreated and setUserVisibleHint both feed
 * lazyLoadData, so whichever of the two arrives last runs initViewPager and lazyLoad once.
 * onDestroyView resets every flag, so a recreated view loads again. It also offers login and
 * Bluetooth checks that show a message when an operation is not allowed.
 */
package com.zalretro.little_elephant.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;

public abstract class BaseLazyFragment extends BaseFragment {
    /**
     * 判断Fragment是否可见状态
     */
    private boolean isFragmenteChangeStatus = false;
    /**
     * 判断是否可见
     */
    private boolean isVisible = false;
    /**
     * 判断是否已初始化View
     */
    private boolean isInitView = false;
    /**
     * 判断是否第一次加载数据
     */
    private boolean isFirstLoad = true;

    @Override
    protected void addFragmentVisibleChange() {
        // Dispatches only while the last visibility hint was true, and records the dispatch so
        // that a later hidden hint is forwarded.
        if (isVisible) {
            isFragmenteChangeStatus = true;
            onFragmentVisibleChange(isInitView, true);
        }
    }

    /**
     * 视图创建后标记已初始化，并尝试懒加载
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.i("----"+mTAG + "执行：", "onViewCreated___setUserVisibleHint" + this.getClass().getSimpleName());
        // Set before lazyLoadData so that a fragment already marked visible loads here; if the
        // hint arrives later, setUserVisibleHint does the load instead.
        isInitView = true;
        lazyLoadData();
    }

    /**
     * 可见时尝试懒加载并分发可见性变化，不可见时仅在之前分发过可见时分发
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogUtils.i("----"+mTAG + "执行：", "setUserVisibleHint " + isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoadData();
        }
        // Without a root view nothing is dispatched, but the flags set above still let
        // onViewCreated load later.
        if (mRootView == null) return;
        if (isVisibleToUser) {
            isFragmenteChangeStatus = true;
            onFragmentVisibleChange(isInitView, true);
            return;
        } else {
            // A hidden hint is forwarded only after a visible one was dispatched, so repeated
            // hidden hints give a single callback.
            if (isFragmenteChangeStatus) {
                isFragmenteChangeStatus = false;
                onFragmentVisibleChange(isInitView, false);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    protected abstract void initViewPager(View v);

    /**
     * 懒加载Fragment数据
     */
    private void lazyLoadData() {
        if (isFirstLoad) {
            LogUtils.i("----"+mTAG + "执行：", "第一次加载 isFirstLoad :" + isFirstLoad + " isInitView  :" + isInitView + "  isVisible  :" + isVisible);
        } else {
            LogUtils.i("----"+mTAG + "执行：", "不是第一次加载isFirstLoad :" + isFirstLoad + " isInitView  :" + isInitView + "  isVisible  :" + isVisible);
        }
        // All three must hold: for example, visible but with no view yet does nothing, and after
        // the first load isFirstLoad stays false until onDestroyView.
        if (isVisible && isInitView && isFirstLoad) {
            LogUtils.i("----"+mTAG + "执行：", "完成数据第一次加载");
            if (mRootView != null) {
                initViewPager(mRootView);
            }
            lazyLoad();
            //数据加载完毕,恢复标记,防止重复加载
            isFirstLoad = false;
        }
    }
    protected abstract void lazyLoad();

    /**
     * 仅在视图已初始化时分发可见性变化
     * @param isInit
     * @param visible
     */
    private void onFragmentVisibleChange(boolean isInit, boolean visible){
        if (isInit) {
            onFragmentVisibleChange(visible);
        }
    }

    protected abstract void onFragmentVisibleChange(boolean visible);

    /**
     * 初始化变量
     */
    private void initVariableStatus() {
        isFragmenteChangeStatus = false;
        isFirstLoad = true;
        isInitView = false;
        isVisible = false;
    }

    /*
    判断是否可以操作(非离线模式，即蓝牙断开连接）,并提示连接蓝牙和未登录
     */
    public boolean canableOperate() {
        // Connected with the second-level password accepted passes at once. Otherwise, not logged
        // in fails with a login prompt, and logged in but disconnected fails with a no-connection
        // prompt. Logged in and connected with any other password status still returns true.
        if (BluetoothUtil.getInstance().isBleConnected()&&BleUtils.blePswStatus== Constant_xx.SECOND_LEVEL_PSW_OK){
            return true;
        }else {
            if (!isLogin()) {
                showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
                return false;
            }else {
                if (!BluetoothUtil.getInstance().isBleConnected()) {
                    showDefaultMsg(getResources().getString(R.string.txt_connect_no));
                    return false;
                }
            }
            return true;
        }
    }
    /*
    判断是否登录
    */
    public  boolean isLogin(){
        // Logged in means a non-empty token is stored under this key.
        return ! TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_token"));
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.i("----"+mTAG + "执行：", "onDestroyView");
        // Resetting here makes the next onViewCreated plus visible hint run the first load again.
        initVariableStatus();
    }
}
