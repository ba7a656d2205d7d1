/*
 * Launcher activity that tells the shared main activity to use Wallpaper as its live wallpaper
 * service.
 */
package org.nortavo.livewallpaperstonesfree;

import org.nortavo.livewallpapertulips.common.MainActivity;

public class Main extends MainActivity {

    @Override
    protected Class<?> getWallpaperClass() {
        return Wallpaper.class;
    }


}
