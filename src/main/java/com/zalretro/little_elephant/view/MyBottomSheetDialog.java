/*
 * Shows a dialog pinned to the bottom of the screen that lists BottomSelectBean items in a
 * RecyclerView under a title, with a cancel button. The views are bound in onCreate, so the title
 * and list must be passed to the constructor before the dialog is shown. Tapping an item marks
 * only that entry selected in the caller's list, passes the click to the listener set through
 * setBottomItemListener, and dismisses the dialog.
 */
package com.zalretro.little_elephant.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.adapter.BottomSheetListAdapter;
import com.zalretro.little_elephant.entity.BottomSelectBean;

import java.util.List;

public class MyBottomSheetDialog extends Dialog {
    private Context mContext;
    private String title;
    private List<BottomSelectBean> list;
    private BottomSheetListAdapter adapter;

    private TextView tvDialogBottomTitle;
    private RecyclerView rvDialogBottom;
    private TextView tvDialogBottomCanel;

    private BottomSheetListAdapter.BottomItemListener itemListener;

    /**
     * This constructor leaves title and list null, so the dialog uses the default theme, shows the
     * default title, and offers only the cancel button.
     */
    public MyBottomSheetDialog(Context context) {
        super(context);
        mContext = context;
    }

    public MyBottomSheetDialog(Context context, String title, List<BottomSelectBean> list) {
        super(context, R.style.dialog_bottom_full);
        mContext = context;
        this.list = list;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_bottom);

        Window window = this.getWindow();

        // The window sits at the bottom and uses the given enter and exit animation style.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_animation);
        // onCreate runs on the first show, so calling setFullScreen or setFullScreenHeight before
        // then would be overridden by this call.
        this.setFullScreenWidth();
        initView();
    }

    //全屏
    public void setFullScreen() {
        Window window = this.getWindow();
        // The decor padding is cleared so that MATCH_PARENT reaches the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    //全屏宽
    public void setFullScreenWidth() {
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    //全高
    public void setFullScreenHeight() {
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    private void initView() {
        tvDialogBottomTitle = findViewById(R.id.tv_dialog_bottom_title);
        rvDialogBottom = findViewById(R.id.rv_dialog_bottom);
        rvDialogBottom.setLayoutManager(new LinearLayoutManager(getContext()));
        tvDialogBottomCanel = findViewById(R.id.tv_dialog_bottom_canel);

        // A null or empty title falls back to a fixed default.
        tvDialogBottomTitle.setText(TextUtils.isEmpty(title) ? "提示" : title);

        // With a null or empty list no adapter is attached, and only the cancel button works.
        if (null != list && list.size() > 0) {
            adapter = new BottomSheetListAdapter(list, getContext().getApplicationContext());
            rvDialogBottom.setAdapter(adapter);
            adapter.setBottomItemListener(new BottomSheetListAdapter.BottomItemListener() {
                @Override
                public void onClickCheck(View v, int poistion, boolean isSelected) {
                    // This keeps a single selection by clearing the flag on every other entry; it
                    // changes the caller's list objects directly.
                    for (int i = 0; i < list.size(); i++) {
                        if (i == poistion) {
                            list.get(i).setItemSelect(true);
                        } else {
                            list.get(i).setItemSelect(false);
                        }
                    }

                    // The listener is read at click time, so it can be set even after the dialog
                    // is shown.
                    if (itemListener != null) {
                        itemListener.onClickCheck(v, poistion, isSelected);
                    }
                    // Every item tap closes the dialog.
                    dismiss();
                }
            });
        }

        tvDialogBottomCanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setBottomItemListener(BottomSheetListAdapter.BottomItemListener itemListener) {
        this.itemListener = itemListener;
    }
}
