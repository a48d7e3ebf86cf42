/*
 * Callback for a cut-and-merge run: status codes with a speed along the way, then the segment
 * start times.
 */
package com.tencent.pandora.srp.sdk;

/**
 * Progress and results of MMCodecSdk.VideoCutMerge.
 */
public interface RecordCallback {
    void onStatus(int statusCode, int speed);

    /**
     * One array per cut entry, holding the actual start time (ms) of each of its segments.
     */
    void onVideoTime(long[][] timestamps);
}
