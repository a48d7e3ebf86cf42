/*
 * Draws an image watermark over the recorded frame with OpenGL ES 2.0. The constructor loads the
 * image named in user settings, uploads it as a texture, sizes and positions a sprite in pixel
 * space, and builds an orthographic projection; draw renders it with alpha blending and release
 * frees the GL objects. The constructor, draw and release issue GL calls, so they need a current
 * GL context.
 */
package com.tencent.pandora.srp.media.record;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.media.gles.Drawable2d;
import com.tencent.pandora.srp.media.gles.GlUtil;
import com.tencent.pandora.srp.media.gles.Sprite2d;
import com.tencent.pandora.srp.media.gles.Texture2dProgram;
import com.tencent.pandora.srp.util.PathUtil;
import com.tencent.pandora.srp.util.SRCommon;
import com.tencent.pandora.srp.util.log.LogUtil;

public class WaterMarkTexture {
    private static final String TAG = "PSR WaterMarkTexture";

    private static final boolean DEBUG = false;

    private Sprite2d mSprite2d;
    private Texture2dProgram mTexture2dProgram;
    private int mTextureHandle;
    private float[] mDisplayProjectionMatrix = new float[16];


    public WaterMarkTexture(int viewWidth, int viewHeight) {
        Bitmap bmpIcon = null;
        String strResPath = UserSettings.getString(100018);
        // The two fractions give the anchor point as a share of the view's width and height;
        // values outside 0 to 1 fall back to 1, the top-right corner.
        float cusX = UserSettings.getFloat(100019, 1.0f);
        float cusY = UserSettings.getFloat(100020, 1.0f);
        if(cusX < 0 || cusX > 1) {
            cusX = 1.0f;
        }
        if(cusY < 0 || cusY > 1) {
            cusY = 1.0f;
        }

        // External storage is tried first and the app assets second.
        if (strResPath != null && !strResPath.isEmpty()) {
            bmpIcon = PathUtil.getImageFromExtStorage(SRCommon.getContext(), strResPath);
            if(bmpIcon == null)
                bmpIcon = PathUtil.getImageFromAsset(SRCommon.getContext(), strResPath);
        }

        // With no image the sprite stays null, so draw later does nothing.
        if (bmpIcon == null) {
            LogUtil.e(TAG, "getBitmapFromAsset failed.");
            return;
        }

        mTextureHandle = GlUtil.createImageTexture(bmpIcon);
        mTexture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        mSprite2d = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
        LogUtil.d(TAG, "width:" + viewWidth + ", height:" + viewHeight);
        LogUtil.d(TAG, "Bitmap Size:" + bmpIcon.getWidth() + ", " + bmpIcon.getHeight());

        // Scales the image by the view width relative to 960 px: on a 1920-px-wide view, a 100×50
        // bitmap becomes 200×100.
        final float BASE_WIDTH = 960.0f;
        float baseScale = viewWidth / BASE_WIDTH;
        float localWidth = bmpIcon.getWidth() * baseScale;
        float localHeight = bmpIcon.getHeight() * baseScale;
        mSprite2d.setScale(localWidth, localHeight);

        float halfWidth = localWidth / 2;
        float halfHeight = localHeight / 2;

        float localX = viewWidth * cusX;
        float localY = viewHeight * cusY;

        // Places the sprite's centre half a sprite inward from the anchor so it stays on screen:
        // with cusX = 1 on a 1920-px view and a sprite 200 px wide, the centre is at 1820 and the
        // right edge meets the view edge; with cusX = 0 the centre is at 100.
        mSprite2d.setPosition(localX > halfWidth ? localX - halfWidth : localX + halfWidth,
                localY > halfHeight ? localY - halfHeight : localY + halfHeight);

        mSprite2d.setTexture(mTextureHandle);
        // Maps pixel coordinates 0 to viewWidth and 0 to viewHeight onto clip space, with the
        // origin at the bottom-left.
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0, viewWidth, 0, viewHeight, -1.0f, 1.0f);

        // The bitmap is no longer needed once its pixels are in the texture.
        bmpIcon.recycle();
    }

    public void draw() {
        if(mSprite2d != null) {
            // GL_ONE for the source factor treats the texture's colours as premultiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            mSprite2d.draw(mTexture2dProgram, mDisplayProjectionMatrix);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public void release() {
        LogUtil.d(TAG, "release");
        if (mTexture2dProgram != null) {
            mTexture2dProgram.release();
        }
        mTexture2dProgram = null;
        // Deletes the texture only if a handle was created, and then marks it as -1.
        if (mTextureHandle > 0) {
            GLES20.glDeleteTextures(1, new int[] {mTextureHandle}, 0);
        }
        mTextureHandle = -1;
    }
}
