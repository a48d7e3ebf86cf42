/*
 * Thin wrappers over android.util.Log at each level that pass the tag through and replace a null
 * message with the text null.
 */
package com.tencent.pandora.srp.util.log;

import android.util.Log;

public class LogUtil {
    private static String m(String msg) {
        // android.util.Log throws on a null message, so the message is swapped for text before
        // every call.
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, m(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, m(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, m(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, m(msg));
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, m(msg), t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, m(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, m(msg), t);
    }
}
