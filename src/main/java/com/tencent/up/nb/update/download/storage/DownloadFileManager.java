/*
 * Paths are <files dir>/nb/<partition>/pkg/<name> for downloads and caches, and <files
 * dir>/nb/<partition>/use for the live package. The partition is "default" until it is set.
 */
package com.tencent.up.nb.update.download.storage;

import android.text.TextUtils;

import com.tencent.up.nb.update.download.util.GlobalUtil;

import java.io.File;

/**
 * Package files of one partition: downloads and caches under pkg/, the unpacked live package in
 * use/, outside pkg/ so the clean-up of old packages keeps it.
 */
public class DownloadFileManager {
    private static String sPatitionId = "default";

    /**
     * Null or empty ids are ignored, keeping the previous partition; every later path call uses
     * the id set here.
     */
    public static void setPatitionId(String patitionId) {
        if (!TextUtils.isEmpty(patitionId)) {
            sPatitionId = patitionId;
        }
    }

    /**
     * Needs GlobalUtil's context set first, as DownloadManager.init does.
     */
    private static String getPartitionDir() {
        return GlobalUtil.getInstance().getContext().getFilesDir() + File.separator + "nb" + File.separator + sPatitionId;
    }

    public static String getNBSavePathRootDir() {
        return getPartitionDir() + File.separator + "pkg";
    }

    public static String getNBRealUseFilesDir() {
        return getPartitionDir() + File.separator + "use";
    }

    public static String getNBCachePath(String urlMd5) {
        return getNBSavePathRootDir() + File.separator + urlMd5;
    }

    public static String getSaveFilePath(String name) {
        return getNBSavePathRootDir() + File.separator + name;
    }
}
