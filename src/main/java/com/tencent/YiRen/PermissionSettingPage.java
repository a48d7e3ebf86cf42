/*
 * Builds an intent for the system app-details screen, addressed by a "package:" URI with the
 * caller's own package name. It then starts that screen from the given context.
 */
package com.tencent.YiRen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's settings page, where the user can grant its permissions.
 */
public class PermissionSettingPage {
    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (newTask) {
            // Needed when context is not an activity, as with the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
