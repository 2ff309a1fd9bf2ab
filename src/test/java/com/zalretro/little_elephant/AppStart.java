package com.zalretro.little_elephant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.board.BoardStandIn;

/**
 * The app's start under Robolectric (its host here): launches the manifest's launcher activity
 * through the manifest's Application, lets it run for a few seconds and saves a PNG of the screen.
 * The board stand-in is switched on first (unless -Dlittle_elephant.boards=off), so the app's
 * scans find its boards.
 * Run with: mvn test -Dtest=AppStart   (the README's start command)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalretro.little_elephant");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The battery boards in range (standin.board); -Dlittle_elephant.boards=off leaves them out.
        if (!"off".equals(System.getProperty("little_elephant.boards"))) {
            BoardStandIn.switchOn();
        }
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        File png = screenshot(activity, System.getProperty("start.png", "target/start/main.png"));
        System.out.println("START SCREEN: " + png.getAbsolutePath());
    }

    static File screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
