/*
 * Holds the global debug-log flag that TLog checks, and passes each change on to Hippy's own debug
 * logging.
 */
package com.tencent.up.nb.common;

import com.tencent.mtt.hippy.utils.LogUtils;

public class Debug
{
    private static boolean logEnable = false;

    public static void setLogEnable(boolean b)
    {
        logEnable = b;
        LogUtils.enableDebugLog(b);
    }

    public static boolean isLogEnable()
    {
        return logEnable;
    }
}
