package org.nortavo.livewallpapertulips.common;

/**
 * The renderer's methods that SettingsOverlay draws with.
 */
public interface RendererWithExposedMethods {
    float[] getOrthoMatrix();

    void setTexture2D(int unit, int textureId, int samplerUniform);
}
