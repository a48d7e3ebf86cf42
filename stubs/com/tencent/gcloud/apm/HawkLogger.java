// Stand-in for the APM SDK's HawkLogger: writes to the Android log.
package com.tencent.gcloud.apm;

import android.util.Log;

public final class HawkLogger {

    private static final String TAG = "HawkLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
