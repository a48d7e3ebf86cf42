/*
 * Finds the first audio track in a media file or an app asset and reads its MediaFormat and common
 * audio fields. Both loaders open a MediaExtractor and pass it to getAudioTrackFormat, which uses
 * getAudioTrackIndex and isAudioFormat to scan the tracks in order. Each loader releases the
 * extractor in a finally block and turns any caught exception into a null result. The int getters
 * return 0 for a null format.
 */
package com.tencent.pandora.srp.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.IOException;

public class MediaAudioUtils {
    /**
     * 用MediaExtractor读取音频文件的format
     */
    public static MediaFormat getAudioFormatByMediaExtractor(String filepath) {
        // Stays null for an empty path, a file the extractor cannot open, or a file with no audio
        // track.
        MediaFormat format = null;
        if (!TextUtils.isEmpty(filepath)) {
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(filepath);
                format = getAudioTrackFormat(mediaExtractor);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released in finally so the native extractor is freed even when setDataSource or
                // the track lookup throws.
                mediaExtractor.release();
            }
        }
        return format;
    }

    public static MediaFormat getAudioFormatByMediaExtractor(Context context, String assetFilePath) {
        MediaFormat format = null;
        if (context != null && !TextUtils.isEmpty(assetFilePath)) {
            AssetManager am = context.getAssets();
            AssetFileDescriptor fd = null;
            MediaExtractor mediaExtractor = null;
            try {
                // The offset and length passed on to setDataSource limit reading to this asset's
                // bytes inside the package; openFd throws for an asset stored compressed, which
                // the catch turns into a null result.
                fd = am.openFd(assetFilePath);
                mediaExtractor = new MediaExtractor();
                mediaExtractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                format = getAudioTrackFormat(mediaExtractor);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Either object may still be null when openFd or the constructor threw, hence the
                // checks.
                if (mediaExtractor != null) {
                    mediaExtractor.release();
                }
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return format;
    }

    /**
     * @return 第一个音频轨道的索引，没有音频轨道时返回-1
     */
    public static int getAudioTrackIndex(MediaExtractor mediaExtractor) throws Exception {
        if (mediaExtractor != null) {
            // Stays -1 when no track's MIME starts with "audio/"; the loop stops at the first
            // match, so audio on tracks 1 and 3 yields 1.
            int avTrackIndex = -1;
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                if (format != null && isAudioFormat(format)) {
                    avTrackIndex = i;
                    break;
                }
            }
            return avTrackIndex;
        } else {
            return -1;
        }
    }

    public static MediaFormat getAudioTrackFormat(MediaExtractor mediaExtractor) throws Exception {
        if (mediaExtractor != null) {
            int target_track = getAudioTrackIndex(mediaExtractor);
            // A negative index means no audio track, giving null rather than calling
            // getTrackFormat with -1.
            return target_track >= 0 ? mediaExtractor.getTrackFormat(target_track) : null;
        }
        return null;
    }

    /**
     * MIME types have the following form: type/subtype
     */
    public static boolean isAudioFormat(MediaFormat format) {
        String mime = getMimeTypeFor(format);
        return mime.startsWith("audio/");
    }

    public static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    public static int getAudioChannelCount(MediaFormat audioFormat) {
        // 0 stands only for a missing format; a format lacking the key still goes to getInteger.
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
    }

    public static int getAudioChannelMask(MediaFormat audioFormat) {
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK) : 0;
    }

    public static int getAudioSampleRate(MediaFormat audioFormat) {
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
    }

    public static int getAudioBitRate(MediaFormat audioFormat) {
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
    }
}
