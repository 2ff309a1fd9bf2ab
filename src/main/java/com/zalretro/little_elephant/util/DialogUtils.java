/*
 * Builds and shows the app's modal dialogs from one shared instance: a small progress spinner,
 * several password or key entry dialogs that share one layout, and a prompt to open the location
 * settings. Every dialog except the location prompt is stored in mAlertDialog once shown, and
 * isShowing, dismiss and getAlertDialog act only on that latest dialog. The progress spinner is
 * also held in loginDialog, which close dismisses and clears. The entry dialogs check that the
 * trimmed input is exactly 6 characters, then close and pass the text to an OnSureClickListener.
 */
package com.zalretro.little_elephant.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretro.little_elephant.R;

public class DialogUtils {

    /**
     * Created eagerly; getInstances only builds a new one if this reference has been set to null,
     * so callers normally share this single object and its dialog fields.
     */
    private static DialogUtils DialogUtils = new DialogUtils();
    /**
     * Overwritten by each dialog this class shows, so a newer dialog replaces an older one that
     * may still be on screen, and the older one is then no longer reachable here.
     */
    private AlertDialog mAlertDialog;
    /**
     * Set only by shawLoginDialogs; close dismisses it and sets it back to null.
     */
    public AlertDialog loginDialog;

    // 最近5次点击标题的时间,2秒内连续点击5次切换为第二密码
    final long[] mHints = new long[5];

    /**
     * Answers only for the latest dialog stored in mAlertDialog; an earlier dialog still on screen
     * is not seen.
     */
    public boolean isShowing() {
        if (mAlertDialog != null) {
            return mAlertDialog.isShowing();
        }
        return false;
    }

    public void dismiss() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public AlertDialog getAlertDialog() {
        return mAlertDialog;
    }

