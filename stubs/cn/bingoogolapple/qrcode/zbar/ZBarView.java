// Stand-in for BGAQRCode's ZBarView (library not served): the QRCodeView declared in layouts,
// decoding the camera stand-in's frames with zxing (QR codes and the usual 1D/2D formats) instead
// of the native ZBar library.
package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/**
 * Converts a frame's pixels to a zxing luminance source, cropped unless the area spans the whole
 * frame, and decodes it; no code found gives null, and the reader is reset after each try.
 * Brightness averages the unsigned luminance bytes, 0 for an empty picture.
 */
public class ZBarView extends QRCodeView {

    private final MultiFormatReader reader = new MultiFormatReader();

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    @Override
    protected String processData(Bitmap picture, Rect area) {
        LuminanceSource source = luminance(picture);
        if (area != null && (area.width() != source.getWidth() || area.height() != source.getHeight())) {
            source = source.crop(area.left, area.top, area.width(), area.height());
        }
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    protected int meanLuminance(Bitmap picture) {
        byte[] matrix = luminance(picture).getMatrix();
        if (matrix.length == 0) {
            return 0;
        }
        long sum = 0;
        for (byte value : matrix) {
            sum += value & 0xFF;
        }
        return (int) (sum / matrix.length);
    }

    private static LuminanceSource luminance(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        return new RGBLuminanceSource(width, height, pixels);
    }
}
