/*
 * Screen saver that shows the stones scene full screen through a WallpaperGLSurfaceView, taking
 * touches only when the interactive dream option is set.
 */
package org.nortavo.livewallpaperstonesfree;

import android.content.Context;
import android.service.dreams.DreamService;

public class WallpaperDreamService extends DreamService {

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(Prefs.getInteractive(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)));
        setFullscreen(true);
        setContentView(new WallpaperGLSurfaceView(this));
    }

}
