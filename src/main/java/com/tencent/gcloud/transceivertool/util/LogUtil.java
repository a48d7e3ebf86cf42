/*
 * Gates logging through one shared minimum level: d, i and e print only when that level allows
 * them, and by default only errors print.
 */
package com.tencent.gcloud.transceivertool.util;

import android.util.Log;

import java.io.File;

public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.ERROR;
    private static int level = DEFAULT_LEVEL;

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    /**
     * Restores the ERROR default rather than silencing, so e messages still print afterwards.
     */
    public static void closeAllLogMode() {
        level = DEFAULT_LEVEL;
    }

    public static boolean checkDebugLogFile(String path) {
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    public static void d(String tag, String msg) {
        // Android priorities rise from DEBUG to ERROR, so a message prints only when the stored
        // level is at or below its own.
        if (level <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, msg);
    }
}
