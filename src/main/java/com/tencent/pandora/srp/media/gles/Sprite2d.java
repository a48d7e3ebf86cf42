/*
 * Places a Drawable2d shape on screen. The setters only store scale, center and texture. draw
 * builds the model matrix, multiplies it with the caller's projection and hands the result to a
 * Texture2dProgram with an identity texture matrix.
 */
package com.tencent.pandora.srp.media.gles;

import android.opengl.Matrix;

/**
 * A textured shape with a position (its center) and a size, in projection units.
 */
public class Sprite2d {
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final Drawable2d mDrawable;
    private final float[] mModel = new float[16];
    private final float[] mMvp = new float[16];
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mPosX;
    private float mPosY;
    private int mTextureId = -1;

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    public void setScale(float x, float y) {
        mScaleX = x;
        mScaleY = y;
    }

    public void setPosition(float x, float y) {
        mPosX = x;
        mPosY = y;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        // Translate then scale means vertices are scaled first, about the origin, and then moved.
        // For example, scale (100, 50) and position (200, 300) send vertex (0.5, 0.5) to (250,
        // 325).
        Matrix.setIdentityM(mModel, 0);
        Matrix.translateM(mModel, 0, mPosX, mPosY, 0f);
        Matrix.scaleM(mModel, 0, mScaleX, mScaleY, 1f);
        Matrix.multiplyMM(mMvp, 0, projectionMatrix, 0, mModel, 0);
        program.draw(mMvp, IDENTITY, mDrawable, mTextureId);
    }
}
