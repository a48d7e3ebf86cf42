/*
 * Process-wide typed store keyed by int, backed by one ConcurrentHashMap so any thread may read
 * and write. Each getter returns the caller's default when the key is absent or holds another
 * type.
 */
package com.tencent.pandora.srp.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings the game sets at run time, by key: 100001 quality, 100004 bgm mix, 100005 lock
 * position, 100008 in-game audio, 100016/100017 cover max width/height, 100018 watermark path,
 * 100019/100020 watermark x/y, 100021 orientation.
 */
public class UserSettings {
    private static final ConcurrentHashMap<Integer, Object> sValues = new ConcurrentHashMap<>();

    public static void put(int key, int value) {
        sValues.put(key, value);
    }

    public static void put(int key, boolean value) {
        sValues.put(key, value);
    }

    public static void put(int key, float value) {
        sValues.put(key, value);
    }

    public static void put(int key, String value) {
        // ConcurrentHashMap rejects null values, so a null string clears the key instead.
        if (value == null) {
            sValues.remove(key);
        } else {
            sValues.put(key, value);
        }
    }

    public static int getInt(int key, int def) {
        Object v = sValues.get(key);
        // The boxed type must match exactly: put(key, 1) stores an Integer, so getFloat(key, 0f)
        // then returns 0f.
        return v instanceof Integer ? (Integer) v : def;
    }

    public static boolean getBoolean(int key, boolean def) {
        Object v = sValues.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public static float getFloat(int key, float def) {
        Object v = sValues.get(key);
        return v instanceof Float ? (Float) v : def;
    }

    public static String getString(int key) {
        Object v = sValues.get(key);
        return v instanceof String ? (String) v : null;
    }
}
