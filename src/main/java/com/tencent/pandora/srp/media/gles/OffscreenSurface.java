/*
 * Holds an off-screen EGL surface of the given size made by EglCore, so it can be made current for
 * drawing without a window and released later.
 */
package com.tencent.pandora.srp.media.gles;

import android.opengl.EGLSurface;

public class OffscreenSurface {
    private EglCore mEglCore;
    private EGLSurface mEglSurface;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        mEglCore = eglCore;
        mEglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEglSurface);
    }

    public void release() {
        mEglCore.releaseSurface(mEglSurface);
    }
}
