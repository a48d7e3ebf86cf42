/*
 * Returns an absolute app storage directory path, preferring external app storage over internal,
 * and checks whether a path exists.
 */
package com.tencent.gcloud.transceivertool.util;

import android.content.Context;

import java.io.File;

public class FileUtil {
    public static String getExFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // directory keeps the result non-null.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }
}
