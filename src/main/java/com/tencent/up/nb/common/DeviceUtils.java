/*
 * Static helpers that read device and system details from Android's Build and Settings. They also
 * hold a process-wide GUID and a version string in mutable static fields.
 */
package com.tencent.up.nb.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceUtils
{

    public static String guid = "";
    public static String verName = "1.0.0";


    /**
     * Empty or null input is ignored, so the previous GUID (initially empty) is kept.
     */
    public static void setGUID(String gu)
    {
        if (!TextUtils.isEmpty(gu))
        {
            guid = gu;
        }
    }

    public static String getGUID()
    {
        return guid;
    }

    public static String getUniqueId(Context context)
    {
        String androidID = "";
        // Without a context, the result is an empty string rather than the Android ID.
        if (context != null)
        {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidID;
    }


    public static String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel()
    {
        return Build.MODEL;
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static String getVersion()
    {
        return verName;
    }
}
