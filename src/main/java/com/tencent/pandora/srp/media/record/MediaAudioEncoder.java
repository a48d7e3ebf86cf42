/*
 * Feeds an AAC encoder from an AudioRecorder. prepare builds the format from the recorder's rate,
 * channels, mask and bit rate, and sizes one frame of PCM. The base-class loop calls encode to
 * read and queue that frame. signalEndOfStream queues an empty end-of-stream buffer.
 */
package com.tencent.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC from the recorder's PCM. The recorder is already capturing (init()); it is stopped and
 * released when the encoder ends. Paused PCM is read and dropped.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private final AudioRecorder mRecorder;
    private byte[] mPcm;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
            AudioRecorder recorder) {
        super(muxer, listener);
        mRecorder = recorder;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",
                mRecorder.getSampleRate(), mRecorder.getChannelCount());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, mRecorder.getChannelMask());
        format.setInteger(MediaFormat.KEY_BIT_RATE, mRecorder.getBitRate());
        mCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        // Bytes in one frame: 1024 samples, 2 channels and 16 bits give 4096.
        mPcm = new byte[mRecorder.getSamplesPerFrame() * mRecorder.getChannelCount()
                * mRecorder.getBitsPerSample() / 8];
    }

    @Override
    protected void encode() {
        int size = mRecorder.read(mPcm, 0, mPcm.length);
        int offset = 0;
        // A read larger than one input buffer is split over several. If no buffer frees up within
        // TIMEOUT_US, the rest of this read is dropped. A size of 0 or less queues nothing.
        while (!mPaused && offset < size) {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer in = mCodec.getInputBuffer(index);
            in.clear();
            int n = Math.min(size - offset, in.remaining());
            in.put(mPcm, offset, n);
            // Timestamps are the wall clock in microseconds at queue time, not derived from sample
            // counts.
            mCodec.queueInputBuffer(index, 0, n, System.nanoTime() / 1000, 0);
            offset += n;
        }
    }

    @Override
    protected void signalEndOfStream() {
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        // If no input buffer is free, no end of stream is queued, and the final drain ends on its
        // empty-poll limit instead.
        if (index >= 0) {
            mCodec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    protected void release() {
        // The recorder is stopped and released before the base class stops the codec.
        mRecorder.stop();
        mRecorder.release();
        super.release();
    }
}
