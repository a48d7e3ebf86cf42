/*
 * Builds one shader program for either a regular 2D texture or an external OES texture, chosen by
 * ProgramType, and caches its attribute and uniform locations. draw binds the texture to the
 * matching target and loads both matrices. It then points the two attributes at the Drawable2d's
 * coordinate buffers, draws a triangle strip and unbinds everything again. The context that built
 * the program must be current for draw and release.
 */
package com.tencent.pandora.srp.media.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture (2D or external/OES) with a model-view-projection and a texture matrix.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D,
        TEXTURE_EXT
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n";
    /**
     * The constructor fills %s with the sampler type: sampler2D or samplerExternalOES.
     */
    private static final String FRAGMENT_BODY = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\nuniform %s sTexture;\nvoid main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";

    private final int mTextureTarget;
    private int mProgram;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType type) {
        String fragment;
        if (type == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            // The extension directive must come before any other statement in the shader, so it is
            // prepended to the formatted body.
            fragment = "#extension GL_OES_EGL_image_external : require\n"
                    + String.format(FRAGMENT_BODY, "samplerExternalOES");
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            fragment = String.format(FRAGMENT_BODY, "sampler2D");
        }
        // Locations are looked up by the names the shader sources declare; renaming one in a
        // source without changing it here breaks draw.
        mProgram = GlUtil.createProgram(VERTEX_SHADER, fragment);
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    public int createTextureObject() {
        return GlUtil.createTexture(mTextureTarget);
    }

    public void draw(float[] mvpMatrix, float[] texMatrix, Drawable2d drawable, int textureId) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        FloatBuffer vertex = drawable.vertexArray;
        FloatBuffer tex = drawable.texCoordArray;
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Two floats per vertex make the stride 8 bytes; the texture coordinates use the same
        // layout.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertex);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, tex);
        // vertexCount vertices are drawn as a strip, so 4 vertices make a quad of two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.vertexCount);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // Unbinding afterwards leaves no texture or program bound for whatever draws next on this
        // context.
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = -1;
    }
}
