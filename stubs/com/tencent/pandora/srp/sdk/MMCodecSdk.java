// Stand-in for the closed native codec library's facade: cuts with MediaExtractor/MediaMuxer.
package com.tencent.pandora.srp.sdk;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public class MMCodecSdk {
    public static final int STATUS_FAILED = -911;
    private static final MMCodecSdk sInstance = new MMCodecSdk();
    private RecordCallback mCallback;

    public static MMCodecSdk getInstance() {
        return sInstance;
    }

    // The framework codecs back this stand-in, so it is always loaded.
    public boolean isSystemLoadSuccess() {
        return true;
    }

    public int SetCallback(Class<?> cls, Object callback) {
        if (!cls.isInstance(callback)) {
            return -1;
        }
        mCallback = (RecordCallback) callback;
        return 0;
    }

    /**
     * duration (s), width, height and frame rate of the first video track; empty on failure.
     */
    public float[] GetMediaInfo(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    return new float[] {
                        f.containsKey(MediaFormat.KEY_DURATION)
                                ? f.getLong(MediaFormat.KEY_DURATION) / 1e6f : 0,
                        f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT),
                        f.containsKey(MediaFormat.KEY_FRAME_RATE)
                                ? f.getInteger(MediaFormat.KEY_FRAME_RATE) : 0};
                }
            }
        } catch (Exception e) {
            // unreadable file
        } finally {
            extractor.release();
        }
        return new float[0];
    }

    /**
     * Cuts each entry's segments out of its source into its dest file on a worker thread, without
     * re-encoding. Progress goes to onStatus as a percentage, the actual (sync sample) start times
     * to onVideoTime. Speed change, background music, header and tail clips are not supported and
     * fail with STATUS_FAILED.
     */
    public void VideoCutMerge(final VideoCutAudioInfo[] infos) {
        final RecordCallback callback = mCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long[][] starts = new long[infos.length][];
                for (int i = 0; i < infos.length; i++) {
                    VideoCutAudioInfo info = infos[i];
                    int speed = (int) info.speed;
                    try {
                        if ((info.speed != 0 && info.speed != 1) || info.srcAudioFilePath != null
                                || info.headerVideoPath != null || info.tailVideoPath != null) {
                            throw new UnsupportedOperationException("not supported");
                        }
                        starts[i] = cut(info);
                    } catch (Exception e) {
                        callback.onStatus(STATUS_FAILED, speed);
                        return;
                    }
                    callback.onStatus((i + 1) * 100 / infos.length, speed);
                }
                callback.onVideoTime(starts);
            }
        }, "MMCodecSdk-cut").start();
    }

    private long[] cut(VideoCutAudioInfo info) throws Exception {
        long[] starts = new long[info.timestamps.length];
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(info.srcVideoPath);
            muxer = new MediaMuxer(info.destVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            for (int j = 0; j < starts.length; j++) {
                Timestamp ts = info.timestamps[j];
                if (ts == null) {
                    continue;
                }
                extractor.seekTo(ts.startTime * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long first = Math.max(extractor.getSampleTime(), 0);
                long last = first;
                starts[j] = first / 1000;
                int size;
                while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                    long time = extractor.getSampleTime();
                    if (time > ts.endTime * 1000) {
                        break;
                    }
                    last = Math.max(last, time);
                    bufferInfo.set(0, size, offsetUs + Math.max(time - first, 0),
                            extractor.getSampleFlags());
                    muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer,
                            bufferInfo);
                    extractor.advance();
                }
                offsetUs += last - first + 1;
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
        return starts;
    }
}
