/*
 * Holds the vertex and texture coordinate buffers of a unit square, drawn as a four-vertex
 * triangle strip.
 */
package com.tencent.pandora.srp.media.gles;

import java.nio.FloatBuffer;

/**
 * A shape in 2D vertex and texture coordinates, drawn as a triangle strip.
 */
public class Drawable2d {
    public enum Prefab {
        RECTANGLE
    }

    final FloatBuffer vertexArray;
    final FloatBuffer texCoordArray;
    final int vertexCount = 4;

    public Drawable2d(Prefab shape) {
        // Unit square centered on the origin.
        vertexArray = GlUtil.createFloatBuffer(new float[] {
            -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f});
        // Bottom vertices take t = 1 and top vertices t = 0, so the texture is flipped vertically
        // relative to the vertex y axis.
        texCoordArray = GlUtil.createFloatBuffer(new float[] {
            0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
    }
}
