/*
 * Immutable description of one floor choice: a model name, a texture name and a float diffuse
 * scale, all fixed by the constructor and exposed through getters.
 */
package org.nortavo.livewallpaperstonesfree;

public class FloorType {
    private String modelName;
    private String textureName;
    private float diffuseScale;
    public FloorType(String modelName, String textureName, float diffuseScale){
        this.modelName= modelName;
        this.textureName= textureName;
        this.diffuseScale= diffuseScale;
    }

    public String getModelName() {
        return modelName;
    }

    public String getTextureName() {
        return textureName;
    }

    public float getDiffuseScale() {
        return diffuseScale;
    }
}
