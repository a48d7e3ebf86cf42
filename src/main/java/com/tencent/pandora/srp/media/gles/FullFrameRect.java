/*
 * Pairs a Texture2dProgram with the unit-square Drawable2d and a fixed matrix, so drawFrame covers
 * the whole viewport with the given texture, transformed by the caller's texMatrix.
 */
package com.tencent.pandora.srp.media.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws a texture over the whole viewport.
 */
public class FullFrameRect {
    private final Drawable2d mRect = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
    private final float[] mMvp = new float[16];
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        // The unit square scaled to clip space [-1, 1].
        Matrix.setIdentityM(mMvp, 0);
        // Scaling by 2 moves the square's corners at plus or minus 0.5 to plus or minus 1, the
        // edges of clip space.
        Matrix.scaleM(mMvp, 0, 2f, 2f, 1f);
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(mMvp, texMatrix, mRect, textureId);
    }

    /**
     * false skips the program's own GL cleanup, for when no GL context is current; either way the
     * program is dropped, so drawFrame must not be called afterwards.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }
}
