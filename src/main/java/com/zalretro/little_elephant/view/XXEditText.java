package com.zalretro.little_elephant.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalretro.little_elephant.R;

/**
 * An input box with a clear button that shows while the box has focus and holds text. In a
 * layout it takes the framework attributes android:hint and android:inputType for the inner
 * input; everything else is set from code.
 */
public class XXEditText extends LinearLayout {

    /**
     * Framework attributes read from the layout, in ascending attribute id order as
     * obtainStyledAttributes requires.
     */
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};
    private static final String KEY_SUPER_STATE = "super_state";
    private static final String KEY_TEXT = "text";

    private EditText mEditText;
    private ImageView mIvClear;

    public XXEditText(Context context) {
        this(context, null);
    }

    public XXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_xx_edit_text, this);
        mEditText = findViewById(R.id.edt_xx_edit_text);
        mIvClear = findViewById(R.id.iv_xx_edit_text_clear);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence hint = typedArray.getText(0);
            int inputType = typedArray.getInt(1, InputType.TYPE_NULL);
            typedArray.recycle();
            if (hint != null) {
                mEditText.setHint(hint);
            }
            if (inputType != InputType.TYPE_NULL) {
                mEditText.setInputType(inputType);
            }
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearButton();
            }
        });
        mIvClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });
    }

    private void updateClearButton() {
        boolean show = mEditText.hasFocus() && mEditText.getText().length() > 0;
        mIvClear.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Replaces the text and puts the cursor after it. A null text empties the box.
     */
    public void setEditTextInput(String text) {
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
    }

    public void setEditTextHint(String hint) {
        mEditText.setHint(hint);
    }

    /**
     * The typed text without leading or trailing whitespace, never null.
     */
    public String getEditTextText() {
        return mEditText.getText().toString().trim();
    }

    /**
     * Passed to the inner input as it is (an InputType class and variation, e.g.
     * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD).
     */
    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    /**
     * Every XXEditText holds an input with the same id, so the inner views do not save their own
     * state (one screen's boxes would restore each other's text); the text is kept here, under
     * this view's id, instead.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        state.putString(KEY_TEXT, mEditText.getText().toString());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
            mEditText.setText(bundle.getString(KEY_TEXT));
            return;
        }
        super.onRestoreInstanceState(state);
    }
}
