/*
 * Opens the system's live-wallpaper chooser preset to the wallpaper class a subclass names, then
 * finishes at once so no screen of its own stays open.
 */
package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: opens the live-wallpaper picker on this app's wallpaper, then closes.
 */
public abstract class MainActivity extends Activity {

    protected abstract Class<?> getWallpaperClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // The component pairs this app's package with the subclass's class, so the chooser opens
        // straight on that wallpaper.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, getWallpaperClass()));
        startActivity(intent);
        finish();
    }
}
