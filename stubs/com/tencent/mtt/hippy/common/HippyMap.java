// Stand-in for the Hippy JS engine's JS object value: a map of real values.
package com.tencent.mtt.hippy.common;

import org.json.JSONObject;

import java.util.LinkedHashMap;

public class HippyMap {
    private final LinkedHashMap<String, Object> mDatas = new LinkedHashMap<>();

    public Object get(String key) {
        return mDatas.get(key);
    }

    public boolean containsKey(String key) {
        return mDatas.containsKey(key);
    }

    public String getString(String key) {
        Object v = mDatas.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = mDatas.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = mDatas.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    public HippyArray getArray(String key) {
        Object v = mDatas.get(key);
        return v instanceof HippyArray ? (HippyArray) v : null;
    }

    public void pushString(String key, String value) {
        mDatas.put(key, value);
    }

    public void pushInt(String key, int value) {
        mDatas.put(key, value);
    }

    public void pushLong(String key, long value) {
        mDatas.put(key, value);
    }

    @Override
    public String toString() {
        return new JSONObject(mDatas).toString();
    }
}
