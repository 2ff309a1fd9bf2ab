package com.zalretro.little_elephant.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast工具类.
 */
public class ToastUtils {
    /**
     * 单例
     **/
    private static ToastUtils mInstance = null;
    /**
     * 默认显示时长
     **/
    private int duration = 0;
    /**
     * 当前 Toast
     **/
    private static Toast toast;
    /**
     * 当前 View
     **/
    private static Toast toastView;
    /**
     * 当前 Toast 显示 Text 内容
     **/
    private TextView textView;
    /**
     * 当前 Toast 显示的 内容
     **/
    private static String msg;

    /**
     * Passing this value as gravity skips setGravity, so the toast keeps the system's default
     * position.
     */
    public static final int defaultGravity = -66;

    /**
     * 主线程Handler
     **/
    private final static Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 获取ToastUtils单例
     *
     * @return ToastUtils
     */
    public static ToastUtils getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (mInstance == null) {
            synchronized (ToastUtils.class) {
                if (mInstance == null) {
                    mInstance = new ToastUtils();
                }
            }
        }
        return mInstance;
    }


    /**
     * 默认
     *
     * @param context  context
     * @param message  提示内容
     * @param duration 显示时间
     * @param gravity  屏幕位置
     */
    private void toastDefault(final Context context, final String message, final int duration, final int gravity) {

        // An empty or null message, or a null context, is dropped without posting anything.
        if (TextUtils.isEmpty(message) || context == null)
            return;

        // Posting to the main looper lets callers on any thread show a toast. The shared toast
        // field is only read and written inside this runnable.
        HANDLER.post(new Runnable() {
            public void run() {
                try {
                    // Cancelling the previous toast lets a new message replace it at once instead
                    // of waiting behind it.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.setText(message);
                    if (gravity != defaultGravity) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    // A duration of 0 (the field's initial value) becomes LENGTH_SHORT. Any other
                    // value is passed to setDuration unchanged.
                    toast.setDuration(duration == 0 ? Toast.LENGTH_SHORT : duration);
                    toast.show();
                } catch (Exception e) {
                    // If any step above throws, a fresh toast is built and shown without
                    // cancelling the previous one.
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.setText(message);
                    if (gravity != defaultGravity) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    toast.setDuration(duration == 0 ? Toast.LENGTH_SHORT : duration);
                    toast.show();
                }
            }
        });
    }

    /**
     * 显示 Toast 指定默认
     *
     * @param context 上下文
     * @param id      内容
     */

    public void showDefault(Context context, int id) {
        if (context == null) {
            return;
        }
        // The static msg keeps the last requested text, shared by every caller.
        msg = context.getString(id);
        toastDefault(context, msg, duration, Gravity.CENTER);
    }

    /**
     * 显示 Toast 指定默认
     *
     * @param context 上下文
     * @param msg     内容
     */
    public void showDefault(Context context, String msg) {
        if (context == null) {
            return;
        }
        this.msg = msg;
        toastDefault(context, msg, duration, Gravity.CENTER);
    }


    /**
     * Toast
     *
     * @param context      context
     * @param message      消息
     */
    public void showLong(Context context, String message) {
        if (context == null) {
            return;
        }
        msg = message;
        toastDefault(context, msg, Toast.LENGTH_LONG, Gravity.CENTER);
    }


    /**
     * 显示 Toast 指定默认
     *
     * @param context  上下文
     * @param msg      内容
     * @param duration 显示的时间
     */
    public void showDefault(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }
        ToastUtils.msg = msg;
        // This overload also saves duration as the new default, so later showDefault(context, msg)
        // and the four-argument overload reuse it.
        this.duration = duration;
        toastDefault(context, msg, duration, Gravity.CENTER);
    }


    /**
     * 显示 Toast 指定默认
     *
     * @param context  上下文
     * @param msg      内容
     * @param duration 未使用，沿用当前默认显示时间
     * @param gravity  屏幕位置
     */
    public void showDefault(Context context, String msg, int duration, int gravity) {
        if (context == null) {
            return;
        }
        ToastUtils.msg = msg;
        // The display time comes from the last three-argument showDefault call, or 0 (short) if it
        // was never called.
        toastDefault(context, msg, this.duration, gravity);
    }


    /**
     * toast 取消
     */
    public void cancel() {
        // Nulling the field means the next toastDefault has nothing to cancel.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (toastView != null) {
            toastView.cancel();
            toastView = null;
        }
    }
}
