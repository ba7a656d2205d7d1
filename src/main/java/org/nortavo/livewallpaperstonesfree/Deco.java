/*
 * Immutable pair naming a decoration's model and its texture; both are set once in the constructor
 * and only read afterwards.
 */
package org.nortavo.livewallpaperstonesfree;

public class Deco {
    private String modelName;
    private String textureName;

    public Deco(String modelName, String textureName){
        this.modelName= modelName;
        this.textureName= textureName;
    }

    public String getModelName() {
        return modelName;
    }
    public String getTextureName() {
        return textureName;
    }

}
