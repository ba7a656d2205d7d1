/*
 * Live wallpaper service whose engine draws the stones scene with a StonesRenderer configured from
 * the package's shared preferences. getRenderer reads every option once when the renderer is
 * built. After that, onSharedPreferenceChanged pushes single changes to the renderer through
 * queueEvent. Every touch feeds a GestureDetector, whose double tap opens the settings screen when
 * that option is on. A fast horizontal swipe, measured between press and release, changes the
 * animation speed. Pause and resume reach the renderer before the base engine handles them.
 */
package org.nortavo.livewallpaperstonesfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;

public class Wallpaper extends BaseWallpaper {

    @Override
    public Engine onCreateEngine() {
        // Each engine gets the shared-preferences file named after the package, which is the same
        // file Prefs writes to.
        return new JellyBeanEngine(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE));
    }

    public class JellyBeanEngine extends WallpaperEngine {

        private float prevX, prevY;
        private long lastTouchTime;

        /**
         * Java runs field initializers after super(preferences) returns, so this reads
         * mPreferences as the base constructor left it. Later changes are copied in by
         * onSharedPreferenceChanged.
         */
        private Boolean bDoubleTap = Prefs.getDoubleTap(mPreferences);

        /**
         * Each engine owns its detector. onTouchEvent feeds it every touch, and its listener
         * decides whether a double tap opens the settings.
         */
        private final GestureDetector mGesDetect
                = new GestureDetector(Wallpaper.this.getContext(),
                new DoubleTapGestureDetector());

        public JellyBeanEngine(final SharedPreferences preferences) {
            super(preferences);
        }

        @Override
        protected BaseRenderer getRenderer() {
            // The renderer is fully configured from the current preferences before it is returned,
            // so its first frame already uses the saved options.
            StonesRenderer renderer = new StonesRenderer(getApplicationContext(), Wallpaper.this);
            renderer.setResources(getResources());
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
            renderer.setGyro(Prefs.getGyro(mPreferences));

            return renderer;
        }

        @Override
        protected Boolean useAA() {
            // Re-opens the package preferences and reads the antialiasing flag on every call, so
            // the base class gets the value stored at that moment.
            return Prefs.getAntialiasing(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE));
        }

        @Override
        public void onPause() {
            // The renderer is paused before the base engine pauses, and in onResume it is resumed
            // before the base engine resumes.
            renderer.pause();
            super.onPause();
        }

        @Override
        public void onResume() {
            renderer.resume();
            super.onResume();
        }

        @Override
        public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset,
                                     final int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Outside preview, a yOffset of exactly 0.0 is replaced by 0.5 and any other value is
            // passed through; for example, 0.0 becomes 0.5 while 0.25 stays 0.25. The x offset is
            // not set on this path.
            if (!isPreview()) {
                if (yOffset == 0.0f) {
                    renderer.setYOffset(0.5f);
                } else {
                    renderer.setYOffset(yOffset);
                }
            } else {
                // In preview both offsets are fixed at 0.5, whatever offsets were reported.
                renderer.setYOffset(0.5f);
                renderer.setXOffset(0.5f);
            }
        }

        @Override
        public void onTouchEvent(final MotionEvent event) {
            super.onTouchEvent(event);
            // Every event reaches the gesture detector before the swipe checks, so double taps are
            // seen even when no swipe is found.
            mGesDetect.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                prevX = event.getX();
                prevY = event.getY();
                lastTouchTime = System.currentTimeMillis();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: a press at (100, 200) and a release at (160, 220) 300 ms later give
                // diffX 60 and a ratio of 3, so changeSpeed(60) runs; a leftward swipe gives a
                // negative diffX. With diffY 0 the ratio is infinite, so a purely horizontal swipe
                // also passes. A release 700 ms or more after the press is ignored.
                float diffX = event.getX() - prevX;
                float diffY = event.getY() - prevY;
                // a quick, mostly horizontal swipe changes the speed
                if (Math.abs(diffX) > 30 && Math.abs(diffX / diffY) > 0.5)
                {
                    if (System.currentTimeMillis() - lastTouchTime < 700) {
                        ((StonesRenderer) renderer).changeSpeed(diffX);
                    }
                }
            }
        }

        @Override
        protected void openSettingsActivity() {
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
            // activity.
            final Intent tapIntent = new Intent(getContext(), Prefs.class);
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(tapIntent);
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // Each change is re-read; renderer changes go through queueEvent, so the renderer is
            // touched only on the GL thread. The double-tap flag is set here, on the UI thread
            // that reads it. Keys not listed here, such as lights, marks and antialiasing,
            // are ignored.
            switch (key)
            {
                case Prefs.OPT_ROTATE:
                    // Each getter runs inside its lambda on the GL thread, so the renderer gets
                    // the value stored when the event runs, not when the key changed.
                    queueEvent(() -> ((StonesRenderer) renderer).setRotation(Prefs.getRotate(sharedPreferences)));
                    break;
                case Prefs.OPT_DOUBLETAP:
                    bDoubleTap = Prefs.getDoubleTap(mPreferences);
                    break;
                case Prefs.OPT_SWAP:
                    queueEvent(() -> ((StonesRenderer) renderer).setSwapColors(Prefs.getSwap(mPreferences)));
                    break;
                case Prefs.OPT_DECO:
                    queueEvent(() -> ((StonesRenderer) renderer).setDeco(Prefs.getDeco(mPreferences)));
                    break;
                case Prefs.OPT_FLOOR:
                    queueEvent(() -> ((StonesRenderer) renderer).setFloor(Prefs.getFloor(mPreferences)));
                    break;
                case Prefs.OPT_STONECOLOR_A:
                    queueEvent(() -> ((StonesRenderer) renderer).setStonesColorA(Prefs.getStonesColorA(mPreferences)));
                    break;
                case Prefs.OPT_STONECOLOR_B:
                    queueEvent(() -> ((StonesRenderer) renderer).setStonesColorB(Prefs.getStonesColorB(mPreferences)));
                    break;
                case Prefs.OPT_DUST:
                    queueEvent(() -> ((StonesRenderer) renderer).setDust(Prefs.getDust(sharedPreferences)));
                    break;
                case Prefs.OPT_AUTOROTATE:
                    queueEvent(() -> ((StonesRenderer) renderer).setAutoRotate(Prefs.getAutoRotate(sharedPreferences)));
                    break;

                case Prefs.OPT_STONES_FIGURE:
                    queueEvent(() -> ((StonesRenderer) renderer).setStonesFigure(Prefs.getStonesFigure(mPreferences)));
                    break;
                case Prefs.OPT_STONEGLOSS_A:
                    queueEvent(() -> ((StonesRenderer) renderer).setStonesGlossinessA(Prefs.getStonesGlossA(sharedPreferences)));
                    break;
                case Prefs.OPT_STONEGLOSS_B:
                    queueEvent(() -> ((StonesRenderer) renderer).setStonesGlossinessB(Prefs.getStonesGlossB(sharedPreferences)));
                    break;
                case Prefs.OPT_VARIETY:
                    queueEvent(() -> ((StonesRenderer) renderer).setStonesVariety(Prefs.getVariety(mPreferences)));
                    break;
                case Prefs.OPT_SPEED:
                    queueEvent(() -> ((StonesRenderer) renderer).setSpeed(Prefs.getSpeed(mPreferences)));
                    break;

                case Prefs.OPT_VIGNETTE:
                    queueEvent(() -> ((StonesRenderer) renderer).setDrawVignette(Prefs.getVignette(sharedPreferences)));
                    break;
                case Prefs.OPT_GYRO:
                    queueEvent(() -> ((StonesRenderer) renderer).setGyro(Prefs.getGyro(sharedPreferences)));
                    break;
                default:
                    break;
            }
        }

        public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                // bDoubleTap is read at tap time, so toggling the option takes effect on the next
                // double tap without rebuilding the detector.
                if (bDoubleTap) {
                    openSettingsActivity();
                }
                // Returns true whether or not the settings open, which marks the double tap as
                // handled.
                return true;
            }
        }
    }
}
