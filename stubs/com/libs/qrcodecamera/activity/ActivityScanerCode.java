// Stand-in for the qrcodecamera library's ActivityScanerCode (library not served): a scan screen
// started by Intent. It takes the current frame of the camera stand-in (standin.camera), decodes
// it with zxing, reports the code (or why there is none) to the listener set with
// setScanerListener, and finishes.
package com.libs.qrcodecamera.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.libs.qrcodecamera.interfaces.OnRxScanerListener;

import java.util.EnumMap;
import java.util.Map;

import standin.camera.CameraStandIn;

public class ActivityScanerCode extends Activity {

    /** The type passed to the listener: the picture came from the camera. */
    private static final String TYPE_CAMERA = "Camera";

    private static OnRxScanerListener mScanerListener;

    private boolean scanned;

    /** Receives the result of the next scan (the screen is usually started just before). */
    public static void setScanerListener(OnRxScanerListener scanerListener) {
        mScanerListener = scanerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tip = new TextView(this);
        tip.setText("Scanning...");
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(Color.BLACK);
        tip.setGravity(Gravity.CENTER);
        setContentView(tip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!scanned) {
            scanned = true;
            // After onResume, so a listener set right after startActivity is in place.
            getWindow().getDecorView().post(this::scan);
        }
    }

    private void scan() {
        if (isFinishing()) {
            return;
        }
        Bitmap frame = CameraStandIn.currentFrame();
        OnRxScanerListener listener = mScanerListener;
        if (frame == null) {
            if (listener != null) {
                listener.onFail(TYPE_CAMERA, ": no picture");
            }
        } else {
            Result result = decode(frame);
            if (listener != null) {
                if (result != null) {
                    listener.onSuccess(TYPE_CAMERA, result);
                } else {
                    listener.onFail(TYPE_CAMERA, ": no code found");
                }
            }
        }
        finish();
    }

    /** The code in the frame, or null. */
    private static Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
