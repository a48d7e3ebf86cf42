// Stand-in for the Kwai auth SDK's PackageUtil: answers whether the Kwai app is installed.
package com.kwai.auth.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtil {

    public static boolean validateApp(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.smile.gifmaker", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
