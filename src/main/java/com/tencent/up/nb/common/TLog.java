/*
 * Wraps Android logging and prefixes every tag with "NB_". A message is written only when the
 * debug switch is on or Debug reports that logging is enabled.
 */
package com.tencent.up.nb.common;

import android.util.Log;

public class TLog
{
    public static boolean isDebug = true;

    public static boolean debugSwitch = true;

    private static boolean serverDebug = false;

    public static void e(String tag, String str)
    {
        // debugSwitch starts true, so messages print until it is turned off. Even then,
        // Debug.setLogEnable(true) brings them back.
        if (debugSwitch || Debug.isLogEnable())
        {
            Log.e("NB_" + tag, str);
        }
    }

    public static void d(String tag, String str)
    {
        if (debugSwitch || Debug.isLogEnable())
        {
            Log.d("NB_" + tag, str);
        }
    }

    /**
     * 设置DebugSwitch
     *
     * @param debugSwitch true是开
     */
    public static void setDebugSwitch(boolean debugSwitch)
    {
        TLog.debugSwitch = debugSwitch;
    }

    public static boolean isServerDebug()
    {
        return serverDebug;
    }

    public static void setServerDebug(boolean serverDebug)
    {
        TLog.serverDebug = serverDebug;
    }
}
