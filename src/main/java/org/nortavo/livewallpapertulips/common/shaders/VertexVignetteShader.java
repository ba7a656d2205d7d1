/*
 * Builds an untextured program that colours each vertex by mixing the uniforms color0 and color1
 * with that vertex's rm_AO weight, and lets GL blend the colour across each triangle. The
 * constructor caches the five locations that drawing code binds to.
 */
package org.nortavo.livewallpapertulips.common.shaders;

/**
 * Colours each vertex from color0 to color1 by its ambient occlusion value (0 gives color0).
 */
public class VertexVignetteShader extends BaseShader {
    /**
     * mix gives color0 at rm_AO 0 and color1 at 1; with black and white as the two colours, an
     * rm_AO of 0.25 gives a grey of 0.25.
     */
    private static final String VERTEX = ""
            + "uniform mat4 view_proj_matrix;\n"
            + "uniform vec4 color0;\n"
            + "uniform vec4 color1;\n"
            + "attribute vec4 rm_Vertex;\n"
            + "attribute float rm_AO;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  gl_Position = view_proj_matrix * rm_Vertex;\n"
            + "  vColor = mix(color0, color1, rm_AO);\n"
            + "}\n";
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  gl_FragColor = vColor;\n"
            + "}\n";

    /**
     * These are locations in this program only and are valid while it exists; -1 means that name
     * is not active in the linked program.
     */
    private final int rm_Vertex;
    private final int rm_AO;
    private final int view_proj_matrix;
    private final int color0;
    private final int color1;

    public VertexVignetteShader() {
        super(VERTEX, FRAGMENT);
        rm_Vertex = attribute("rm_Vertex");
        rm_AO = attribute("rm_AO");
        view_proj_matrix = uniform("view_proj_matrix");
        color0 = uniform("color0");
        color1 = uniform("color1");
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRM_AO() {
        return rm_AO;
    }

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getColor0() {
        return color0;
    }

    public int getColor1() {
        return color1;
    }
}
