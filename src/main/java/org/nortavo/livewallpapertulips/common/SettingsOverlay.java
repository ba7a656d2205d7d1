/*
 * Makes, once per GL context, the vertex and index buffers for one quad and a one-texel texture,
 * then draws that quad with a textured shader and the renderer's orthographic matrix over whatever
 * is already on screen. initialize must run in the current context before drawOverlay, because
 * drawOverlay only binds the buffer and texture names that initialize created. The renderer
 * supplies both the matrix and the texture binding through RendererWithExposedMethods.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A plain badge along the bottom of the wallpaper picker's preview, drawn in screen space over the
 * scene, that tells the settings are there.
 */
public class SettingsOverlay {
    /**
     * Position and uv, 20 bytes a vertex, in the renderer's screen space (-1..1).
     */
    private static final float[] QUAD = {
            -0.6f, -0.92f, 0f, 0f, 0f,
            0.6f, -0.92f, 0f, 1f, 0f,
            0.6f, -0.8f, 0f, 1f, 1f,
            -0.6f, -0.8f, 0f, 0f, 1f,
    };
    /**
     * Two triangles, 0-1-2 and 0-2-3, split the quad along its diagonal from corner 0 to corner 2.
     */
    private static final short[] INDICES = {0, 1, 2, 0, 2, 3};
    /**
     * One RGBA texel with 240 of 255 in each colour channel and full alpha, so the badge is a
     * single flat colour.
     */
    private static final byte[] COLOR = {(byte) 240, (byte) 240, (byte) 240, (byte) 255};

    private final RendererWithExposedMethods renderer;
    /**
     * buffers[0] holds QUAD and buffers[1] holds INDICES; drawOverlay binds them by those same
     * slots.
     */
    private final int[] buffers = new int[2];
    private final int[] texture = new int[1];

    public SettingsOverlay(RendererWithExposedMethods renderer) {
        this.renderer = renderer;
    }

    /**
     * Puts the badge's buffers and texture into the current GL context.
     */
    public void initialize() {
        GLES20.glGenBuffers(2, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // Sizes are in bytes: 20 floats times 4 give 80 for the vertices, and below, 6 shorts
        // times 2 give 12 for the indices.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, QUAD.length * 4, direct(QUAD.length * 4).asFloatBuffer().put(QUAD).position(0),
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, INDICES.length * 2, direct(INDICES.length * 2).asShortBuffer().put(INDICES).position(0),
                GLES20.GL_STATIC_DRAW);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Nearest filtering with no mipmap mode keeps this single-level texture complete, which
        // GL's default minification filter would not.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                direct(4).put(COLOR).position(0));
    }

    public void drawOverlay(DiffuseShader shader) {
        // With depth testing off, depth values left by the scene cannot hide the badge.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        shader.use();
        renderer.setTexture2D(0, texture[0], shader.getSTexture());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        // Stride 20 bytes per vertex: three position floats at offset 0, then two uv floats at
        // offset 12.
        GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, 12);
        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, renderer.getOrthoMatrix(), 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_SHORT, 0);
        // Only depth testing is switched back on; blending is still disabled when this method
        // returns.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * glBufferData and glTexImage2D read from direct buffers, and native byte order makes the
     * floats and shorts come out as the GPU expects.
     */
    private static ByteBuffer direct(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
