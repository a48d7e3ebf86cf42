// Stand-in for the GameSir gamepad SDK: its logger, quiet unless debug is on.
package com.xj.gamesir.sdk.bluetooth;

import android.util.Log;

public class LogUtil {
    public static boolean debug;

    public static void e(String tag, String msg) {
        if (debug) Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }

    public static void o(String msg) {
        if (debug) Log.i(GamesirUtil.LOGTAG, msg);
    }
}
