package com.zalretro.little_elephant.Loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalretro.little_elephant.R;

/**
 * A small centred tip: a dark rounded card with an optional loading spinner and a line of text.
 * Built through {@link Builder}. Touching outside does not close it; the back key does.
 */
public class QMUITipDialog extends Dialog {

    public QMUITipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        /**
         * Text only.
         */
        public static final int ICON_TYPE_NOTHING = 0;
        /**
         * A spinning progress indicator above the text.
         */
        public static final int ICON_TYPE_LOADING = 1;

        private Context mContext;
        private int mIconType = ICON_TYPE_NOTHING;
        private CharSequence mTipWord;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * One of the ICON_TYPE_ constants; any other value shows no icon.
         */
        public Builder setIconType(int iconType) {
            mIconType = iconType;
            return this;
        }

        /**
         * An empty tip leaves only the icon.
         */
        public Builder setTipWord(CharSequence tipWord) {
            mTipWord = tipWord;
            return this;
        }

        /**
         * Builds the dialog without showing it.
         */
        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(mContext);
            View content = LayoutInflater.from(mContext).inflate(R.layout.view_qmui_tip_dialog, null);
            ProgressBar pbLoading = content.findViewById(R.id.pb_tip_dialog_loading);
            TextView tvTipWord = content.findViewById(R.id.tv_tip_dialog_word);

            GradientDrawable card = new GradientDrawable();
            card.setColor(0xCC000000);
            card.setCornerRadius(12 * mContext.getResources().getDisplayMetrics().density);
            content.setBackground(card);

            pbLoading.setVisibility(mIconType == ICON_TYPE_LOADING ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(mTipWord)) {
                tvTipWord.setVisibility(View.GONE);
            } else {
                tvTipWord.setText(mTipWord);
            }

            dialog.setContentView(content);
            // Only the card is drawn: the window itself is transparent.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return dialog;
        }
    }
}
