/*
 * Runs a camera scanner that hands decoded text back to its caller. onCreate makes this activity
 * the ZBarView delegate and shows an optional tip from the "text" extra. onStart opens the camera
 * and starts spotting, and onStop and onDestroy release it. A successful decode vibrates, puts the
 * text into the launching intent under ZBarConstants.ZBAR_CODED_RESULT, sets RESULT_OK and
 * finishes. Button taps toggle the torch or close the screen.
 */
package cn.bingoogolapple.qrcode.zbar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalretro.little_elephant.R;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZbarCodeScanActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private static final String TAG = ZbarCodeScanActivity.class.getSimpleName();
    private ZBarView mZBarView;
    private ImageView mFlashlight;
    /**
     * Torch state is kept only here and never read back from the view, so this flag and the icon
     * must always change together.
     */
    private boolean flashlight = false;
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zbar_code_scan);

        mZBarView = findViewById(R.id.zbarview);
        mFlashlight = findViewById(R.id.top_mask);
        mZBarView.setDelegate(this);

        String text = getIntent().getStringExtra("text");
        if (!TextUtils.isEmpty(text)) {
            mZBarView.getScanBoxView().setQRCodeTipText(text);
        }

        // Limits decoding to the framed scan box instead of the whole preview.
        mZBarView.getScanBoxView().setOnlyDecodeScanBoxArea(true);
    }


    public void onClick(View v) {

    }

    /**
     * Dispatches on the tapped view's id: top_mask flips the torch, showing light_close while it
     * is lit, and top_back finishes without setting a result.
     */
    public void btnScanOnClick(View view) {
        int id = view.getId();
        if (id == R.id.top_mask) {//切换手电筒
            if (flashlight){
                flashlight = false;
                mFlashlight.setImageResource(R.mipmap.light_open);
                mZBarView.closeFlashlight();
            }else{
                flashlight = true;
                mFlashlight.setImageResource(R.mipmap.light_close);
                mZBarView.openFlashlight();
            }
        } else if (id == R.id.top_back) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mZBarView.startCamera();
        mZBarView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        // The camera is stopped before the superclass call, so the preview is released whenever
        // the screen leaves view; onStart reopens it.
        mZBarView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZBarView.onDestroy();
        super.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);
        vibrate();
        Intent intent = getIntent();
        // The extra goes onto the intent that launched this activity, and that same intent is
        // returned as the result data.
        getIntent().putExtra(ZBarConstants.ZBAR_CODED_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "扫码反馈:打开相机出错");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only redraws the scan frame on return; the request code and result are ignored.
        mZBarView.showScanRect();
    }
}
