/*
 * Drives a scene's GL lifecycle for a subclass. onSurfaceCreated sets depth testing and face
 * culling, then calls createShaders. onSurfaceChanged sets the viewport and calls loadModels,
 * loadTextures and loadGLData in that order. onDrawFrame paces frames and calls drawObjects. The
 * renderer also holds the camera matrices that calculateMVPMatrix combines, plus small helpers for
 * textures, buffers, matrices and GL errors.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The frame cycle of a scene: a new GL context creates the shaders, a new surface size loads the
 * models and textures, and each frame draws the objects at no more than maxFPS.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer, RendererWithExposedMethods {
    protected String TAG = getClass().getSimpleName();
    protected IWallpaper mWallpaper;
    protected Resources mResources;

    protected float xOffset;
    protected float yOffset;
    protected float orientationCoeffY;
    protected boolean bDebug;
    /**
     * Frame cap: 30 gives 1000 / 30 = 33 ms between frames. It must be positive, since onDrawFrame
     * divides by it.
     */
    protected int maxFPS = 30;
    protected boolean bTilt;
    protected boolean bVignette;
    /**
     * Time, in milliseconds, at which the last drawn frame finished.
     */
    protected long lastFrameTime;
    protected long framesCount;
    /**
     * The camera's turn about the vertical axis, in degrees.
     */
    protected float angleYaw;

    /**
     * Column-major 4x4 matrices as android.opengl.Matrix uses them: model, view, projection, their
     * product, and a fixed orthographic one.
     */
    protected float[] mMMatrix = new float[16];
    protected float[] mVMatrix = new float[16];
    protected float[] mProjMatrix = new float[16];
    protected float[] mMVPMatrix = new float[16];
    protected float[] mOrthoMatrix = new float[16];

    /**
     * Set by the wallpaper engine that shows this renderer; null in the daydream.
     */
    WallpaperService.Engine engine;
    private final GLLoader glLoader;
    private boolean bPaused;

    public BaseRenderer(Context context, IWallpaper wallpaper) {
        mWallpaper = wallpaper;
        glLoader = new GLLoader(context.getAssets());
        // View, projection and ortho start as identity, so until a subclass sets the camera
        // calculateMVPMatrix yields the model matrix alone.
        Matrix.setIdentityM(mVMatrix, 0);
        Matrix.setIdentityM(mProjMatrix, 0);
        Matrix.setIdentityM(mOrthoMatrix, 0);
    }

    protected abstract void createShaders();

    protected abstract void loadModels();

    protected abstract void loadTextures();

    protected abstract void loadGLData();

    protected abstract void drawObjects();

    public abstract void freeGLResources();

    /**
     * Runs for each new GL context, and objects from an earlier context do not carry over, so
     * shaders are made again here. Culling drops back faces, the GL default.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        createShaders();
    }

    /**
     * orthoM with -1 to 1 on every axis keeps x and y and flips z. Models, textures and GL data
     * are loaded again on every size change, a rotation included.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(mOrthoMatrix, 0, -1.f, 1.f, -1.f, 1.f, -1.f, 1.f);
        loadModels();
        loadTextures();
        loadGLData();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // While paused nothing is drawn and the frame is not counted.
        if (bPaused) {
            return;
        }
        // Sleeps what is left of the interval. With maxFPS 30 and 20 ms since the last frame ended
        // it sleeps 13 ms; after 40 ms the wait is negative and the frame draws at once.
        long wait = 1000 / maxFPS - (System.currentTimeMillis() - lastFrameTime);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, then draws without the rest of
                // the wait.
                Thread.currentThread().interrupt();
            }
        }
        drawObjects();
        // Taken after drawObjects, so the interval runs from the end of one draw to the start of
        // the next, and each draw's own time adds to the frame.
        lastFrameTime = System.currentTimeMillis();
        framesCount++;
    }

    public void pause() {
        bPaused = true;
    }

    public void resume() {
        bPaused = false;
        // Restarting the clock makes the first frame after resume wait a full interval instead of
        // drawing at once.
        lastFrameTime = System.currentTimeMillis();
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setOrientationCoeffY(float orientationCoeffY) {
        this.orientationCoeffY = orientationCoeffY;
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public WallpaperService.Engine getEngine() {
        return engine;
    }

    public GLLoader getGLLoader() {
        return glLoader;
    }

    /**
     * Drops what the loaders keep between GL contexts.
     */
    public void clearCache() {
        glLoader.clearCache();
    }

    @Override
    public float[] getOrthoMatrix() {
        return mOrthoMatrix;
    }

    /**
     * After this, attribute pointers are offsets into the model's vertex buffer and glDrawElements
     * reads from its index buffer.
     */
    protected void bindBuffers(FullModel fm) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fm.getVertexBufferID());
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, fm.getIndexBufferID());
    }

    @Override
    public void setTexture2D(int unit, int textureId, int samplerUniform) {
        // Unit n selects GL_TEXTURE0 + n, and the sampler gets n, not the texture id. The uniform
        // is set on whichever program is in use.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(samplerUniform, unit);
    }

    protected void checkGlError(String op) {
        int error;
        // GL keeps error flags until they are read, so the loop drains all of them and logs one
        // line each.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    protected void rotateMatrix(float[] m, int offset, float angleDeg, float x, float y, float z) {
        Matrix.rotateM(m, offset, angleDeg, x, y, z);
    }

    protected void invertMatrix(float[] inv, int invOffset, float[] m, int mOffset) {
        Matrix.invertM(inv, invOffset, m, mOffset);
    }

    protected float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    protected void setFOV(float[] m, float fovYDeg, float aspect, float near, float far) {
        Matrix.perspectiveM(m, 0, fovYDeg, aspect, near, far);
    }

    /**
     * mMVPMatrix = projection * view * model, the model translated, then rotated about x, y and z,
     * then scaled.
     */
    public void calculateMVPMatrix(float dx, float dy, float dz,
                                   float rx, float ry, float rz,
                                   float sx, float sy, float sz) {
        // translateM, rotateM and scaleM each multiply on the right. A vertex is therefore scaled
        // first, then turned about z, y and x, then moved by (dx, dy, dz).
        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.translateM(mMMatrix, 0, dx, dy, dz);
        rotateMatrix(mMMatrix, 0, rx, 1f, 0f, 0f);
        rotateMatrix(mMMatrix, 0, ry, 0f, 1f, 0f);
        rotateMatrix(mMMatrix, 0, rz, 0f, 0f, 1f);
        Matrix.scaleM(mMMatrix, 0, sx, sy, sz);
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
    }
}
