/*
 * Draws the floor texture tiled by a scale factor and multiplied by a lightmap read on a second,
 * unscaled coordinate. The two GLSL sources go to DiffuseShader, and the constructor looks up only
 * the three names that DiffuseShader does not cover. Since LMShader is concrete, the interface's
 * other three getters come from DiffuseShader.
 */
package org.nortavo.livewallpaperstonesfree.shaders;

import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

/**
 * The floor: its texture tiled diffuseScale times, times the lightmap on the second coordinate.
 */
public class LMShader extends DiffuseShader implements IDiffuseScaledLMShader {
    /**
     * vTexCoord0 is multiplied by diffuseScale, so with 4 a coordinate running from 0 to 1 runs
     * from 0 to 4. The floor texture then repeats four times under the repeat wrapping that
     * GLLoader sets.
     */
    private static final String VERTEX = ""
            + "uniform mat4 view_proj_matrix;\n"
            + "uniform float diffuseScale;\n"
            + "attribute vec4 rm_Vertex;\n"
            + "attribute vec2 rm_TexCoord0;\n"
            + "attribute vec2 rm_TexCoord1;\n"
            + "varying vec2 vTexCoord0;\n"
            + "varying vec2 vTexCoord1;\n"
            + "void main() {\n"
            + "  gl_Position = view_proj_matrix * rm_Vertex;\n"
            + "  vTexCoord0 = rm_TexCoord0 * diffuseScale;\n"
            + "  vTexCoord1 = rm_TexCoord1;\n"
            + "}\n";
    /**
     * Each channel is the product of the two samples, so a white lightmap leaves the floor texture
     * as it is and a black one gives black.
     */
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sLM;\n"
            + "varying vec2 vTexCoord0;\n"
            + "varying vec2 vTexCoord1;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord0) * texture2D(sLM, vTexCoord1);\n"
            + "}\n";

    private final int rm_TexCoord1;
    private final int sLM;
    private final int diffuseScale;

    public LMShader() {
        super(VERTEX, FRAGMENT);
        rm_TexCoord1 = attribute("rm_TexCoord1");
        sLM = uniform("sLM");
        diffuseScale = uniform("diffuseScale");
    }

    @Override
    public int getRm_TexCoord1() {
        return rm_TexCoord1;
    }

    public int getSLM() {
        return sLM;
    }

    public int getDiffuseScale() {
        return diffuseScale;
    }
}
