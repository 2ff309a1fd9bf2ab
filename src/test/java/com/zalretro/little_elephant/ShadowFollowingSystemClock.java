package com.zalretro.little_elephant;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep moves the shared clock on at once, from any thread, so the app's
 * background loops (NowFragment polls every SystemClock.sleep(2000)) would spin and run the clock
 * hours ahead; every command would then time out before its answer came. Here a background
 * thread's sleep waits until the clock, moved on by the test (ShadowLooper.idleMainLooper), has
 * reached its end; on the main thread it moves the clock on, as before.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowFollowingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long until = uptimeMillis() + millis;
        while (uptimeMillis() < until) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
