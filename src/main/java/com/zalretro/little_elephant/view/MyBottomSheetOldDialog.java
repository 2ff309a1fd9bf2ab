/*
 * Builds the sheet's window in onCreate and then has initView find the title, list and cancel
 * views and wire them up. A pick flows from the old-style adapter's callback to the listener
 * stored by setBottomItemListener, and then the dialog closes. That field is read only at click
 * time, so the listener can be set before or after show.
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
import com.zalretro.little_elephant.adapter.BottomSheetListOldAdapter;

import java.util.List;

/**
 * Bottom-anchored single-choice list of plain strings, the twin of MyBottomSheetDialog. The item
 * equal to the current text is shown checked. Picking an item or pressing cancel dismisses it.
 */
public class MyBottomSheetOldDialog extends Dialog {
    private String title;
    private List<String> list;
    private String current;
    private BottomSheetListOldAdapter adapter;

    private TextView tvDialogBottomTitle;
    private RecyclerView rvDialogBottom;
    private TextView tvDialogBottomCanel;

    private BottomSheetListAdapter.BottomItemListener itemListener;

    /**
     * The list and current text are stored, not copied, and are read only when onCreate runs, so
     * changes made to the list before the first show still appear.
     */
    public MyBottomSheetOldDialog(Context context, String title, List<String> list, String current) {
        super(context, R.style.dialog_bottom_full);
        this.title = title;
        this.list = list;
        this.current = current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_bottom);

        Window window = this.getWindow();

        // Same window setup as MyBottomSheetDialog: anchored at the bottom, sliding, full width.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_bottom_animation);
        // Without this, the decor view's default padding would inset the full-width content from
        // the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The edited attributes take effect only once they are written back here.
        window.setAttributes(layoutParams);
        // This must come after setContentView, because initView's findViewById calls search the
        // inflated layout.
        initView();
    }

    private void initView() {
        tvDialogBottomTitle = findViewById(R.id.tv_dialog_bottom_title);
        rvDialogBottom = findViewById(R.id.rv_dialog_bottom);
        rvDialogBottom.setLayoutManager(new LinearLayoutManager(getContext()));
        tvDialogBottomCanel = findViewById(R.id.tv_dialog_bottom_canel);

        // Falls back to the same default title as MyBottomSheetDialog.
        tvDialogBottomTitle.setText(TextUtils.isEmpty(title) ? "提示" : title);

        // With a null or empty list no adapter is attached, so the list stays blank and no item
        // callback can ever fire.
        if (null != list && list.size() > 0) {
            adapter = new BottomSheetListOldAdapter(list, getContext().getApplicationContext(), current);
            rvDialogBottom.setAdapter(adapter);
            adapter.setBottomItemListener(new BottomSheetListOldAdapter.BottomItemListener() {
                @Override
                public void onClickCheck(View view, int position, boolean isCheck) {
                    // The caller reads the picked string from its own list by position.
                    if (itemListener != null) {
                        // Position indexes the list given to the constructor, and isCheck is
                        // passed on from the adapter unchanged.
                        itemListener.onClickCheck(view, position, isCheck);
                    }
                    // The dialog is dismissed even when no listener is set, and only after the
                    // listener has returned.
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
