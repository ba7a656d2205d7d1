/*
 * Immutable pair of a stone texture name and a float scale, set in the constructor and read
 * through getters.
 */
package org.nortavo.livewallpaperstonesfree;

public class StoneTextureParam {
    private String texture;
    private float scale;

    public StoneTextureParam(String texture, float scale){
        this.texture= texture;
        this.scale= scale;
    }

    public String getTexture() {
        return texture;
    }

    public float getScale() {
        return scale;
    }
}
