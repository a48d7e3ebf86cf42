/*
 * Describes a PCM source. The getters give the format an encoder is configured with, and one frame
 * is samples per frame times channels times bits per sample divided by 8 bytes.
 */
package com.tencent.pandora.srp.media.record;

import java.nio.ByteBuffer;

/**
 * A PCM source for MediaAudioEncoder. init() starts the capture and tells whether it runs.
 */
public interface AudioRecorder {
    int getChannelCount();

    int getChannelMask();

    int getSampleRate();

    int getBitRate();

    int getSamplesPerFrame();

    int getBitsPerSample();

    boolean init();

    void stop();

    void release();

    int read(ByteBuffer buf, int nSize);

    int read(byte[] audioData, int offsetInBytes, int sizeInBytes);
}
