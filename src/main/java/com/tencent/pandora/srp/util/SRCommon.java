/*
 * Holds the game activity in a static field for code that needs a context, and runs work on the
 * main thread.
 */
package com.tencent.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SRCommon {
    private static Activity sGameActivity;

    public static void setGameActivity(Activity activity) {
        sGameActivity = activity;
    }

    /**
     * Null until setGameActivity is called; PathUtil needs it set.
     */
    public static Context getContext() {
        return sGameActivity;
    }

    public static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
