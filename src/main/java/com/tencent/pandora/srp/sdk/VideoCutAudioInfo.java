/*
 * Plain data for one cut job: source, destination, header, tail and audio paths, a speed, and two
 * arrays of segments, with no checks on any field.
 */
package com.tencent.pandora.srp.sdk;

public class VideoCutAudioInfo {
    public String srcVideoPath;
    public String destVideoPath;
    public String headerVideoPath;
    public String tailVideoPath;
    public String srcAudioFilePath;
    public float speed;
    public Timestamp[] timestamps;
    public Timestamp[] actualTimestamps;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }
}
