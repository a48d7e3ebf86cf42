/*
 * Buffers PCM pushed in through the static write and hands it to the encoder through read. The
 * buffer, its fill level and the fed flag are static, shared by every instance under sLock;
 * mRunning belongs to each instance. init empties the buffer and succeeds only if write has been
 * called at least once. stop wakes a waiting reader.
 */
package com.tencent.pandora.srp.media.record;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

/**
 * The game's own mix as PCM (48 kHz stereo 16 bit), pushed in by the game's sound engine
 * through write(). Without a feed there is nothing to record and init() fails.
 */
public class WwiseAudioRecorder implements AudioRecorder {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_COUNT = 2;
    private static final Object sLock = new Object();
    /**
     * One second of audio: 48000 samples × 2 channels × 2 bytes = 192000 bytes.
     */
    private static final byte[] sBuffer = new byte[SAMPLE_RATE * CHANNEL_COUNT * 2];
    private static int sSize;
    private static boolean sFed;
    private boolean mRunning;

    /** Called by the game's sound engine with each block of its output. */
    public static void write(byte[] pcm, int offset, int size) {
        synchronized (sLock) {
            sFed = true;
            // Oldest data is dropped when the reader falls behind.
            size = Math.min(size, sBuffer.length);
            // For example, with 190000 bytes held and 4000 written, keep = min(190000, 188000) =
            // 188000, so the oldest 2000 bytes go and the buffer ends full. A block larger than
            // the buffer is cut to its first 192000 bytes and replaces everything.
            int keep = Math.min(sSize, sBuffer.length - size);
            System.arraycopy(sBuffer, sSize - keep, sBuffer, 0, keep);
            System.arraycopy(pcm, offset, sBuffer, keep, size);
            sSize = keep + size;
            sLock.notifyAll();
        }
    }

    @Override
    public int getChannelCount() {
        return CHANNEL_COUNT;
    }

    @Override
    public int getChannelMask() {
        return AudioFormat.CHANNEL_IN_STEREO;
    }

    @Override
    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    @Override
    public int getBitRate() {
        return 128000;
    }

    @Override
    public int getSamplesPerFrame() {
        return 1024;
    }

    @Override
    public int getBitsPerSample() {
        return 16;
    }

    @Override
    public boolean init() {
        synchronized (sLock) {
            sSize = 0;
            // sFed is never cleared, so once audio has been fed, later takes also start.
            mRunning = sFed;
            return mRunning;
        }
    }

    @Override
    public void stop() {
        synchronized (sLock) {
            mRunning = false;
            sLock.notifyAll();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public int read(ByteBuffer buf, int nSize) {
        byte[] data = new byte[nSize];
        int n = read(data, 0, nSize);
        if (n > 0) {
            buf.put(data, 0, n);
        }
        return n;
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        synchronized (sLock) {
            // An empty buffer makes a running reader wait up to 100 ms for write. After stop it
            // returns at once, and either way 0 can come back.
            if (mRunning && sSize == 0) {
                try {
                    sLock.wait(100);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            int n = Math.min(sSize, sizeInBytes);
            System.arraycopy(sBuffer, 0, audioData, offsetInBytes, n);
            // Unread bytes shift to the front, so the buffer always starts at its oldest byte.
            System.arraycopy(sBuffer, n, sBuffer, 0, sSize - n);
            sSize -= n;
            return n;
        }
    }
}
