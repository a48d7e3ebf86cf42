/*
 * Ties an EGL window surface to an Android Surface through EglCore. Frames drawn while it is
 * current are handed on by swapBuffers. setPresentationTime passes a time in nanoseconds for the
 * surface to EglCore.
 */
package com.tencent.pandora.srp.media.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL surface on a Surface, e.g. a video encoder's input.
 */
public class WindowSurface {
    private EglCore mEglCore;
    private EGLSurface mEglSurface;
    private Surface mSurface;
    private boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mEglSurface = eglCore.createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEglSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEglSurface);
    }

    public void release() {
        mEglCore.releaseSurface(mEglSurface);
        // The Surface is released only if the constructor was told to own it; the reference is
        // dropped either way.
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }
}
