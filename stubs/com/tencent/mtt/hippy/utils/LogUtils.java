// Stand-in for the Hippy JS engine's log switch (the stand-in runs no JS, so it has no log to switch).
package com.tencent.mtt.hippy.utils;

public class LogUtils {
    public static void enableDebugLog(boolean enable) {
    }
}
