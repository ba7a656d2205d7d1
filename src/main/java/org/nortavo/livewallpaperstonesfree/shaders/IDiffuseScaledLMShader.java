package org.nortavo.livewallpaperstonesfree.shaders;

/**
 * A shader that draws a position, a texture coordinate and a lightmap coordinate.
 */
public interface IDiffuseScaledLMShader {
    int getRm_Vertex();

    int getRm_TexCoord0();

    int getRm_TexCoord1();

    int getView_proj_matrix();
}
