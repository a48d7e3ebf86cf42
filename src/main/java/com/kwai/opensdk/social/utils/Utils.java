/*
 * Helpers that read bundle values with fallbacks instead of exceptions, plus a lookup of the Kwai
 * client's support level from its manifest meta-data, used by KwaiOpenSocialAPI.
 */
package com.kwai.opensdk.social.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class Utils {

    public static int getIntExtra(Bundle extras, String key, int defaultValue) {
        // A null bundle or an exception from the read both yield defaultValue.
        int value = defaultValue;
        try {
            if (null != extras) {
                value = extras.getInt(key, defaultValue);
            }
        } catch (Exception e) {
            Log.e("KwaiOpenSdk", "getIntExtra exception:" + e.getMessage());
        }
        return value;
    }

    public static String getStringExtra(Bundle bundle, String key) {
        // Returns null for a null bundle, a missing key or an exception.
        String str = null;
        try {
            if (null != bundle) {
                str = bundle.getString(key);
            }
        } catch (Exception e) {
            Log.e("KwaiOpenSdk", "getStringExtra exception:" + e.getMessage());
        }

        return str;
    }


    public static int getKwaiAppSupportOpenSocialAPILevel(Context context) {
        int level = 0;
        try {
            String packageName = "com.smile.gifmaker";
            // A missing package throws NameNotFoundException, which is caught so the level stays
            // 0.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null) {
                // Absent meta-data or key also leaves the level at 0.
                level = bundle.getInt("openSocialSdkVersionNumber", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KwaiOpenSdk", "get kwai open social api level failed, " + e);
        }
        return level;
    }
}
