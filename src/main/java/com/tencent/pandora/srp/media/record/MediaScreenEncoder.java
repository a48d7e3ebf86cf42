/*
 * Encodes the screen as H.264 with surface input. prepare configures the codec, takes its input
 * surface and hands it to GetScreenData, which draws the projected display into it. So encode has
 * nothing to feed, and the end of stream is signalled on the surface. release tears the screen
 * source down before the base class stops the codec.
 */
package com.tencent.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.tencent.pandora.srp.media.info.MediaInfo;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * H.264 from the screen: GetScreenData draws the projected display into the codec's input
 * surface.
 */
public class MediaScreenEncoder extends MediaEncoder {
    private static final String TAG = "PSR MediaScreenEncoder";
    private final MediaProjection mProjection;
    private final int mWidth;
    private final int mHeight;
    private final int mDensity;
    private final int mBitRate;
    private GetScreenData mScreenData;

    public MediaScreenEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
            MediaProjection projection, int width, int height, int density, int bitRate) {
        super(muxer, listener);
        mProjection = projection;
        mWidth = width;
        mHeight = height;
        mDensity = density;
        mBitRate = bitRate;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        // The surface color format tells the codec that its input comes from createInputSurface,
        // not from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, MediaInfo.DEFAULT_FRAMERATE);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec = MediaCodec.createEncoderByType("video/avc");
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        Surface surface = mCodec.createInputSurface();
        mCodec.start();
        // A projection needs a callback before it can create a display.
        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                LogUtil.i(TAG, "projection stopped");
            }
        }, new Handler(Looper.getMainLooper()));
        mScreenData = new GetScreenData(mProjection, mWidth, mHeight, mDensity, surface, mListener);
        mScreenData.startGetDataThread();
        mScreenData.createVirtualDisplay();
    }

    /**
     * Frames arrive through the input surface, so there is no buffer to feed and the base loop
     * only drains.
     */
    @Override
    protected void encode() {
    }

    @Override
    protected void signalEndOfStream() {
        // A surface-input codec takes its end of stream this way rather than through an input
        // buffer.
        mCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        // mScreenData is null when prepare never got this far, so release still works after a
        // failed prepare.
        if (mScreenData != null) {
            mScreenData.release();
            mScreenData.shutdown();
            mScreenData = null;
        }
        super.release();
    }
}
