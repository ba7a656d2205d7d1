/*
 * Builds a program that moves each vertex by view_proj_matrix and paints each fragment with the
 * texture sample at its interpolated coordinate. It then caches the four locations that callers
 * use to bind buffers and uniforms. Subclasses may pass their own sources, but those must use the
 * same attribute and uniform names, or the lookups return -1.
 */
package org.nortavo.livewallpapertulips.common.shaders;

/**
 * Draws a texture as it is.
 */
public class DiffuseShader extends BaseShader implements IDiffuseShader {
    /**
     * rm_Vertex is a vec4, so when a caller supplies only three floats per vertex, GL fills in w
     * as 1 and the matrix product still works.
     */
    private static final String VERTEX = ""
            + "uniform mat4 view_proj_matrix;\n"
            + "attribute vec4 rm_Vertex;\n"
            + "attribute vec2 rm_TexCoord0;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = view_proj_matrix * rm_Vertex;\n"
            + "  vTexCoord = rm_TexCoord0;\n"
            + "}\n";
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    private final int rm_Vertex;
    private final int rm_TexCoord0;
    private final int view_proj_matrix;
    private final int sTexture;

    public DiffuseShader() {
        this(VERTEX, FRAGMENT);
    }

    /**
     * For a program with the same position, texture coordinate, matrix and texture.
     */
    protected DiffuseShader(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
        rm_Vertex = attribute("rm_Vertex");
        rm_TexCoord0 = attribute("rm_TexCoord0");
        view_proj_matrix = uniform("view_proj_matrix");
        sTexture = uniform("sTexture");
    }

    @Override
    public int getRm_Vertex() {
        return rm_Vertex;
    }

    @Override
    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    @Override
    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    /**
     * Unlike the other getters, this one is not declared by IDiffuseShader, so a caller must hold
     * a DiffuseShader to reach the sampler location.
     */
    public int getSTexture() {
        return sTexture;
    }
}
