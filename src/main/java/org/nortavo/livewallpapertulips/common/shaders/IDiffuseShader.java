package org.nortavo.livewallpapertulips.common.shaders;

/**
 * A shader that draws a position and one texture coordinate with a view-projection matrix.
 */
public interface IDiffuseShader {
    int getRm_Vertex();

    int getRm_TexCoord0();

    int getView_proj_matrix();
}
