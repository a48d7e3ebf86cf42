/*
 * Moves recordings between app storage and the shared gallery, and gives other code access to
 * them. Saving copies the file in and reports the outcome through the scan listener. Deletion
 * accepts either a content uri or a plain path, and opening a uri yields a raw file descriptor.
 * Errors are logged through LogUtil and become null or -1 results instead of exceptions.
 */
package com.tencent.pandora.srp.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryUtils {
    private static final String TAG = "PSR GalleryUtils";

    /**
     * Copies the video into the gallery under the album: through MediaStore on Q and later,
     * else as a file in Movies/album followed by a media scan. The listener gets the new uri, or
     * null on failure.
     */
    public static void saveVideo2Gallery(Activity activity, String path, String album,
            MediaScannerConnection.OnScanCompletedListener listener) {
        File src = new File(path);
        Uri uri = null;
        try {
            if (!src.isFile()) {
                throw new IllegalArgumentException("no file " + path);
            }
            // On Q and later, the video goes into a MediaStore entry whose relative path places it
            // in Movies/album. Control then falls through to the listener call below with the
            // source path and the new uri, which is null if the insert failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, src.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + File.separator + album);
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(src, out);
                    }
                }
            } else {
                // Before Q, the file is written directly into the public Movies/album folder and a
                // scan is requested. The scanner calls the listener with the copied file's path,
                // so the early return keeps it from being called twice.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES), album);
                dir.mkdirs();
                File dest = new File(dir, src.getName());
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(src, out);
                }
                MediaScannerConnection.scanFile(activity, new String[] {dest.getPath()},
                        new String[] {"video/mp4"}, listener);
                return;
            }
        } catch (Exception e) {
            // Any failure, including a missing source file, reports the original path with a null
            // uri.
            LogUtil.e(TAG, "saveVideo2Gallery: " + e.getMessage());
            uri = null;
        }
        listener.onScanCompleted(path, uri);
    }

    private static void copy(File src, OutputStream out) throws Exception {
        try (InputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop; fixed 8 KB chunks keep memory
            // flat for large videos.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void deleteVideoWithUri(Activity activity, String videoPath) {
        try {
            Uri uri = Uri.parse(videoPath);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                activity.getContentResolver().delete(uri, null, null);
            } else {
                new File(videoPath).delete();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteVideoWithUri: " + e.getMessage());
        }
    }

    public static int accessVideoFromUri(Activity activity, String uri) {
        try {
            // detachFd hands the descriptor to the caller, who then owns it and must close it; -1
            // means the uri could not be opened.
            return activity.getContentResolver().openFileDescriptor(Uri.parse(uri), "r").detachFd();
        } catch (Exception e) {
            LogUtil.e(TAG, "accessVideoFromUri: " + e.getMessage());
            return -1;
        }
    }
}
