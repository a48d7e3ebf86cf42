/*
 * Runs MainActivity through Robolectric's create, start, resume and visible steps and fakes the
 * creation of the splash surface. It then advances the main looper two seconds and prints every
 * logged tag and message, followed by the activity's HideSplash and IsFailed results.
 */
package com.tencent.YiRen;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.TimeUnit;

/** The program's start: does Android's part of launching MainActivity, then prints what the app did. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // The device plays each clip for one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        SurfaceView splash = SplashManager.GetInstance()._surfaceView;
        // SplashManager may not have made a surface; then no callbacks run.
        if (splash != null) {
            // The display creates the splash surface.
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(splash)).getFakeSurfaceHolder();
            // Callbacks are copied to an array first, so one that adds or removes a callback
            // doesn't disturb this loop.
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
            }
        }
        // Two seconds covers the one-second clips set above, so tasks posted within that span run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("---- what the app did (log tag: message) ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        System.out.println("HideSplash=" + activity.HideSplash() + " IsFailed=" + activity.IsFailed());
    }
}
