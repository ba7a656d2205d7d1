package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A model from the assets in GL buffers, with its textures. The file is little-endian: the number
 * of vertex floats, the number of triangles, the interleaved vertex floats, then three 16-bit
 * indices a triangle.
 */
public class FullModel {
    private final FloatBuffer vertices;
    private final ShortBuffer indices;
    private final int numTriangles;
    private final int[] buffers = new int[2];
    private int diffuseID;
    private int lightMapID;

    public FullModel(Context context, String path) {
        try (DataInputStream in = new DataInputStream(context.getAssets().open(path))) {
            byte[] header = new byte[8];
            in.readFully(header);
            ByteBuffer counts = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int numFloats = counts.getInt();
            numTriangles = counts.getInt();
            byte[] body = new byte[numFloats * 4 + numTriangles * 6];
            in.readFully(body);
            ByteBuffer data = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            vertices = ByteBuffer.allocateDirect(numFloats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            data.limit(numFloats * 4);
            vertices.put(data.asFloatBuffer()).position(0);
            indices = ByteBuffer.allocateDirect(numTriangles * 6).order(ByteOrder.nativeOrder()).asShortBuffer();
            data.limit(body.length).position(numFloats * 4);
            indices.put(data.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()).position(0);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read model " + path, e);
        }
        upload();
    }

    /**
     * Loads the model when fm is null; else hands fm back with its buffers in the current GL
     * context.
     */
    public static FullModel loadModel(FullModel fm, Context context, String path) {
        if (fm == null) {
            return new FullModel(context, path);
        }
        fm.upload();
        return fm;
    }

    private void upload() {
        GLES20.glGenBuffers(2, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices, GLES20.GL_STATIC_DRAW);
    }

    int getVertexBufferID() {
        return buffers[0];
    }

    int getIndexBufferID() {
        return buffers[1];
    }

    /**
     * The number of triangles: a draw takes three times as many indices.
     */
    public int getNumTriangles() {
        return numTriangles;
    }

    public int getDiffuseID() {
        return diffuseID;
    }

    public void setDiffuseID(int diffuseID) {
        this.diffuseID = diffuseID;
    }

    public int getLightMapID() {
        return lightMapID;
    }

    public void setLightMapID(int lightMapID) {
        this.lightMapID = lightMapID;
    }
}
