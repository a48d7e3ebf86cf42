/*
 * Shares one MediaMuxer among the encoders that register with it. The public prepare, start, stop,
 * pause and resume calls fan out to each encoder over a copied list. Encoder threads call
 * addTrack, writeSampleData and onEncoderStopped under this object's lock. The muxer starts when
 * the track count reaches the encoder count and is stopped and released by the last encoder to
 * stop; only a take that started reaches the listener.
 */
package com.tencent.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tracks of its encoders into one MP4. The muxer starts once every encoder has added
 * its track, and stops once every encoder has finished.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "PSR MediaMuxerWrapper";

    public interface MediaMuxerListener {
        void OnMuxFinished(MediaMuxerWrapper muxer);
    }

    private final String mOutputPath;
    private final MediaMuxer mMuxer;
    private final MediaMuxerListener mListener;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mTrackCount;
    private int mStoppedCount;
    private boolean mStarted;

    public MediaMuxerWrapper(String path, MediaMuxerListener listener) throws IOException {
        // Missing parent folders are created before MediaMuxer opens the file.
        new File(path).getParentFile().mkdirs();
        mOutputPath = path;
        mListener = listener;
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders()) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.stopRecording();
        }
    }

    public void pauseRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.pauseRecording();
        }
    }

    public void resumeRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.resumeRecording();
        }
    }

    private synchronized List<MediaEncoder> encoders() {
        // Callers iterate over a copy, so they do not hold the lock while calling into encoders.
        return new ArrayList<>(mEncoders);
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mMuxer.addTrack(format);
        // For example, with a screen and an audio encoder, the first track added does not start
        // the muxer. Its samples are dropped by writeSampleData until the second track arrives.
        if (++mTrackCount == mEncoders.size()) {
            mMuxer.start();
            mStarted = true;
        }
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mStarted) {
            mMuxer.writeSampleData(track, data, info);
        }
    }

    void onEncoderStopped() {
        synchronized (this) {
            // Only the last encoder to stop, by count, stops and releases the muxer.
            if (++mStoppedCount < mEncoders.size()) {
                return;
            }
            try {
                if (mStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "muxer stop: " + e.getMessage());
            }
            // A take that never started (its start failed) has no video to report.
            if (!mStarted) {
                return;
            }
        }
        // Called outside the lock, on the thread of the last encoder to stop.
        mListener.OnMuxFinished(this);
    }
}
