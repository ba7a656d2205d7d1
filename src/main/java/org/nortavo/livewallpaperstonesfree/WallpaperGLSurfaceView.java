/*
 * Standalone OpenGL view that draws the stones scene outside the wallpaper engine;
 * WallpaperDreamService uses it as its content. The constructor builds and configures its own
 * StonesRenderer from the package preferences once. The view passes itself to the renderer as the
 * IWallpaper that reports the surface size, and forwards pause, resume and surface destruction to
 * the renderer. A fast horizontal swipe changes the speed as in the wallpaper engine.
 */
package org.nortavo.livewallpaperstonesfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.nortavo.livewallpapertulips.common.BaseWallpaper;
import org.nortavo.livewallpapertulips.common.IWallpaper;

public class WallpaperGLSurfaceView extends GLSurfaceView implements IWallpaper {

    private final StonesRenderer renderer;
    protected final SharedPreferences mPreferences;

    protected int surfaceWidth;
    protected int surfaceHeight;

    private float prevX, prevY;
    private long lastTouchTime;

    public WallpaperGLSurfaceView(final Context context) {
        super(context);
        // GLSurfaceView requires the EGL context factory and config chooser to be set before
        // setRenderer, which is why setRenderer comes last.
        setEGLContextFactory(new BaseWallpaper.ContextFactory());
        setEGLConfigChooser(new BaseWallpaper.ConfigChooser(5, 6, 5, 0, 16, 0, false));
        renderer = new StonesRenderer(context, this);

        // Options are read only here. This view registers no change listener, so edits made while
        // it exists do not reach the renderer.
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        renderer.setStonesFigure(Prefs.getStonesFigure(mPreferences));
        renderer.setFloor(Prefs.getFloor(mPreferences));

        renderer.setSwapColors(Prefs.getSwap(mPreferences));
        renderer.setStonesColorA(Prefs.getStonesColorA(mPreferences));
        renderer.setStonesColorB(Prefs.getStonesColorB(mPreferences));
        renderer.setStonesVariety(Prefs.getVariety(mPreferences));
        renderer.setDeco(Prefs.getDeco(mPreferences));
        renderer.setStonesGlossinessA(Prefs.getStonesGlossA(mPreferences));
        renderer.setStonesGlossinessB(Prefs.getStonesGlossB(mPreferences));
        renderer.setDust(Prefs.getDust(mPreferences));
        renderer.setAutoRotate(Prefs.getAutoRotate(mPreferences));
        renderer.setSpeed(Prefs.getSpeed(mPreferences));
        renderer.setRotation(Prefs.getRotate(mPreferences));
        renderer.setDrawVignette(Prefs.getVignette(mPreferences));

        setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // The renderer is paused after the base class has handled the surface teardown.
        renderer.pause();
    }

    @Override
    public void onPause() {
        renderer.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        renderer.resume();
        super.onResume();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        super.surfaceChanged(holder, format, w, h);
        // Kept for IWallpaper callers through getSurfaceWidth and getSurfaceHeight; both stay 0
        // until the first surfaceChanged.
        surfaceHeight = h;
        surfaceWidth = w;
    }

    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            prevX = event.getX();
            prevY = event.getY();
            lastTouchTime = System.currentTimeMillis();
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            float diffX = event.getX() - prevX;
            float diffY = event.getY() - prevY;
            // a quick, mostly horizontal swipe changes the speed
            if (Math.abs(diffX) > 30 && Math.abs(diffX / diffY) > 0.5)
            {
                if (System.currentTimeMillis() - lastTouchTime < 700) {
                    renderer.changeSpeed(diffX);
                }
            }
        }
        // Returning true for ACTION_DOWN keeps the view receiving the later events of the gesture,
        // including the ACTION_UP that the swipe test needs.
        return true;
    }
}
