/*
 * Checks runtime permissions and reports each one through a listener, either at once when all are
 * granted or later when the activity forwards the request result.
 */
package com.tencent.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    // MainActivity forwards only this request code.
    private static final int REQUEST_CODE = 1;
    private static OnCheckPermissionListener sListener;

    public interface OnCheckPermissionListener {
        void onResult(String permission, boolean isGrant);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkSystemPermission(Activity activity, OnCheckPermissionListener listener,
            String... permissions) {
        // If every permission is already granted, the listener is called synchronously for each;
        // otherwise all of them are requested, granted ones included.
        boolean all = true;
        for (String p : permissions) {
            all &= hasPermission(activity, p);
        }
        if (all) {
            for (String p : permissions) {
                listener.onResult(p, true);
            }
            return;
        }
        // Only one listener is kept, so a second request before the first result replaces it.
        sListener = listener;
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    public static void dispatchPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) {
        OnCheckPermissionListener listener = sListener;
        if (requestCode != REQUEST_CODE || listener == null || permissions == null) {
            return;
        }
        // Cleared before the callbacks, so one result is delivered once. A permission with no
        // matching grant entry, as when empty arrays come back, is reported as denied.
        sListener = null;
        for (int i = 0; i < permissions.length; i++) {
            listener.onResult(permissions[i], grantResults != null && i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
