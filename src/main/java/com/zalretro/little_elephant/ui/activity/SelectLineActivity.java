/*
 * Displays the text of BluetoothUtil.TestLine in a scrollable TextView, reading it once when the
 * activity is created.
 */
package com.zalretro.little_elephant.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.util.BluetoothUtil;

public class SelectLineActivity extends Activity {
        private TextView tv_textline;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_line);
            tv_textline = findViewById(R.id.tv_textline);
            // Lets the TextView scroll its own content when the text is longer than the view.
            tv_textline.setMovementMethod(ScrollingMovementMethod.getInstance());
            tv_textline.setText(BluetoothUtil.TestLine);
        }

}
