/*
 * Helpers for NB's package files: preferences, MD5 digests of strings, files and unpacked trees,
 * deletion, unzipping, copying from assets or between files, and parsing a package URL into JSON.
 * The MD5 helpers share newMD5, the chunked update loop and toHex, so each digest comes out as 32
 * lowercase hex characters. The copy helpers share the same 8 KB loop. Failures are either thrown
 * (getFileMD5, UnZipFolder, copyFile) or logged and turned into "", false or null.
 */
package com.tencent.up.nb.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.update.download.util.GlobalUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FuncUtils {
    /**
     * getSharedPreferences always opens this one file, in private mode.
     */
    private static final String PREF_NAME = "NB_PREF";
    private static final String ASSETS_PACKAGE_NAME = "nb_package.zip";

    /** A null context falls back to the download part's context, then to NBApplication's. */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            context = GlobalUtil.getInstance().getContext();
        }
        if (context == null) {
            context = NBApplication.self();
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Lowercase hex MD5 of the UTF-8 text; "" for null. */
    public static String getStringMD5(String str) {
        if (str == null) {
            return "";
        }
        MessageDigest md = newMD5();
        md.update(str.getBytes(StandardCharsets.UTF_8));
        return toHex(md.digest());
    }

    /**
     * Reads the file in 8 KB chunks, so its size doesn't bound memory; a missing file throws.
     */
    public static String getFileMD5(String path) throws IOException {
        MessageDigest md = newMD5();
        try (InputStream in = new FileInputStream(path)) {
            update(md, in);
        }
        return toHex(md.digest());
    }

    /** MD5 over the sorted relative paths and contents of every file under dir; "" if it holds none. */
    public static String getUnzipFilesMD5(String dir) {
        File root = new File(dir);
        List<String> paths = new ArrayList<>();
        listFiles(root, "", paths);
        if (paths.isEmpty()) {
            return "";
        }
        // listFiles gives no fixed order, so sorting is what makes the same tree always give the
        // same digest.
        Collections.sort(paths);
        MessageDigest md = newMD5();
        try {
            for (String p : paths) {
                // Each path is hashed before its content, so renaming or moving a file changes the
                // digest even when its bytes don't.
                md.update(p.getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(new File(root, p))) {
                    update(md, in);
                }
            }
        } catch (IOException e) {
            // One unreadable file fails the whole digest.
            TLog.e("FuncUtils", "getUnzipFilesMD5 " + e);
            return "";
        }
        return toHex(md.digest());
    }

    /**
     * Collects file paths relative to the root, joined with "/". For a/b.txt and c.txt under the
     * root it yields "a/b.txt" and "c.txt". Directories themselves are not listed.
     */
    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        // Null when dir is not a directory or can't be read, so a missing root yields no paths.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    /** Deletes the file, or the directory with all it holds. */
    public static void clearFiles(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    /**
     * Children go first because a directory is deleted only when empty; failed deletes are
     * ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Creates outDir and writes each entry at its name under it, overwriting files already there;
     * any error is thrown to the caller.
     */
    public static void UnZipFolder(String zipFile, String outDir) throws Exception {
        File out = new File(outDir);
        out.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File f = new File(out, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    // Parents are made for every file because an archive need not list its
                    // directories as entries.
                    f.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(f)) {
                        copy(zin, os);
                    }
                }
            }
        }
    }

    /** Copies assets/name to destDir/name; false on failure. */
    public static boolean copyAssetesFiles2SD(Context context, String name, String destDir) {
        try (InputStream in = context.getAssets().open(name)) {
            // destDir is created only after the asset has opened, so a missing asset leaves no new
            // directory.
            new File(destDir).mkdirs();
            try (OutputStream out = new FileOutputStream(new File(destDir, name))) {
                copy(in, out);
            }
            return true;
        } catch (Exception e) {
            TLog.e("FuncUtils", "copyAssetesFiles2SD " + e);
            return false;
        }
    }

    public static String getAssetesFileName() {
        return ASSETS_PACKAGE_NAME;
    }

    /**
     * A package URL as package info: its query parameters, "url" the whole URL, and sdkType "1"
     * unless the query gives one. Null for an empty URL or one without scheme and host.
     */
    public static JSONObject parseUrlData(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            // Input without a scheme or host, such as a bare path, is rejected here.
            if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
                return null;
            }
            JSONObject json = new JSONObject();
            for (String key : uri.getQueryParameterNames()) {
                json.put(key, uri.getQueryParameter(key));
            }
            // The whole URL is put after the query parameters, so it replaces any query parameter
            // named "url". For a query v=3&sdkType=2 the result is {v:"3", sdkType:"2", url:...};
            // without sdkType, "1" is added.
            json.put("url", url);
            if (!json.has("sdkType")) {
                json.put("sdkType", "1");
            }
            return json;
        } catch (Exception e) {
            TLog.e("FuncUtils", "parseUrlData " + e);
            return null;
        }
    }

    public static void copyFile(String src, String dst) throws IOException {
        File d = new File(dst);
        // Makes the destination's parent directories; an existing destination is overwritten.
        d.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(d)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream; the loop also stops on 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static void update(MessageDigest md, InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            md.update(buf, 0, n);
        }
    }

    private static MessageDigest newMD5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives the unsigned value, so byte -1 prints as "ff". The 16 MD5 bytes give
            // 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
