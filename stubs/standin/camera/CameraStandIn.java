// Stand-in for the phone's camera (a device): the picture it currently sees is the image file
// named by the system property little_elephant.camera (PNG, JPEG, ... as BitmapFactory reads
// them). No property, no file or an unreadable file means the camera sees nothing. The torch is a
// flag that tests can look at. The scanner stand-ins (com.libs.qrcodecamera,
// cn.bingoogolapple.qrcode) take their frames from here.
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class CameraStandIn {

    /** System property holding the path of the image the camera sees. */
    public static final String PROPERTY = "little_elephant.camera";

    private static volatile boolean torchOn;

    private CameraStandIn() {
    }

    /** The current frame, read afresh from the file each time; null when there is no picture. */
    public static Bitmap currentFrame() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        try {
            byte[] image = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            return null;
        }
    }

    public static void setTorch(boolean on) {
        torchOn = on;
    }

    public static boolean isTorchOn() {
        return torchOn;
    }
}
