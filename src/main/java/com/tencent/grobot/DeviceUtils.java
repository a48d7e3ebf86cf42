/*
 * Static helpers that read device facts from Android's Build fields and secure settings. They also
 * keep a process-wide GUID and version name in mutable static fields that any caller can change.
 */
package com.tencent.grobot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceUtils {
    
    public static final String BuildNo = "${2003241542}";

    public static String guid = "";
    public static String verName = "3.1.0";
    
    public static void setGUID(String gid) {
        // Null or empty input is ignored, so once a GUID is set it can't be cleared through this
        // method.
        if (!TextUtils.isEmpty(gid)) {
            guid = gid;
        }
    }

    public static String getGUID() {
        return guid;
    }
    
    @SuppressLint("HardwareIds")
    public static String getUniqueId(Context mContext) {
    	String uniqueId = "";
        // Without a context the result stays an empty string rather than null.
        if (mContext != null) {
            uniqueId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return uniqueId;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String getVerName() {
        return verName;
    }
    
    public static String getVersion(){
    	// Joins verName and BuildNo with an underscore, giving "3.1.0_${2003241542}" with the
    	// current values.
    	return (verName + "_" + BuildNo);
    }
}
