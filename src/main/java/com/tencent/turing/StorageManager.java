/*
 * Files live under filesDir/turing_smi in three trees: samples/<groupId> for serialized training
 * requests, crash for crash samples named by code, stat for statistics files. Listings are sorted
 * by path for a stable order, and training sample names start with the save time, so they come
 * back oldest first. The KeyValueStore is created on first request.
 */
package com.tencent.turing;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 本地存储：训练样本(samples/场景)、闪退样本(crash)、统计文件(stat)和键值
 */
public final class StorageManager {

	private final Context context;

	private KeyValueStore keyValueStore;

	StorageManager(Context context) {
		this.context = context;
	}

	private File dir(String name) {
		File dir = new File(context.getFilesDir(), "turing_smi/" + name);
		// Creates the directory on every access, so listing or writing never meets a missing
		// parent.
		dir.mkdirs();
		return dir;
	}

	private static File[] sortedFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			// listFiles returns null when the directory can't be listed; an empty array lets
			// callers loop without checks.
			return new File[0];
		}
		// File ordering compares path names lexicographically.
		Arrays.sort(files);
		return files;
	}

	/**
	 * synchronized so concurrent first calls create a single store.
	 */
	public synchronized KeyValueStore getKeyValueStore() {
		if (keyValueStore == null) {
			keyValueStore = new KeyValueStore(context);
		}
		return keyValueStore;
	}

	/**
	 * 相对路径写到统计目录下
	 */
	public boolean writeFile(String path, byte[] data) {
		File file = new File(path);
		// Absolute paths are written exactly as given.
		if (!file.isAbsolute()) {
			file = new File(dir("stat"), path);
		}
		return TuringUtil.writeFile(file, data);
	}

	public Map<File, String> getStatisticsMap() {
		Map<File, String> map = new LinkedHashMap<File, String>();
		for (File file : sortedFiles(dir("stat"))) {
			// Unreadable files are skipped; bytes are decoded with the platform default charset.
			byte[] data = TuringUtil.readFile(file.getPath());
			if (data != null) {
				map.put(file, new String(data));
			}
		}
		return map;
	}

	/**
	 * 同一个闪退码只保存一份
	 */
	public boolean saveSample(int code, SampleData sample) {
		// A later crash with the same code overwrites the earlier file.
		return TuringUtil.writeFile(new File(dir("crash"), String.valueOf(code)), sample.toByteArray());
	}

	/**
	 * Returns up to max paths in sorted order; max of 0 or less returns an empty list.
	 */
	public List<String> getSampleKeys(int max) {
		List<String> keys = new ArrayList<String>();
		for (File file : sortedFiles(dir("crash"))) {
			if (keys.size() >= max) {
				break;
			}
			keys.add(file.getPath());
		}
		return keys;
	}

	public boolean saveTrainSample(int groupId, TuringRequest request) {
		if (request == null) {
			return false;
		}
		// The millisecond prefix keeps names in time order; the UUID separates two saves in the
		// same millisecond.
		String name = System.currentTimeMillis() + "_" + UUID.randomUUID();
		return TuringUtil.writeFile(new File(dir("samples/" + groupId), name), request.toByteArray());
	}

	public Map<TuringRequest, String> getSampleMap(int groupId) {
		Map<TuringRequest, String> map = new LinkedHashMap<TuringRequest, String>();
		for (File file : sortedFiles(dir("samples/" + groupId))) {
			byte[] data = TuringUtil.readFile(file.getPath());
			if (data == null) {
				continue;
			}
			TuringRequest request = new TuringRequest();
			try {
				// A file that fails to parse is skipped instead of failing the whole listing;
				// TuringRequest has no equals override, so each request is its own key.
				request.readFrom(new ByteInput(data));
			} catch (RuntimeException e) {
				continue;
			}
			map.put(request, file.getPath());
		}
		return map;
	}

	public void clearAllCache() {
		// Only these three trees are removed; the key-value preferences are left as they are.
		for (String name : new String[] {"samples", "crash", "stat"}) {
			deleteTree(dir(name));
		}
	}

	/**
	 * Depth-first, so children go before their parent, since File.delete fails on a non-empty
	 * directory.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
