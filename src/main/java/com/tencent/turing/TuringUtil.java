/*
 * Static helpers for command ids, request headers, app identity and whole-file I/O. initRequest
 * fills a request's header from the context before features are added, and the file helpers turn
 * I/O errors into null or false rather than throwing.
 */
package com.tencent.turing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.GestureType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TuringUtil {

	private static final int CMD_SINGLE = 1101;

	private static final int CMD_MULTI = 1102;

	/**
	 * 回包命令号 = 请求命令号 + 10000
	 */
	private static final int SC_CMD_OFFSET = 10000;

	/**
	 * 请求命令号，没有手势类型时按单指
	 */
	public static int getCmdId(GestureType gestureType) {
		// Anything other than MULTI, null included, maps to the single command.
		return gestureType == GestureType.GESTURETYPE_MULTI ? CMD_MULTI : CMD_SINGLE;
	}

	public static int getScCmdId(GestureType gestureType) {
		// E.g. MULTI gives 1102 + 10000 = 11102.
		return getCmdId(gestureType) + SC_CMD_OFFSET;
	}

	public static void initRequest(ModuleContext moduleContext, TuringRequest request, DataUsageType usageType) {
		Context context = moduleContext.getContext();
		// usage is the enum ordinal, so reordering DataUsageType changes what is sent: TRAIN 0,
		// IDENTIFY 1, IDENTIFY_TRAIN 2.
		request.usage = usageType.ordinal();
		request.appId = getAppId(context);
		request.appVersion = getAppVersion(context);
		request.sensorMask = moduleContext.getSensorInfo().sensorMask;
	}

	public static RequestFeature getDeviceFeature() {
		RequestFeature feature = new RequestFeature();
		feature.key = "device";
		// Shape is manufacturer/model/API level.
		feature.value = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT;
		return feature;
	}

	public static String getAppId(Context context) {
		return context.getPackageName();
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			// Any failure, such as the package not being found, gives an empty string.
			return "";
		}
	}

	public static String getAppKey(Context context) {
		// E.g. package "a.b" at version "1.0" gives "a.b_1.0".
		return getAppId(context) + "_" + getAppVersion(context);
	}

	public static byte[] readFile(String path) {
		try {
			// Failures to open or to read both give null; FileNotFoundException is an IOException.
			return readAll(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		// try-with-resources also closes the stream passed in, so callers must not reuse it.
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream; the loop stops on 0 as well.
			for (int n; (n = input.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	static boolean writeFile(File file, byte[] data) {
		// Parent directories are created first; data must be non-null, as only IOException becomes
		// false.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		// false when the file is missing or is a non-empty directory.
		return file.delete();
	}
}
