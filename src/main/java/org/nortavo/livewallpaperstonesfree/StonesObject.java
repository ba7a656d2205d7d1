/*
 * Immutable description of one stones object: a name, a float diffuse scale and a Point3D light
 * direction. All three are set by the constructor, and the getters return them as stored.
 */
package org.nortavo.livewallpaperstonesfree;

import org.nortavo.livewallpapertulips.common.Point3D;

public class StonesObject {
    private String name;
    private float diffuseScale;
    private Point3D lightDirection;

    public StonesObject(String name, float diffuseScale, Point3D lightDirection){
        this.name = name;
        this.diffuseScale = diffuseScale;
        this.lightDirection = lightDirection;
    }

    public String getName() {
        return name;
    }

    public float getDiffuseScale() {
        return diffuseScale;
    }

    public Point3D getLightDirection() {
        return lightDirection;
    }
}
