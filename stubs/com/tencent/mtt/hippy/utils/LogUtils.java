// Stand-in for the Hippy JS engine's log switch.
package com.tencent.mtt.hippy.utils;

public class LogUtils {
    private static boolean sDebugLog;

    public static void enableDebugLog(boolean enable) {
        sDebugLog = enable;
    }

    public static boolean isDebugLog() {
        return sDebugLog;
    }
}
