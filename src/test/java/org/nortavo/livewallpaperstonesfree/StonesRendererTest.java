/*
 * Drives StonesRenderer without a real GL thread: Hosts builds a wallpaper engine, pulls out its
 * renderer and replays surface creation. The tests then call onDrawFrame directly and inspect
 * private fields by name. They cover frame counting, asset loading for every combination of
 * settings, reuse of loaded models across surfaces, the texture loader's failures and the overlay
 * shown only in the preview.
 */
package org.nortavo.livewallpaperstonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLLoader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StonesRendererTest {

    @Test
    public void drawsFramesWithTheStoredSettings() throws Exception {
        // The settings are stored before the engine is built, so the renderer starts with floor 1
        // and decoration 3.
        Hosts.preferences().edit().putString(Prefs.OPT_FLOOR, "1").putString(Prefs.OPT_DECO, "3").commit();
        StonesRenderer renderer = Hosts.renderer(Hosts.engine(false));
        Hosts.newSurface(renderer);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        // After three frames drawn while visible, framesCount must read exactly 3.
        assertEquals(3L, (long) Hosts.field(renderer, "framesCount"));
        // The wood floor's model is a square: two triangles.
        assertEquals(4, ((FullModel) Hosts.field(renderer, "fmGround")).getNumTriangles());
    }

    @Test
    public void everyChoiceFindsItsAssets() throws Exception {
        StonesRenderer renderer = Hosts.renderer(Hosts.engine(false));
        // 7 floors by 8 figures by 8 decorations, -1 included, give 448 new surfaces, and each
        // must load its assets without throwing.
        for (int floor = 0; floor < 7; floor++) {
            for (int figure = 0; figure < 8; figure++) {
                for (int deco = -1; deco < 7; deco++) {
                    renderer.setFloor(floor);
                    renderer.setStonesFigure(figure);
                    renderer.setDeco(deco);
                    // Adding 12 before % 12 keeps the colour index within 0 to 11 when deco is -1:
                    // figure 0 with deco -1 gives 11 % 12 = 11.
                    renderer.setStonesColorA((figure + deco + 12) % 12);
                    renderer.setStonesColorB((floor + deco + 12) % 12);
                    Hosts.newSurface(renderer);
                }
            }
        }
        // One frame after the last surface shows that the final set of assets draws as well.
        renderer.onDrawFrame(null);
    }

    @Test
    public void aNewSurfaceLoadsTheNewlyChosenModels() throws Exception {
        StonesRenderer renderer = Hosts.renderer(Hosts.engine(false));
        Hosts.newSurface(renderer);
        renderer.onDrawFrame(null);
        FullModel ground = Hosts.field(renderer, "fmGround");
        FullModel stones = Hosts.field(renderer, "fmStackA");
        // A second surface with unchanged settings must reuse the very same model objects, which
        // assertSame checks by identity.
        Hosts.newSurface(renderer);
        assertSame(ground, Hosts.field(renderer, "fmGround"));
        assertSame(stones, Hosts.field(renderer, "fmStackA"));

        // Changing the floor and the figure makes the next surface build new models, while the
        // earlier ground object still reports its own triangle count.
        renderer.setFloor(0);
        renderer.setStonesFigure(3);
        Hosts.newSurface(renderer);
        assertNotSame(stones, Hosts.field(renderer, "fmStackA"));
        // The default flat floor is a hexagon, the sand floor an octagon.
        assertEquals(6, ground.getNumTriangles());
        assertEquals(8, ((FullModel) Hosts.field(renderer, "fmGround")).getNumTriangles());
    }

    @Test
    public void textureLoaderFailsLoudlyOnBadAssets() throws Exception {
        // Each bad input must throw IllegalStateException rather than return a texture: a missing
        // file, an asset from the models folder, and a request for more mipmap levels than the
        // file has.
        GLLoader loader = Hosts.renderer(Hosts.engine(false)).getGLLoader();
        assertThrows(IllegalStateException.class, () -> loader.loadETC1Texture("textures/missing.pkm"));
        assertThrows(IllegalStateException.class, () -> loader.loadETC1Texture("models/quad_dust"));
        // One level where nine are asked for.
        assertThrows(IllegalStateException.class, () -> loader.loadETC1TextureWithMipmaps("textures/dust.pkm", 9));
    }

    @Test
    public void overlayIsDrawnInThePreviewOnly() throws Exception {
        Wallpaper.JellyBeanEngine engine = Hosts.engine(false);
        StonesRenderer renderer = Hosts.renderer(engine);
        Hosts.newSurface(renderer);
        // Without decoration the diffuse shader draws the overlay alone.
        int[] uses = {0};
        // The replacement only counts its use() calls and otherwise acts as a DiffuseShader.
        ReflectionHelpers.setField(renderer, "shaderDiffuse", new DiffuseShader() {
            @Override
            public void use() {
                uses[0]++;
            }
        });
        renderer.onDrawFrame(null);
        // Outside the preview, nothing uses the diffuse shader, so the count stays 0; in the
        // preview, one use means the overlay was drawn once.
        assertEquals(0, uses[0]);
        Hosts.setPreview(engine, true);
        renderer.onDrawFrame(null);
        assertEquals(1, uses[0]);
    }
}
