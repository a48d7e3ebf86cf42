/*
 * Mirrors the screen through a MediaProjection virtual display into a SurfaceTexture, then redraws
 * accepted frames with a watermark onto the encoder's input surface. GL and display setup and
 * teardown run on one private looper thread. Callers must call startGetDataThread first, which
 * blocks until that thread's handler exists, and then post create, release and shutdown messages
 * through it. Frames arriving within 40 ms of the last drawn one are dropped. Setup failures are
 * reported through MediaEncoderListener callbacks instead of being thrown.
 */
package com.tencent.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.tencent.pandora.srp.media.gles.EglCore;
import com.tencent.pandora.srp.media.gles.FullFrameRect;
import com.tencent.pandora.srp.media.gles.OffscreenSurface;
import com.tencent.pandora.srp.media.gles.Texture2dProgram;
import com.tencent.pandora.srp.media.gles.WindowSurface;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class GetScreenData {
    private static final String TAG = "PSR GetScreenData";
    private static final boolean DEBUG = false;
    private GetDataThread mGetDataThread;

    public GetScreenData(MediaProjection mediaProjection, int width, int  height, int density, Surface encodeSurface, MediaEncoder.MediaEncoderListener listener) {
        // The thread is only constructed here; the other methods need startGetDataThread to have
        // run first.
        mGetDataThread = new GetDataThread(mediaProjection, width, height, density, encodeSurface, listener);
    }

    public void startGetDataThread() {
        if (mGetDataThread != null) {
            mGetDataThread.start();
            // Blocks until run() has made the handler, so getHandler right after does not throw
            // "not ready".
            mGetDataThread.waitUntilReady();
        }
    }

    public void createVirtualDisplay() {
        LogUtil.d(TAG, "createVirtualDisplay");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        // Messages run in the order posted on the looper thread, so a create posted before a
        // release is handled first.
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }

    public void release() {
        LogUtil.d(TAG, "release");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    public void shutdown() {
        LogUtil.d(TAG, "shutdown");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        // Shutdown only quits the looper; GL and display objects are freed by MSG_RELEASE, which
        // is handled ahead of this only when release() was called first.
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));
        try {
            // Waits for run() to leave Looper.loop() and clear the handler.
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }

    private static class GetDataThread extends Thread {
        /**
         * Reused for every frame to hold the SurfaceTexture transform passed to drawFrame.
         */
        private final float[] mTmpMatrix = new float[16];
        private long mLastFrameTime = 0;
        private final Object mLock = new Object();
        /**
         * Set and read under mLock so the caller thread and the looper thread agree on whether
         * mHandler exists.
         */
        private volatile boolean mReady = false;
        /**
         * Microseconds, compared with nanoTime/1000: frames at 0, 30 and 45 ms draw the first,
         * drop the second (30000 < 40000) and draw the third.
         */
        private static final long TIME_RANGE = 40*1000;

        private GetDataHandler mHandler;

        private EglCore mEglCore;
        private Surface mSurface;
        private OffscreenSurface mOffscreenSurface;
        private SurfaceTexture mSurfaceTexture;
        private VirtualDisplay mDisplay;
        private WindowSurface mEncoderSurface;
        private int mTextureId;
        private FullFrameRect mFullFrameBlit;
        private WaterMarkTexture mWaterMarkTexture;

        protected final MediaEncoder.MediaEncoderListener mListener;
        MediaProjection mMediaProjection;
        int mWidth;
        int mHeight;
        int mDensity;
        Surface mInputSurface;

        public GetDataThread(MediaProjection projection, int width, int height, int density, Surface surface, MediaEncoder.MediaEncoderListener listener) {
            mListener = listener;
            mMediaProjection = projection;
            mWidth = width;
            mHeight = height;
            mDensity = density;
            mInputSurface = surface;
        }

        @Override
        public void run() {
            // Prepared before the handler is made so the handler binds to this thread's looper.
            Looper.prepare();
            mHandler = new GetDataHandler(this);

            LogUtil.d(TAG, "thread ready");
            synchronized (mLock) {
                mReady = true;
                // Wakes a caller blocked in waitUntilReady.
                mLock.notify();
            }
            Looper.loop();

            // Runs once the looper has quit; afterwards getHandler throws again.
            synchronized (mLock) {
                mReady = false;
                mHandler = null;
            }
            LogUtil.d(TAG, "looper quit");
        }

        public void waitUntilReady() {
            synchronized (mLock) {
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        public GetDataHandler getHandler() {
            synchronized (mLock) {
                if (!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            // Read after the readiness check; mHandler was assigned before mReady was set under
            // the same lock.
            return mHandler;
        }

        void shutdown() {
            LogUtil.d(TAG, "shutdown");
            // myLooper is this thread's looper only when called on it, which holds because the
            // handler calls this.
            Looper.myLooper().quit();
        }

        /**
         * Draws the newly available frame to the encoder surface,
         * dropping frames that arrive within TIME_RANGE microseconds of the last one.
         * Called on get data thread.
         */
        public void frameAvailableSoon() {
            if (mSurfaceTexture == null) {
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }
            boolean bDropFrame = false;
            // The first frame only records its time and is always drawn; after that, the time is
            // reset only by frames that are drawn.
            long currentTime = System.nanoTime() / 1000;
            if (mLastFrameTime == 0) {
                mLastFrameTime = currentTime;
            } else {
                if (currentTime - mLastFrameTime < TIME_RANGE) {
                    bDropFrame = true;
                } else {
                    mLastFrameTime = currentTime;
                }
            }

            // Called for dropped frames as well, so the queued buffer is consumed and the display
            // can deliver the next one.
            mSurfaceTexture.updateTexImage();
            if (!bDropFrame) {
                try {
                    mSurfaceTexture.getTransformMatrix(mTmpMatrix);

                    // Switches the context from the offscreen surface used during setup to the
                    // encoder's surface before drawing.
                    mEncoderSurface.makeCurrent();
                    GLES20.glViewport(0, 0, mWidth, mHeight);
                    // 1. draw image texture.
                    mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);

                    // 2. draw water mark texture.
                    mWaterMarkTexture.draw();
                    // The SurfaceTexture timestamp becomes the frame's presentation time, and
                    // swapBuffers hands the frame to the encoder surface.
                    mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                    mEncoderSurface.swapBuffers();
                } catch (Exception e) {
                    LogUtil.e(TAG, "frameAvailableSoon exception");
                }
            }
        }

        public void createVirtualDisplay() {
            int width = mWidth;
            int height = mHeight;

            try {
                // The context and a small offscreen surface are made first so a context is current
                // while the texture and program are created.
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                mOffscreenSurface = new OffscreenSurface(mEglCore, width, height);
            } catch (Exception e) {
                // Setup stops here and only the failure callback fires, not onStartSuccess.
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG,"new OffscreenSurface Exception");
                return;
            }
            mOffscreenSurface.makeCurrent();

            mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFullFrameBlit.createTextureObject();
            // The SurfaceTexture wraps the external texture and is sized to the capture size, so
            // display buffers match the blit viewport.
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setDefaultBufferSize(width, height);
            // Each new display frame triggers frameAvailableSoon.
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    frameAvailableSoon();
                }
            });
            // The virtual display renders into this surface, which feeds mSurfaceTexture.
            mSurface = new Surface(mSurfaceTexture);

            MediaProjection mediaProjection = mMediaProjection;
            VirtualDisplay display = null;

            try {
                // Only SecurityException is caught here; other exceptions from
                // createVirtualDisplay propagate.
                display = mediaProjection.createVirtualDisplay("Capturing Display",
                        mWidth, mHeight, mDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mSurface, null, null);
            } catch (SecurityException e) {
                mListener.onCreateVirtualDisplayFail();
                LogUtil.e(TAG,"createVirtualDisplay failed.");
                // Early returns leave already created objects assigned; release() null-checks each
                // one, so it can still free them.
                return;
            }

            mDisplay = display;

            try {
                mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);
                mWaterMarkTexture = new WaterMarkTexture(width, height);
            } catch (Exception e) {
                mListener.onCreateWindowSurfaceFail();
                LogUtil.e(TAG,"new WindowSurface Exception");
                return;
            }

            // Reached only when the EGL surfaces, virtual display, encoder surface and watermark
            // were all created.
            mListener.onStartSuccess();
        }

        void TestException() {
            throw new SecurityException("Invalid media projection");
        }

        /**
         * The watermark and virtual display are freed first, so the display stops rendering into
         * mSurface before the surface, SurfaceTexture and EGL core go.
         */
        public void release() {
            LogUtil.d(TAG, "release");

            if (mWaterMarkTexture != null) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
            }

            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                // Nulling this makes any later frameAvailableSoon return early.
                mSurfaceTexture = null;
            }
            // -1 marks that no texture is held.
            mTextureId = -1;

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        /**
         * Handler for GetDataThread.
         */
        private static class GetDataHandler extends Handler {
            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;

            /**
             * A weak reference so a pending handler does not keep the thread object alive.
             */
            private WeakReference<GetDataThread> mWeakThread;

            public GetDataHandler(GetDataThread thread) {
                mWeakThread = new WeakReference<GetDataThread>(thread);
            }

            @Override  // runs on get data thread
            public void handleMessage(Message msg) {
                int what = msg.what;

                GetDataThread thread = mWeakThread.get();
                if (thread == null) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY:
                        thread.createVirtualDisplay();
                        break;
                    case MSG_RELEASE:
                        thread.release();
                        break;
                    case MSG_SHUTDOWN:
                        thread.shutdown();
                        break;
                    default:
                        // An unknown code throws on the looper thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }
}
