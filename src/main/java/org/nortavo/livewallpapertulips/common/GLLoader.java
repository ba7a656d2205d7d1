/*
 * Reads texture assets as bytes and uploads them as ETC1 compressed textures into the current GL
 * context. Each call makes a new texture object, sets linear filtering and repeat wrapping, then
 * walks the bytes one PKM header per level. The bytes come from read(), which serves a file from
 * the map after its first read.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.res.AssetManager;
import android.opengl.ETC1;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads ETC1 textures (.pkm files) from the assets into the current GL context. The files it has
 * read are kept between GL contexts until clearCache().
 */
public class GLLoader {
    /**
     * Bytes in a PKM header before the compressed data.
     */
    private static final int PKM_HEADER_SIZE = 16;

    private final AssetManager assets;
    /**
     * Whole file bytes by asset path. Loads of the same path share one array and only read from
     * it.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    public GLLoader(AssetManager assets) {
        this.assets = assets;
    }

    public int loadETC1Texture(String path) {
        return loadETC1TextureWithMipmaps(path, 1);
    }

    /**
     * The file holds the given number of levels, each a whole PKM file, halving in size.
     */
    public int loadETC1TextureWithMipmaps(String path, int levels) {
        ByteBuffer data = ByteBuffer.wrap(read(path)).order(ByteOrder.BIG_ENDIAN);
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // Mipmap filtering is used only when more than one level is given, because a single level
        // would leave the texture incomplete under a mipmap filter.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                levels > 1 ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Repeat wrapping lets coordinates past 1, such as those scaled by diffuseScale, tile the
        // texture.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        for (int level = 0; level < levels; level++) {
            int start = data.position();
            // Each level must start with the six characters PKM 10 and have room for a full
            // 16-byte header.
            if (data.remaining() < PKM_HEADER_SIZE
                    || !new String(data.array(), start, 6, StandardCharsets.US_ASCII).equals("PKM 10")) {
                throw new IllegalStateException(path + ": level " + level + " is not an ETC1 PKM file");
            }
            // Data size comes from the padded width and height at offsets 8 and 10, in 4x4 blocks
            // of 8 bytes each, so 256 x 256 gives 64 * 64 * 8 = 32768. The masks read the 16-bit
            // fields as unsigned.
            int size = (data.getShort(start + 8) & 0xffff) / 4 * ((data.getShort(start + 10) & 0xffff) / 4) * 8;
            if (data.remaining() < PKM_HEADER_SIZE + size) {
                throw new IllegalStateException(path + ": level " + level + " is cut short");
            }
            data.position(start + PKM_HEADER_SIZE);
            // GL takes pixel data from a direct buffer, so the level is copied out of the heap
            // array.
            ByteBuffer pixels = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            pixels.put(data.array(), data.position(), size).position(0);
            // GL gets the real width and height from offsets 12 and 14, while the size still
            // counts the padded blocks.
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, ETC1.ETC1_RGB8_OES,
                    data.getShort(start + 12) & 0xffff, data.getShort(start + 14) & 0xffff, 0, size, pixels);
            // Moves to the next level's header, right after this level's data.
            data.position(start + PKM_HEADER_SIZE + size);
        }
        return id[0];
    }

    /**
     * Drops the files kept so far, so that the next loads read the assets again.
     */
    public void clearCache() {
        files.clear();
    }

    private byte[] read(String path) {
        // A hit returns the kept bytes without opening the asset.
        byte[] file = files.get(path);
        if (file == null) {
            try (InputStream in = assets.open(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until the stream reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                file = out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read texture " + path, e);
            }
            files.put(path, file);
        }
        return file;
    }
}
