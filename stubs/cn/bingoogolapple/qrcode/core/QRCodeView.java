// Stand-in for BGAQRCode's QRCodeView (library not served): a camera preview with a scan box that
// decodes what the camera sees. The camera is the stand-in standin.camera.CameraStandIn: while the
// camera is open its current frame is shown, and while spotting each frame is decoded (every
// FRAME_INTERVAL ms) by the subclass, cropped to the scan box when only the box area is decoded.
// The first code found stops spotting and goes to Delegate.onScanQRCodeSuccess. A change between
// a dark and a lit picture goes to onCameraAmbientBrightnessChanged. Delegate calls run on the
// main thread.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import standin.camera.CameraStandIn;

public abstract class QRCodeView extends FrameLayout {

    /** Time between two frames looked at. */
    private static final long FRAME_INTERVAL = 300;
    /** Mean luminance (0..255) below which a picture is dark. */
    private static final int DARK_LUMINANCE = 60;

    public interface Delegate {

        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final ScanBoxView scanBoxView;
    private Delegate delegate;
    private boolean cameraOpen;
    private boolean spotting;
    private Boolean dark;
    private final Runnable frameTask = this::onFrame;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scanBoxView = new ScanBoxView(context);
        addView(scanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    /** Opens the camera: its picture is shown (and decoded while spotting). */
    public void startCamera() {
        if (cameraOpen) {
            return;
        }
        cameraOpen = true;
        dark = null;
        scheduleFrame(0);
    }

    /** Closes the camera; spotting and the torch stop with it. */
    public void stopCamera() {
        spotting = false;
        if (!cameraOpen) {
            return;
        }
        cameraOpen = false;
        CameraStandIn.setTorch(false);
        handler.removeCallbacks(frameTask);
        preview.setImageBitmap(null);
    }

    /** Decodes the frames until a code is found (opens the camera if needed). */
    public void startSpot() {
        spotting = true;
        startCamera();
    }

    public void startSpotAndShowRect() {
        startSpot();
        showScanRect();
    }

    public void showScanRect() {
        scanBoxView.setVisibility(VISIBLE);
    }

    /** Switches the torch on; the camera must be open. */
    public void openFlashlight() {
        if (cameraOpen) {
            CameraStandIn.setTorch(true);
        }
    }

    public void closeFlashlight() {
        if (cameraOpen) {
            CameraStandIn.setTorch(false);
        }
    }

    /** Releases the camera and forgets the delegate. */
    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /** The text of the code in the picture, or null. */
    protected abstract String processData(Bitmap picture, Rect area);

    /** Mean luminance (0..255) of the picture. */
    protected abstract int meanLuminance(Bitmap picture);

    private void scheduleFrame(long delay) {
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, delay);
    }

    private void onFrame() {
        if (!cameraOpen) {
            return;
        }
        Bitmap frame = CameraStandIn.currentFrame();
        preview.setImageBitmap(frame);
        if (frame != null) {
            boolean isDark = meanLuminance(frame) < DARK_LUMINANCE;
            if (dark == null || dark != isDark) {
                dark = isDark;
                if (delegate != null) {
                    delegate.onCameraAmbientBrightnessChanged(isDark);
                }
            }
            if (spotting && cameraOpen) {
                String result = processData(frame, scanBoxView.isOnlyDecodeScanBoxArea() ? boxInFrame(frame) : null);
                if (result != null && spotting) {
                    spotting = false;
                    if (delegate != null) {
                        delegate.onScanQRCodeSuccess(result);
                    }
                }
            }
        }
        if (cameraOpen) {
            scheduleFrame(FRAME_INTERVAL);
        }
    }

    /**
     * The scan box in frame pixels: the preview shows the frame centre-cropped to fill this view.
     * Null (the whole frame) before layout.
     */
    private Rect boxInFrame(Bitmap frame) {
        Rect box = scanBoxView.getBoxRect();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (box.isEmpty() || viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        float scale = Math.max((float) viewWidth / frame.getWidth(), (float) viewHeight / frame.getHeight());
        float dx = (viewWidth - frame.getWidth() * scale) / 2;
        float dy = (viewHeight - frame.getHeight() * scale) / 2;
        Rect area = new Rect((int) ((box.left - dx) / scale), (int) ((box.top - dy) / scale),
                (int) Math.ceil((box.right - dx) / scale), (int) Math.ceil((box.bottom - dy) / scale));
        if (!area.intersect(0, 0, frame.getWidth(), frame.getHeight())) {
            return null;
        }
        return area;
    }
}
