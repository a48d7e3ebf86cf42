/*
 * Eager singleton of built-in recording defaults: every getter returns a constant, and
 * getFreeRecordMinDuration returns the caller's default unchanged.
 */
package com.tencent.pandora.srp.cache;

import android.graphics.PointF;

/**
 * The SDK's built-in defaults. A bit rate of 0 means the built-in value of MediaInfo.
 */
public class DefaultSettings {
    /**
     * Created during class initialization, so every thread gets the same instance with no locking.
     */
    private static final DefaultSettings sInstance = new DefaultSettings();

    public static DefaultSettings getInstance() {
        return sInstance;
    }

    // Videos are saved to and deleted from the gallery through MediaStore.
    public boolean getCompatQT() {
        return true;
    }

    public int getLowBitRate() {
        return 0;
    }

    public int getNormalBitRate() {
        return 0;
    }

    public int getHighBitRate() {
        return 0;
    }

    public boolean getSupportMusicInGame() {
        return true;
    }

    public int getFreeRecordMinDuration(int defMs) {
        // For example, a call with 3000 returns 3000.
        return defMs;
    }

    // Fractions of the screen width and height: the right edge, a third down.
    public PointF getDefaultManualRecorderPosition() {
        return new PointF(1f, 0.33f);
    }
}
