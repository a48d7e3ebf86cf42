// Stand-in for the Hippy JS engine's JS array value: a list of real values.
package com.tencent.mtt.hippy.common;

import java.util.ArrayList;

public class HippyArray {
    private final ArrayList<Object> mDatas = new ArrayList<>();

    public int size() {
        return mDatas.size();
    }

    public String getString(int index) {
        Object v = mDatas.get(index);
        return v instanceof String ? (String) v : null;
    }

    public HippyMap getMap(int index) {
        Object v = mDatas.get(index);
        return v instanceof HippyMap ? (HippyMap) v : null;
    }

    public void pushMap(HippyMap map) {
        mDatas.add(map);
    }

    public void pushObject(Object value) {
        mDatas.add(value);
    }
}
