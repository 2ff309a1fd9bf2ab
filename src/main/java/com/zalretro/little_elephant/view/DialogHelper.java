package com.zalretro.little_elephant.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalretro.little_elephant.R;

/**
 * Builds a confirm dialog: a message with a left and a right button, or a single button for
 * showSureDialog. Every button dismisses the dialog and then calls the listener, which may be
 * null. Every overload returns without showing anything when the context is null.
 */
public class DialogHelper {

    /**
     * Cancel / confirm buttons; only a button closes the dialog.
     */
    public static void showDialog(Context context, String msg, DialogMyListener onlistener) {
        if (null == context) {
            return;
        }

        showDialog(context, msg,
                context.getResources().getString(R.string.dialog_cancel),
                context.getResources().getString(R.string.dialog_define),
                false, onlistener);
    }

    public static void showDialog(Context mContext, String msg, String bottom_left_text,
                                  String bottom_right_text, boolean isCancelable,
                                  final DialogMyListener onlistener) {
        if (null == mContext) {
            return;
        }
        show(mContext, msg, bottom_left_text, bottom_right_text, isCancelable, onlistener);
    }

    /**
     * A message with one button, which reaches the listener as rightBottomViewClick.
     */
    public static void showSureDialog(Context mContext, String msg, String bottom_text,
                                      boolean isCancelable, final DialogMyListener onlistener) {
        if (null == mContext) {
            return;
        }
        show(mContext, msg, null, bottom_text, isCancelable, onlistener);
    }

    /**
     * A null left text leaves out the left button and its divider.
     */
    private static void show(Context mContext, String msg, String bottom_left_text,
                             String bottom_right_text, boolean isCancelable,
                             final DialogMyListener onlistener) {
        View mDialogView = View.inflate(mContext, R.layout.view_dialog_helper, null);
        TextView tvMsg = mDialogView.findViewById(R.id.tv_dialog_helper_msg);
        TextView tvLeft = mDialogView.findViewById(R.id.tv_dialog_helper_left);
        View vLine = mDialogView.findViewById(R.id.v_dialog_helper_line);
        TextView tvRight = mDialogView.findViewById(R.id.tv_dialog_helper_right);

        // The dialog_my window is transparent, so the view draws its own white rounded card.
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(10 * mContext.getResources().getDisplayMetrics().density);
        mDialogView.setBackground(card);

        tvMsg.setText(msg);

        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.dialog_my).create();
        dialog.setView(mDialogView);
        dialog.show();
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);

        if (bottom_left_text == null) {
            tvLeft.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        } else {
            tvLeft.setText(bottom_left_text);
        }
        tvRight.setText(bottom_right_text);

        // Each button dismisses first; the dismiss listener set below then runs after the click
        // callback, since the dialog posts it.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onlistener != null) {
                    onlistener.leftBottomViewClick(dialog, v);
                }
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onlistener != null) {
                    onlistener.rightBottomViewClick(dialog, v);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onlistener != null) {
                    onlistener.DismissListener(dialog, dialogInterface);
                }
            }
        });
    }

    public interface DialogMyListener {
        void DismissListener(Dialog dialog, DialogInterface dialogInterface);

        void leftBottomViewClick(Dialog dialog, View view);

        void rightBottomViewClick(Dialog dialog, View view);
    }
}
