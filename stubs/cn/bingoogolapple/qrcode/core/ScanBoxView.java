// Stand-in for BGAQRCode's ScanBoxView (library not served): the scan box drawn over the camera
// preview of a QRCodeView, with a tip text under it. When only the box area is decoded, QRCodeView
// crops each frame to getBoxRect().
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ScanBoxView extends View {

    /** Side of the square box, as a part of the view's smaller side. */
    private static final float BOX_SIZE_RATIO = 0.7f;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String qrCodeTipText = "Put the code in the box";
    private boolean onlyDecodeScanBoxArea;

    public ScanBoxView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * density);
        boxPaint.setColor(Color.WHITE);
        tipPaint.setColor(Color.WHITE);
        tipPaint.setTextSize(14 * density);
        tipPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setQRCodeTipText(String qrCodeTipText) {
        this.qrCodeTipText = qrCodeTipText;
        invalidate();
    }

    public void setOnlyDecodeScanBoxArea(boolean onlyDecodeScanBoxArea) {
        this.onlyDecodeScanBoxArea = onlyDecodeScanBoxArea;
    }

    public boolean isOnlyDecodeScanBoxArea() {
        return onlyDecodeScanBoxArea;
    }

    /** The box in this view's coordinates: a centred square; empty before layout. */
    public Rect getBoxRect() {
        int width = getWidth();
        int height = getHeight();
        int side = (int) (Math.min(width, height) * BOX_SIZE_RATIO);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect box = getBoxRect();
        if (box.isEmpty()) {
            return;
        }
        canvas.drawRect(box, boxPaint);
        if (qrCodeTipText != null) {
            canvas.drawText(qrCodeTipText, box.centerX(), box.bottom + 2 * tipPaint.getTextSize(), tipPaint);
        }
    }
}
