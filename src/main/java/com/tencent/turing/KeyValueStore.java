/*
 * String settings backed by a private SharedPreferences file.
 */
package com.tencent.turing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值存储
 */
public final class KeyValueStore {

	private final SharedPreferences prefs;

	KeyValueStore(Context context) {
		prefs = context.getSharedPreferences("turing_smi_kv", Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		// Returns null for an unknown key.
		return prefs.getString(key, null);
	}

	public void putValue(String key, String value) {
		// commit writes synchronously and blocks until the value is stored, unlike apply.
		prefs.edit().putString(key, value).commit();
	}
}
