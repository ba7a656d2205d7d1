/*
 * Immutable specular settings for one stone glossiness level: a float power and a GLColor, both
 * set in the constructor and read through getters.
 */
package org.nortavo.livewallpaperstonesfree;

import org.nortavo.livewallpapertulips.common.GLColor;

public class StoneGlossParam {
    private float specularPower;
    private GLColor specularColor;

    public StoneGlossParam(float specularPower, GLColor specularColor){
        this.specularPower= specularPower;
        this.specularColor= specularColor;
    }

    public float getSpecularPower() {
        return specularPower;
    }

    public GLColor getSpecularColor() {
        return specularColor;
    }
}
