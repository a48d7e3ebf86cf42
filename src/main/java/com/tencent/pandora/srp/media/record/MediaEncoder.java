/*
 * Runs one encoder track on its own thread. The constructor registers with the muxer, the
 * subclass's prepare creates and starts mCodec, and start launches run. run waits on mSync until
 * startRecording or stopRecording, then alternates encode with a non-blocking drain until stop is
 * asked. It then ends the stream, drains to the end, releases the codec and reports to the muxer.
 * Pausing never stops the codec: output is dropped while paused, and later timestamps are shifted
 * back by the paused time.
 */
package com.tencent.pandora.srp.media.record;

import android.media.MediaCodec;

import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a recording: its thread waits for the start, feeds the codec and drains it into
 * the muxer until stop is asked, then ends the stream and tells the muxer it is done.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "PSR MediaEncoder";
    /**
     * Poll timeout for codec buffers in microseconds, that is 10 ms.
     */
    protected static final int TIMEOUT_US = 10000;
    // An encoder may give no end of stream, so the last drain gives up after this many empty polls.
    private static final int MAX_EMPTY_DRAINS = 50;

    public interface MediaEncoderListener {
        void onStartSuccess();

        void onAudioRecordFail();

        void onStopFail(MediaEncoder encoder);

        void onCreateVirtualDisplayFail();

        void onCreateWindowSurfaceFail();

        void onOffScreenSurfaceFail();
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mCodec;
    /**
     * Set by callers and read on the encoder thread, hence volatile; subclasses also read it while
     * feeding input.
     */
    protected volatile boolean mPaused;
    private final Object mSync = new Object();
    private boolean mCapturing;
    private volatile boolean mStopRequest;
    private int mTrack = -1;
    private long mPauseStartUs;
    /**
     * Total paused time so far, subtracted from every output timestamp.
     */
    private long mPausedUs;
    private long mLastPtsUs;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        // Registration happens at construction, so every encoder must exist before any track is
        // added, or the muxer starts with too few tracks.
        muxer.addEncoder(this);
    }

    public void start(String threadName) {
        new Thread(this, threadName).start();
    }

    abstract void prepare() throws IOException;

    /** Hands the codec new input, if this encoder feeds it by buffer. */
    protected abstract void encode();

    protected abstract void signalEndOfStream();

    protected void release() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                LogUtil.w(TAG, "codec stop: " + e.getMessage());
            }
            mCodec.release();
            mCodec = null;
        }
    }

    void startRecording() {
        synchronized (mSync) {
            mCapturing = true;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            mStopRequest = true;
            mSync.notifyAll();
        }
    }

    synchronized void pauseRecording() {
        if (!mPaused) {
            mPauseStartUs = System.nanoTime() / 1000;
            mPaused = true;
        }
    }

    synchronized void resumeRecording() {
        if (mPaused) {
            // For example, pausing at 10 s and resuming at 13 s adds 3,000,000 µs.
            mPausedUs += System.nanoTime() / 1000 - mPauseStartUs;
            mPaused = false;
        }
    }

    @Override
    public void run() {
        synchronized (mSync) {
            while (!mCapturing && !mStopRequest) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        try {
            // A null codec means prepare did not run or failed. The loop is then skipped, but the
            // finally block still reports the stop, so the muxer's count stays right.
            if (mCodec != null) {
                while (!mStopRequest) {
                    encode();
                    drain(false);
                }
                signalEndOfStream();
                drain(true);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "encoder: " + e.getMessage());
            // Any failure while encoding is reported once through onStopFail; the finally block
            // still releases the codec and reports the stop.
            mListener.onStopFail(this);
        } finally {
            release();
            mMuxer.onEncoderStopped();
        }
    }

    private void drain(boolean toEnd) {
        int empty = 0;
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // A normal drain returns on the first empty poll. The final drain allows
                // MAX_EMPTY_DRAINS of them, about 0.5 s at a 10 ms timeout.
                if (!toEnd || ++empty >= MAX_EMPTY_DRAINS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The codec announces its format before its first data. Until then mTrack stays -1
                // and samples are skipped.
                mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = mCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && mBufferInfo.size > 0 && mTrack >= 0 && !mPaused) {
                    // Paused time is cut out, and times never go back.
                    long pts = Math.max(mBufferInfo.presentationTimeUs - mPausedUs, mLastPtsUs);
                    // For example, a raw time of 5,000,000 µs with 2,000,000 µs paused gives
                    // 3,000,000. If the last written time was 3,100,000, that is used instead.
                    mLastPtsUs = pts;
                    mBufferInfo.presentationTimeUs = pts;
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrack, data, mBufferInfo);
                }
                // Every output buffer goes back to the codec, written or not, or the codec runs
                // out of output buffers.
                mCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
