package com.tencent.grobot.common;

import android.util.Log;

public class TLog {

    public static boolean debugSwitch = true;

    public static void e(String tag, String str) {
        if (debugSwitch) {
            Log.e(tag, str);
        }
    }

    public static void d(String tag, String str) {
        if (debugSwitch) {
            Log.d(tag, str);
        }
    }
}
