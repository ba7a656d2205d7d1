/*
 * Sets each wallpaper engine up to render with OpenGL ES 2. The engine builds a GLSurfaceView tied
 * to its own surface holder, gives it an ES 2 context factory and a config chooser, then attaches
 * the renderer from getRenderer(). Visibility changes pause and resume that view, scroll offsets
 * go to the renderer, and onDestroy stops it. Surface sizes are kept on the service for the
 * IWallpaper getters.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A live wallpaper whose engines draw with OpenGL ES 2 through a GLSurfaceView that renders into
 * the engine's own surface.
 */
public abstract class BaseWallpaper extends WallpaperService implements IWallpaper {
    /**
     * EGL attribute key that asks for a client API version; the value 2 follows it in the context
     * attribute list.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit that limits configs to ones usable with OpenGL ES 2.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Written by any engine's onSurfaceChanged and shared by all engines of the service, so these
     * hold the size last reported.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    /**
     * Makes OpenGL ES 2 contexts.
     */
    public static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // Key, value, then EGL_NONE to end the list.
            int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks an OpenGL ES 2 config with at least the given sizes, multisampled when asked and when
     * the device has one, else the first that EGL offers.
     */
    public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private final int[] attributes;
        private final boolean multisample;

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, boolean multisample) {
            // Key and value pairs ending in EGL_NONE; the last five entries ask for one sample
            // buffer with four samples.
            attributes = new int[]{EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b,
                    EGL10.EGL_ALPHA_SIZE, a, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE};
            this.multisample = multisample;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // When multisampling is not asked for, config stays null and only the plain list is
            // tried.
            EGLConfig config = multisample ? choose(egl, display, attributes) : null;
            if (config == null) {
                // The same list, ended before the multisampling.
                int[] plain = attributes.clone();
                // The list has 19 entries, and entry 14 (length minus 5) is EGL_SAMPLE_BUFFERS, so
                // writing EGL_NONE there drops both sample settings.
                plain[plain.length - 5] = EGL10.EGL_NONE;
                config = choose(egl, display, plain);
            }
            if (config == null) {
                throw new IllegalArgumentException("No OpenGL ES 2 config matches");
            }
            return config;
        }

        /**
         * Asks EGL for a single config and takes the first it ranks; the result is null when the
         * call fails or nothing matches.
         */
        private static EGLConfig choose(EGL10 egl, EGLDisplay display, int[] attributes) {
            int[] count = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] < 1) {
                return null;
            }
            return configs[0];
        }
    }

    public abstract class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        protected final SharedPreferences mPreferences;
        protected BaseRenderer renderer;
        private EngineGLSurfaceView glSurfaceView;

        /**
         * The engine listens for preference changes from construction until onDestroy.
         */
        public WallpaperEngine(SharedPreferences preferences) {
            mPreferences = preferences;
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        protected abstract BaseRenderer getRenderer();

        /**
         * Off by default, so the chooser asks for no multisampling.
         */
        protected Boolean useAA() {
            return false;
        }

        protected abstract void openSettingsActivity();

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The swipe and the double tap need the touch events.
            setTouchEventsEnabled(true);
            glSurfaceView = new EngineGLSurfaceView(BaseWallpaper.this);
            glSurfaceView.setEGLContextFactory(new ContextFactory());
            // Asks for 16-bit 5-6-5 colour, no alpha, a 16-bit depth buffer and no stencil.
            // GLSurfaceView requires the factory and chooser to be set before setRenderer, which
            // starts its GL thread.
            glSurfaceView.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0, useAA()));
            renderer = getRenderer();
            // Once this is set, the renderer can reach this engine through getEngine().
            renderer.engine = this;
            glSurfaceView.setRenderer(renderer);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // A hidden wallpaper pauses the GLSurfaceView's rendering, and showing it again
            // resumes rendering.
            if (visible) {
                onResume();
            } else {
                onPause();
            }
        }

        public void onPause() {
            glSurfaceView.onPause();
        }

        public void onResume() {
            glSurfaceView.onResume();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Kept for getSurfaceWidth and getSurfaceHeight on the service.
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Only the horizontal offset reaches the renderer, as Android's 0 to 1 fraction across
            // the home screens.
            renderer.setXOffset(xOffset);
        }

        /**
         * Runs the event on the GL thread.
         */
        public void queueEvent(Runnable event) {
            glSurfaceView.queueEvent(event);
        }

        @Override
        public void onDestroy() {
            // Stops listening before the view is torn down, so no preference change reaches a
            // destroyed engine.
            super.onDestroy();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            glSurfaceView.onDestroy();
        }

        /**
         * Draws into the engine's surface: the surface holder's callbacks reach it from there.
         */
        private class EngineGLSurfaceView extends GLSurfaceView {
            EngineGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /**
             * Calls GLSurfaceView's detach step directly, which is where GLSurfaceView ends its GL
             * thread.
             */
            void onDestroy() {
                super.onDetachedFromWindow();
            }
        }
    }
}
