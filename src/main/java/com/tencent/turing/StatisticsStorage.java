/*
 * In-memory counters keyed by integer, paired with a random per-instance file name.
 * getStatisticsContent writes them as "key:count" entries joined by commas in ascending key order,
 * and mergeFrom parses that same format from a stored file and adds its counts to the current
 * ones, so saved files can be folded back into one instance.
 */
package com.tencent.turing;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 计数统计，内容格式 "key:count,key:count"，每个实例一个文件
 */
public final class StatisticsStorage {

	/**
	 * TreeMap keeps keys sorted, which fixes the output order.
	 */
	private final Map<Integer, String> values = new TreeMap<Integer, String>();

	private final String path = "st_" + UUID.randomUUID();

	public String getValue(int key) {
		String value = values.get(key);
		// Empty string for an unknown key, never null.
		return value == null ? "" : value;
	}

	public void setValue(int key, String value) {
		values.put(key, value);
	}

	/**
	 * 文件名，StorageManager把它放到统计目录下
	 */
	public String getStatisticsPath() {
		return path;
	}

	public String getStatisticsContent() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<Integer, String> entry : values.entrySet()) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(entry.getKey()).append(':').append(entry.getValue());
		}
		return builder.toString();
	}

	/**
	 * 把一个统计文件的计数累加进来，内容无法解析时返回false
	 */
	public boolean mergeFrom(File file, String content) {
		if (content == null || content.isEmpty()) {
			return false;
		}
		// Parsed into a temporary map first, so one bad entry anywhere leaves values untouched.
		Map<Integer, Integer> parsed = new TreeMap<Integer, Integer>();
		try {
			for (String item : content.split(",")) {
				String[] pair = item.split(":");
				if (pair.length != 2) {
					return false;
				}
				// A key repeated in one content keeps only its last count.
				parsed.put(Integer.valueOf(pair[0].trim()), Integer.valueOf(pair[1].trim()));
			}
		} catch (NumberFormatException e) {
			return false;
		}
		for (Map.Entry<Integer, Integer> entry : parsed.entrySet()) {
			String cur = values.get(entry.getKey());
			// Stored values must be numeric, since they are parsed here. E.g. key 5 at "3" merged
			// with content "5:2,7:1" gives key 5 "5" and key 7 "1".
			int sum = entry.getValue() + (cur == null ? 0 : Integer.parseInt(cur));
			values.put(entry.getKey(), String.valueOf(sum));
		}
		return true;
	}
}
