/*
 * Shows a modal dialog for typing a decimal number and reports the outcome through
 * DialogMyListener. The shorter overloads fill in button labels from string resources and make the
 * dialog non-cancelable by default, then hand off to the full overload. The full overload inflates
 * the layout, shows the dialog, limits input to digits with at most two decimals, and wires both
 * buttons and dismissal to the listener.
 */
package com.zalretro.little_elephant.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalretro.little_elephant.R;

public class InputDialogHelper {

    public static void showDialog(Context context, float value, String title, DialogMyListener onlistener) {

        // By default the dialog cannot be cancelled.
        showDialog(context, value, title, false, onlistener);
    }

    public static void showDialog(Context context, float value,
                                  String title, boolean isCancelable, DialogMyListener onlistener) {
        // With no context the method returns without showing anything and without calling the
        // listener.
        if (null == context) {
            return;
        }

        showDialog(context, value, title,
                context.getResources().getString(R.string.dialog_cancel),
                context.getResources().getString(R.string.dialog_define),
                isCancelable, onlistener);

    }

    public static void showDialog(Context mContext, float value,
                                  String title, String bottom_left_text,
                                  String bottom_right_text, boolean isCancelable,
                                  final DialogMyListener onlistener) {
        if (null == mContext) {
            return;
        }
        View mDialogView = View.inflate(mContext, R.layout.v2_dialog_input,
                null);
        TextView tvtitle = mDialogView.findViewById(R.id.tv_dialog_title);
        final EditText edtInput = mDialogView.findViewById(R.id.edt_dialog_input);
        TextView tvLeft = mDialogView.findViewById(R.id.tv_dialog_btn_left);
        TextView tvRight = mDialogView.findViewById(R.id.tv_dialog_btn_right);

        String tempTitle = title;
        // An empty title keeps whatever text the layout already gives the title view.
        tempTitle = TextUtils.isEmpty(tempTitle) ? tvtitle.getText().toString().trim() : tempTitle;
        tvtitle.setText(tempTitle);

        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.dialog_my).create();
        dialog.setView(mDialogView);
        dialog.show();
        // The one flag controls both the back key and touches outside the dialog.
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);

        tvLeft.setText(bottom_left_text);
        tvRight.setText(bottom_right_text);

        // Signs are not accepted but a decimal point is, so only digits and '.' can be typed.
        edtInput.setKeyListener(new DigitsKeyListener(false, true));

        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString().trim();
                int idx = content.indexOf(".");
                if (idx < 0) {
                    return;
                }

                int decimalLen = content.length() - idx - 1;

                // Keep at most two decimal places
                if (decimalLen > 2) {
                    // For "1.234" the dot is at index 1 and there are 3 decimals, so the character
                    // at index 4 is removed, giving "1.23". The edit fires this watcher again
                    // until at most two decimals remain.
                    s.delete(idx + 3, idx + 4);
                }
            }
        });

        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button closes the dialog itself before calling the listener.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (onlistener != null) {
                    onlistener.leftBottomViewClick(dialog, v);
                }
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button never dismisses the dialog, so the listener must do it; with a
                // null listener the button does nothing.
                if (onlistener != null) {
                    String msg = edtInput.getText().toString().trim();

                    // Input made only of whitespace counts as empty: a toast is shown and the
                    // listener is not called.
                    if (msg.equals("")) {
                        Toast.makeText(mContext, mContext.getString(R.string.txt_inputparameters), Toast.LENGTH_SHORT).show();
                    } else {
                        onlistener.rightBottomViewClick(dialog, edtInput.getText().toString().trim(), v);
                    }
                }
            }
        });
        //set dialog dismiss listener
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // This fires on every dismissal, including the left button's and a cancel.
                if (onlistener != null) {
                    onlistener.DismissListener(dialog, dialogInterface);
                }
            }
        });
    }

    public interface DialogMyListener {
        void DismissListener(Dialog dialog, DialogInterface dialogInterface);

        void leftBottomViewClick(Dialog dialog, View view);

        void rightBottomViewClick(Dialog dialog, String msg, View view);
    }
}
