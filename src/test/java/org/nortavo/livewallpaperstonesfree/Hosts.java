package org.nortavo.livewallpaperstonesfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

/**
 * Does the host's part that Robolectric leaves out: the wallpaper engine's system wrapper and the
 * GL thread's calls to the renderer.
 */
final class Hosts {
    private Hosts() {
    }

    static SharedPreferences preferences() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The Wallpaper service's engine, created and given its surface holder.
     */
    static Wallpaper.JellyBeanEngine engine(boolean preview) throws ReflectiveOperationException {
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.JellyBeanEngine engine = (Wallpaper.JellyBeanEngine) service.onCreateEngine();
        Constructor<?> wrapper = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper")
                .getDeclaredConstructor();
        wrapper.setAccessible(true);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper.newInstance());
        setPreview(engine, preview);
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    static void setPreview(WallpaperService.Engine engine, boolean preview) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(engine, "mIWallpaperEngine"), "mIsPreview", preview);
    }

    static StonesRenderer renderer(WallpaperService.Engine engine) {
        return ReflectionHelpers.getField(engine, "renderer");
    }

    /**
     * What the GL thread does for a new GL context and surface.
     */
    static void newSurface(BaseRenderer renderer) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
    }

    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }
}
