/*
 * Exercises the wallpaper engine and the daydream service through the calls the system would make:
 * visibility changes, preference edits, touch gestures, rotation-sensor events and EGL config
 * selection. Each time it checks the renderer's private fields or Robolectric's shadows for the
 * effect. Touches are replayed as down and up MotionEvents whose times differ by the gesture's
 * length, with a real sleep of the same length between them. AnsweringEGL implements EGL10 so the
 * engine's config chooser can be called directly and the attribute lists it requests can be
 * inspected.
 */
package org.nortavo.livewallpaperstonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Adds a rotation-vector sensor to Robolectric's sensor manager so SensorsHelper.start finds
     * one and registers; the returned shadow lists listeners and delivers events.
     */
    private ShadowSensorManager rotationSensor() {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        return shadow;
    }

    @Test
    public void hiddenWallpaperStopsDrawingAndSensors() throws Exception {
        ShadowSensorManager sensors = rotationSensor();
        // With the gyro option on, one sensor listener is expected once a visible frame has been
        // drawn.
        Hosts.preferences().edit().putBoolean(Prefs.OPT_GYRO, true).commit();
        Wallpaper.JellyBeanEngine engine = Hosts.engine(false);
        StonesRenderer renderer = Hosts.renderer(engine);
        Hosts.newSurface(renderer);
        renderer.onDrawFrame(null);
        assertEquals(1, sensors.getListeners().size());

        // Hiding the engine must skip drawing, so framesCount stays at 1, and must also unregister
        // the sensor listener.
        engine.onVisibilityChanged(false);
        renderer.onDrawFrame(null);
        assertEquals(1L, (long) Hosts.field(renderer, "framesCount"));
        assertTrue(sensors.getListeners().isEmpty());

        // Showing it again resumes counting and registers exactly one listener again, not a second
        // copy.
        engine.onVisibilityChanged(true);
        renderer.onDrawFrame(null);
        assertEquals(2L, (long) Hosts.field(renderer, "framesCount"));
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void changedSettingReachesTheRendererAndTheNextSurface() throws Exception {
        Wallpaper.JellyBeanEngine engine = Hosts.engine(false);
        StonesRenderer renderer = Hosts.renderer(engine);
        Hosts.newSurface(renderer);
        Hosts.preferences().edit().putString(Prefs.OPT_FLOOR, "0").commit();
        // queueEvent runs the change on the GL thread.
        long end = System.currentTimeMillis() + 5000;
        // Waits at most 5 seconds for fmGround to be cleared, which shows the queued change has
        // run; currentFloor must then be 0.
        while (Hosts.field(renderer, "fmGround") != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, (int) Hosts.field(renderer, "currentFloor"));
        // The cleared ground model is rebuilt on the next surface, now as floor 0's eight-triangle
        // model.
        Hosts.newSurface(renderer);
        assertEquals(8, ((FullModel) Hosts.field(renderer, "fmGround")).getNumTriangles());
    }

    /**
     * Replays a one-finger swipe from (100, 100) by (dx, dy); the up event's time is millis after
     * the down event, and the thread also sleeps that long, so clock-based checks see the same
     * gap.
     */
    private static void swipe(Object target, float dx, float dy, long millis) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        touch(target, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Thread.sleep(millis);
        touch(target, MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /**
     * Daydream views and the engine both take MotionEvents through onTouchEvent but share no type,
     * so the target is told apart with instanceof.
     */
    private static void touch(Object target, MotionEvent event) {
        if (target instanceof View) {
            ((View) target).onTouchEvent(event);
        } else {
            ((Wallpaper.JellyBeanEngine) target).onTouchEvent(event);
        }
    }

    @Test
    public void quickHorizontalSwipeChangesTheSpin() throws Exception {
        Hosts.preferences().edit().putString(Prefs.OPT_SPEED, "2").commit();
        Wallpaper.JellyBeanEngine engine = Hosts.engine(false);
        StonesRenderer renderer = Hosts.renderer(engine);
        // A mostly vertical swipe (dy 100 against dx 40) and a slow one (750 ms) must both leave
        // rotationImpulse at 0.
        swipe(engine, 40, 100, 0);
        swipe(engine, -200, 0, 750);
        assertEquals(0f, Hosts.field(renderer, "rotationImpulse"), 0f);
        swipe(engine, -200, 20, 0);
        // With speed 2, a quick flat swipe of -200 pixels must give an impulse of exactly -20.
        assertEquals(-20f, Hosts.field(renderer, "rotationImpulse"), 0f);
    }

    /**
     * Two taps 150 ms apart at the same point, each 50 ms long; all the timestamps are set in the
     * events, so no real waiting is needed.
     */
    private static void doubleTap(Wallpaper.JellyBeanEngine engine) {
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void doubleTapOpensTheSettingsWhenAsked() throws Exception {
        Wallpaper.JellyBeanEngine engine = Hosts.engine(false);
        // With the double-tap option at its default, the gesture starts no activity; a new engine
        // built after the option is stored must open Prefs.
        doubleTap(engine);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Hosts.preferences().edit().putBoolean(Prefs.OPT_DOUBLETAP, true).commit();
        engine = Hosts.engine(false);
        doubleTap(engine);
        assertEquals(new ComponentName(context, Prefs.class),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void gyroCameraFollowsTheRotationSensor() throws Exception {
        ShadowSensorManager sensors = rotationSensor();
        // Touch rotation and automatic rotation are switched off, so two frames without sensor
        // data must produce identical view matrices.
        Hosts.preferences().edit().putBoolean(Prefs.OPT_GYRO, true).putBoolean(Prefs.OPT_ROTATE, false)
                .putBoolean(Prefs.OPT_AUTOROTATE, false).commit();
        StonesRenderer renderer = Hosts.renderer(Hosts.engine(false));
        Hosts.newSurface(renderer);
        renderer.onDrawFrame(null);
        // Cloned so that later frames writing into the array cannot change the saved copy.
        float[] still = ((float[]) Hosts.field(renderer, "mVMatrix")).clone();
        renderer.onDrawFrame(null);
        assertTrue(Arrays.equals(still, Hosts.field(renderer, "mVMatrix")));
        // Upright and turned: a quarter turn about x, then about the vertical axis.
        float s = (float) Math.sin(Math.PI / 4);
        // The event is delivered to every listener registered for the sensor, which includes the
        // SensorsHelper started for the gyro option.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0))
                .setValues(new float[]{s * 0.9f, 0f, s * 0.43f, s}).setTimestamp(1).build());
        renderer.onDrawFrame(null);
        // After the sensor event, the view matrix must differ from the still one.
        assertFalse(Arrays.equals(still, Hosts.field(renderer, "mVMatrix")));
    }

    @Test
    public void antialiasingAsksEglForMultisampling() throws Exception {
        // Each pass stores the option, builds a new engine and calls its GLSurfaceView's config
        // chooser directly with AnsweringEGL and a null display.
        for (boolean aa : new boolean[]{true, false}) {
            Hosts.preferences().edit().putBoolean(Prefs.OPT_ANTIALIASING, aa).commit();
            GLSurfaceView view = Hosts.field(Hosts.engine(false), "glSurfaceView");
            GLSurfaceView.EGLConfigChooser chooser = Hosts.field(view, "mEGLConfigChooser");
            AnsweringEGL egl = new AnsweringEGL();
            assertSame(egl.config, chooser.chooseConfig(egl, null));
            // The first attribute list tried must ask for sample buffers exactly when antialiasing
            // is on.
            assertEquals(aa, multisampled(egl.asked.get(0)));
            if (aa) {
                // When no multisampled config exists, the chooser must still return a config, and
                // its last request must no longer ask for multisampling.
                egl.hasMultisampling = false;
                assertSame(egl.config, chooser.chooseConfig(egl, null));
                assertFalse(multisampled(egl.asked.get(egl.asked.size() - 1)));
            }
        }
    }

    /**
     * Answers for EGL, which Robolectric lacks: a config for every request but multisampled ones
     * when there is none. EGL10's own constants can't load here, so it is implemented, not proxied.
     */
    private static class AnsweringEGL implements EGL10 {
        /**
         * An empty EGLConfig returned for every accepted request, so the test can compare the
         * result by identity.
         */
        final EGLConfig config = new EGLConfig() {
        };
        final List<int[]> asked = new ArrayList<>();
        boolean hasMultisampling = true;

        @Override
        public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            asked.add(attributes);
            // Accepts every request unless it asks for multisampling while hasMultisampling is
            // false; a refusal reports zero configs and returns false.
            boolean found = hasMultisampling || !multisampled(attributes);
            configs[0] = found ? config : null;
            count[0] = found ? 1 : 0;
            return found;
        }

        /**
         * The remaining EGL10 methods return false, null or 0; only eglChooseConfig records
         * anything.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    /**
     * Reads key-value pairs until EGL_NONE or the end of the array, and is true only when
     * EGL_SAMPLE_BUFFERS comes with a value above 0. Example: {EGL_SAMPLE_BUFFERS, 1, EGL_NONE}
     * gives true, {EGL_SAMPLE_BUFFERS, 0, EGL_NONE} gives false.
     */
    private static boolean multisampled(int[] attributes) {
        for (int i = 0; i < attributes.length && attributes[i] != EGL10.EGL_NONE; i += 2) {
            if (attributes[i] == EGL10.EGL_SAMPLE_BUFFERS && attributes[i + 1] > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void daydreamShowsTheSceneFullScreen() throws Exception {
        // For both interactive settings, the dream must be fullscreen, report the stored
        // interactivity, hold a WallpaperGLSurfaceView as its content and respond to a swipe on
        // that view.
        for (boolean interactive : new boolean[]{false, true}) {
            Hosts.preferences().edit().putBoolean(Prefs.OPT_INTERACTIVE, interactive).commit();
            WallpaperDreamService dream = Robolectric.setupService(WallpaperDreamService.class);
            // The test supplies the dream's window itself: it builds a PhoneWindow, adds its decor
            // view to the window manager and puts the window into the private mWindow field before
            // onAttachedToWindow runs.
            PhoneWindow window = new PhoneWindow(dream);
            WindowManager windowManager = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
            window.setWindowManager(windowManager, null, "dream");
            ReflectionHelpers.setField(dream, "mWindow", window);
            windowManager.addView(window.getDecorView(), window.getAttributes());
            dream.onAttachedToWindow();

            assertEquals(interactive, dream.isInteractive());
            assertTrue(dream.isFullscreen());
            // The dream's view is the first child of the window's content frame.
            View view = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(view instanceof WallpaperGLSurfaceView);
            StonesRenderer renderer = Hosts.field(view, "renderer");
            // A quick 200 pixel horizontal swipe on the view must leave a nonzero rotationImpulse
            // in that view's renderer.
            swipe(view, 200, 0, 0);
            assertNotEquals(0f, Hosts.field(renderer, "rotationImpulse"), 0f);
        }
    }
}
