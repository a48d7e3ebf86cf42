/*
 * Forwards error and debug messages to android.util.Log with no level filter.
 */
package com.tencent.grobot.common;

import android.util.Log;

public class TLog {

    public static void e(String tag, String str) {
        Log.e(tag, str);
    }

    public static void d(String tag, String str) {
        Log.d(tag, str);
    }
}
