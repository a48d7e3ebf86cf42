/*
 * Builds file paths for recordings and covers under one root, and loads images from storage or
 * assets. Every path goes through dir, which needs SRCommon's activity to be set and creates the
 * folder on demand.
 */
package com.tencent.pandora.srp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;

/**
 * Files live under the app's external files dir: video/ for recordings (video/TMP/ while
 * recording, video/<name> after the move), cover/ for covers.
 */
public class PathUtil {
    private static File dir(String name) {
        Context context = SRCommon.getContext();
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files dir is used instead.
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "srp" + File.separator + name);
        dir.mkdirs();
        return dir;
    }

    public static String createVideoFilePathTmp(int type) {
        // Names are type_millis.mp4 inside video/TMP.
        return new File(dir("video" + File.separator + "TMP"),
                type + "_" + System.currentTimeMillis() + ".mp4").getPath();
    }

    public static String createVideoFilePath(int index, int type) {
        // For example, index 2 and type 3 give 3_<millis>_2.mp4 in video/.
        return new File(dir("video"),
                type + "_" + System.currentTimeMillis() + "_" + index + ".mp4").getPath();
    }

    public static String createImgPathFromVideoFile(String videoFile, int width, int height) {
        try {
            String name = new File(videoFile).getName();
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name starting with a dot whole. For example, 3_123_2.mp4 at 720x1280
            // becomes cover/3_123_2_720x1280.png.
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            return new File(dir("cover"), name + "_" + width + "x" + height + ".png").getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap getImageFromExtStorage(Context context, String path) {
        File file = new File(path);
        // A path that is not an existing file is retried relative to the external files dir; the
        // result is null if neither exists or decoding fails.
        if (!file.isFile()) {
            file = new File(context.getExternalFilesDir(null), path);
        }
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static Bitmap getImageFromAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
