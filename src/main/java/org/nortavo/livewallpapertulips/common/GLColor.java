/*
 * Holds red, green and blue as public, mutable float fields.
 */
package org.nortavo.livewallpapertulips.common;

public class GLColor {
    public float r;
    public float g;
    public float b;

    public GLColor(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
