/*
 * Saves a bitmap into the public DCIM/Camera folder and asks the media scanner to index it so it
 * appears in the gallery; returns whether compression succeeded, and false on any exception.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

    /**
     * Writes the bitmap to DCIM/Camera/fileName and hands it to the media scanner.
     */
    public static boolean saveBitmapToCamera(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File file = new File(dir, fileName);
        try {
            // If the folder cannot be created, the FileOutputStream constructor throws and the
            // catch returns false.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // 100 is the highest quality; PNG is lossless and ignores it.
            boolean isSuc = bitmap.compress(format, 100, out);
            out.close();
            if (isSuc) {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            }
            return isSuc;
        } catch (Exception e) {
            TLog.e("FileUtils", "saveBitmapToCamera " + e);
            return false;
        }
    }
}
