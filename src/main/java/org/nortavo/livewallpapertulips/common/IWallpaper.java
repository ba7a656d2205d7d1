package org.nortavo.livewallpapertulips.common;

import android.content.Context;

/**
 * What a renderer needs from the thing that shows it: the wallpaper service or the daydream's
 * view.
 */
public interface IWallpaper {
    Context getContext();

    int getSurfaceWidth();

    int getSurfaceHeight();
}