    /**
     * Unlike dismiss, this targets the progress dialog and drops the reference, so a second call
     * does nothing.
     */
    public void close() {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
                Log.d("xzx", "停止动画");
            }
            loginDialog = null;
        }
    }

    /**
     * Returns the shared instance, creating one first only when the static field is null.
     */
    public static DialogUtils getInstances() {
        if(DialogUtils == null)

        {
            DialogUtils = new DialogUtils();
            return DialogUtils;
        }

        return DialogUtils;
    }

    /**
     * Shows a 100 x 100 dp spinner from the dialog_progress layout and stores it in both
     * mAlertDialog and loginDialog.
     */
    public void shawLoginDialogs(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_progress, null);
        AlertDialog progressDialog = builder.setView(view).create();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        mAlertDialog = progressDialog;
        loginDialog = progressDialog;
        if (progressDialog.getWindow() != null) {
            // A colour value of 0 gives a fully transparent window background, so only the
            // inflated layout is drawn.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        Log.d("xzx", "开启动画");
        // Sized after show(), so the layout the dialog applies when first shown does not replace
        // this size.
        progressDialog.getWindow().setLayout(DimenUtils.dip2px(context, 100), DimenUtils.dip2px(context, 100));

    }

    /**
     * Same progress dialog; cancelable says whether the back key may close it.
     */
    public void shawLoginDialogs(Context context, boolean cancelable) {
        shawLoginDialogs(context);
        // The call above has just set loginDialog, so it is non-null here.
        loginDialog.setCancelable(cancelable);
    }

    public void passWordDialog(final Context context, final OnSureClickListener listener, final OnCancelClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_pass_word_layout, null);
        EditText passWordEdit = (EditText) view.findViewById(R.id.content);
        // Limits typing to ASCII digits and letters, and reports a text input type so the soft
        // keyboard is not the numeric one DigitsKeyListener would ask for.
        passWordEdit.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });
        passWordEdit.setHint(context.getString(R.string.pls_psw));
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        ImageView changePsw = (ImageView) view.findViewById(R.id.im_change_psw);
        AlertDialog dialog = builder.setView(view).create();
        // One-element array so the click lambdas below can change the flag that the sure button
        // later reads.
        boolean[] isSecondPsw = {false}; // 是否是密码二
        changePsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode may only be switched while the field is empty, so typed text is never
                // sent under the other password mode.
                if (passWordEdit.getText().toString().length() == 0) {
                    isSecondPsw[0] = !isSecondPsw[0];
                    if (isSecondPsw[0]) {
                        passWordEdit.setHint(context.getString(R.string.pls_second_psw));
                    } else {
                        passWordEdit.setHint(context.getString(R.string.pls_psw));
                    }
                } else {
                    ToastUtils.getInstance().showDefault(context, context.getString(R.string.pls_clean_psw));
                }
            }
        });
        title.setOnClickListener(v -> {
            // Moves the last five tap times one slot to the left and puts the newest at the end;
            // if the oldest of the five is within 2000 ms, five taps came within 2 s. For example,
            // taps at 0, 400, 800, 1200 and 1600 ms give 1600 - 0 = 1600, which is at most 2000,
            // so second-password mode is switched on. The array belongs to the shared instance, so
            // taps are counted across every dialog this method opens.
            System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
            mHints[mHints.length - 1] = SystemClock.uptimeMillis();
            if (SystemClock.uptimeMillis() - mHints[0] <= 2000) {
                // The tap gesture only turns the mode on; the change icon is the only way back.
                isSecondPsw[0] = true;
                passWordEdit.setHint(context.getString(R.string.pls_second_psw));
            }
        });
        sure.setOnClickListener(v -> {
            String psw = passWordEdit.getText().toString().trim();
            // The trimmed input must be exactly 6 characters: "abc123" is accepted, while "abc12"
            // only shows a toast and leaves the dialog open.
            if (TextUtils.isEmpty(psw) || (psw.length() != 6)) {
                ToastUtils.getInstance().showDefault(context, context.getString(R.string.password_error_tip));
            } else {
                dialog.dismiss();
                if (listener != null) {
                    // The flag is passed as a boxed Boolean through the Object parameter.
                    listener.onClick(passWordEdit.getText().toString().trim(), isSecondPsw[0]);
                }
            }
        });

        cancel.setOnClickListener(v -> {
            Log.d("xzx", "passWordDialog  dismiss()");
            dialog.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick();
            }
        });
        // With both outside taps and the back key blocked, only the sure and cancel buttons can
        // close this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();

        // Stored only after show(), so isShowing reports this dialog from here on.
        mAlertDialog = dialog;
        // Width is 80% of the screen's pixel width, and height wraps the content.
        dialog.getWindow().setLayout(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /*
     * 输入第二密码
     */
    public void passWordDialog2(final Context context, final OnSureClickListener listener, final OnCancelClickListener cancelListener) {
        // While the latest stored dialog is still showing, nothing is shown and neither listener
        // is called.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_pass_word_layout, null);

        EditText passWordEdit = (EditText) view.findViewById(R.id.content);
        passWordEdit.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });
        passWordEdit.setHint(context.getString(R.string.pls_second_psw));
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        AlertDialog dialog = builder.setView(view).create();
        // Fixed at true, since this dialog wires no change icon or title taps; every confirmed
        // entry is reported as the second password.
        boolean[] isSecondPsw = {true}; // 是否是密码二
        sure.setOnClickListener(v -> {
            String psw = passWordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(psw) || (psw.length() != 6)) {
                ToastUtils.getInstance().showDefault(context, context.getString(R.string.password_error_tip));
            } else {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(passWordEdit.getText().toString().trim(), isSecondPsw[0]);
                }
            }
        });
        cancel.setOnClickListener(v -> {
            Log.d("xzx", "passWordDialog  dismiss()");
            dialog.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();
        mAlertDialog = dialog;
        dialog.getWindow().setLayout(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /*
     * 输入App Key以解除密码
     */
    public void baseAppKeyDialog(final Context context, final OnSureClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_pass_word_layout, null);
        EditText passWordEdit = (EditText) view.findViewById(R.id.content);
        passWordEdit.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });
        passWordEdit.setHint(context.getString(R.string.pls_app_key));
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(R.string.remove_password);
        AlertDialog dialog = builder.setView(view).create();
        sure.setOnClickListener(v -> {
            String psw = passWordEdit.getText().toString().trim();
            // The 6-character rule is the same as for passwords, but a different toast is shown
            // and the listener gets null as its second argument.
            if (TextUtils.isEmpty(psw) || (psw.length() != 6)) {
                ToastUtils.getInstance().showDefault(context, context.getString(R.string.pls_input_key));
            } else {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(passWordEdit.getText().toString().trim(), null);
                }
            }
        });
        // Cancelling only closes the dialog; no listener is notified.
        cancel.setOnClickListener(v -> {
            Log.d("xzx", "baseAppKeyDialog  dismiss()");
            dialog.dismiss();
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();

        mAlertDialog = dialog;
        dialog.getWindow().setLayout(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * No key listener is set here, so the typed characters are limited only by what the layout
     * itself sets for the field. The mode-change icon is hidden, and the listener gets null as its
     * second argument.
     */
    public void changeFirstPswDialog(final Context context, final OnSureClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_pass_word_layout, null);
        EditText passWordEdit = (EditText) view.findViewById(R.id.content);
        passWordEdit.setHint(context.getString(R.string.pls_psw));
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);

        ImageView changePsw = (ImageView) view.findViewById(R.id.im_change_psw);

        changePsw.setVisibility(View.GONE);
        AlertDialog dialog = builder.setView(view).create();

        sure.setOnClickListener(v -> {
            String psw = passWordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(psw) || (psw.length() != 6)) {
                ToastUtils.getInstance().showDefault(context, context.getString(R.string.password_error_tip));
            } else {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(passWordEdit.getText().toString().trim(), null);
                }
            }
        });

        cancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();

        mAlertDialog = dialog;
        dialog.getWindow().setLayout(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 显示打开GPS的提示确认框
     */
    public void showGpsDialog(Context context) {
        // Not stored in mAlertDialog, so isShowing and dismiss do not see this dialog. Back is
        // disabled, so the user must choose a button, and either one closes it.
        new AlertDialog.Builder(context)
                .setTitle(R.string.notifyTitle)
                .setMessage(R.string.gpsNotifyMsg)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转GPS设置界面
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The second argument is a Boolean from passWordDialog and passWordDialog2 and null from
     * baseAppKeyDialog and changeFirstPswDialog, so implementers must check for null before
     * casting it.
     */
    public interface OnSureClickListener {
        void onClick(String password, Object isSecondPsw);
    }

    public interface OnCancelClickListener {
        void onClick();
    }

}
