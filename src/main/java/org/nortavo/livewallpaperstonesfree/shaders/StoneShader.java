/*
 * Draws a textured model lit only by a light direction, with no lightmap, tiling or highlight.
 */
package org.nortavo.livewallpaperstonesfree.shaders;

import org.nortavo.livewallpapertulips.common.shaders.BaseShader;

/**
 * Stones with their texture and plain diffuse light, without lightmap or highlight. The renderer
 * creates and deletes it with the others but draws with PebbleShader.
 */
public class StoneShader extends BaseShader {
    private static final String VERTEX = ""
            + "uniform mat4 view_proj_matrix;\n"
            + "attribute vec4 rm_Vertex;\n"
            + "attribute vec2 rm_TexCoord0;\n"
            + "attribute vec3 rm_Normal;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec3 vNormal;\n"
            + "void main() {\n"
            + "  gl_Position = view_proj_matrix * rm_Vertex;\n"
            + "  vTexCoord = rm_TexCoord0;\n"
            + "  vNormal = rm_Normal;\n"
            + "}\n";
    /**
     * Brightness runs from 0.4 on faces turned from the light to 1.0 on faces toward it, so n·l =
     * 0.5 gives 0.7.
     */
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec4 lightDir;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec3 vNormal;\n"
            + "void main() {\n"
            + "  float light = max(dot(normalize(vNormal), normalize(lightDir.xyz)), 0.0);\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord) * (0.4 + 0.6 * light);\n"
            + "}\n";

    /**
     * Only hands the sources to BaseShader; it looks up no attributes or uniforms and has no
     * getters for them.
     */
    public StoneShader() {
        super(VERTEX, FRAGMENT);
    }
}
