/*
 * Singleton over the Android preferences file psr_cache, holding the red dot flag and the record
 * button position. Its name shadows Android's SharedPreferences, so that type is written fully
 * qualified. Each call fetches the file through SRCommon.getContext(), which must already be
 * usable.
 */
package com.tencent.pandora.srp.cache;

import android.content.Context;
import android.graphics.PointF;

import com.tencent.pandora.srp.util.SRCommon;

/**
 * Persisted UI state: the red dot and the record button position.
 */
public class SharedPreferences {
    private static final SharedPreferences sInstance = new SharedPreferences();

    public static SharedPreferences getInstance() {
        return sInstance;
    }

    private android.content.SharedPreferences prefs() {
        return SRCommon.getContext().getSharedPreferences("psr_cache", Context.MODE_PRIVATE);
    }

    public boolean isRedDotShow() {
        return prefs().getBoolean("red_dot", false);
    }

    public void setOpenRedDot(boolean show) {
        prefs().edit().putBoolean("red_dot", show).apply();
    }

    public PointF getRecordPosition() {
        android.content.SharedPreferences p = prefs();
        // Only pos_x is checked, because setRecordPosition always writes both keys together; null
        // means a position was never saved.
        return p.contains("pos_x") ? new PointF(p.getFloat("pos_x", 0), p.getFloat("pos_y", 0))
                : null;
    }

    public void setRecordPosition(float x, float y) {
        // apply writes to disk asynchronously, but the next read already sees the new values.
        prefs().edit().putFloat("pos_x", x).putFloat("pos_y", y).apply();
    }
}
