/*
 * Draws lit stones from three parts: a tiled texture times an untiled lightmap, diffuse light that
 * never drops below half, and a Blinn-Phong highlight. The constructor hands both sources to
 * BaseShader, then looks up every attribute and uniform by name. Each location goes into a field
 * whose getter hands it to the renderer for binding.
 */
package org.nortavo.livewallpaperstonesfree.shaders;

import org.nortavo.livewallpapertulips.common.shaders.BaseShader;

/**
 * The stones: their texture tiled diffuseScale times, times the lightmap, lit from lightDir, with
 * a specular highlight of specularColor and specularPower. The eye's direction comes from the
 * inverse view and projection matrices.
 */
public class PebbleShader extends BaseShader {
    /**
     * The clip position is taken back through projInverseMatrix, divided by w, and then through
     * matViewInverse. matViewInverse applied to the origin gives the camera position, so vEye runs
     * from the point to the camera when the two matrices invert the projection and view. The
     * lightmap reads rm_TexCoord0 as given, while the texture reads it times diffuseScale.
     * rm_Normal passes through untransformed, so lightDir must be given in the model's own axes.
     */
    private static final String VERTEX = ""
            + "uniform mat4 view_proj_matrix;\n"
            + "uniform mat4 matViewInverse;\n"
            + "uniform mat4 projInverseMatrix;\n"
            + "uniform float diffuseScale;\n"
            + "attribute vec4 rm_Vertex;\n"
            + "attribute vec2 rm_TexCoord0;\n"
            + "attribute vec3 rm_Normal;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vLMCoord;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec3 vEye;\n"
            + "void main() {\n"
            + "  gl_Position = view_proj_matrix * rm_Vertex;\n"
            + "  vec4 view = projInverseMatrix * gl_Position;\n"
            + "  vec4 world = matViewInverse * (view / view.w);\n"
            + "  vEye = (matViewInverse * vec4(0.0, 0.0, 0.0, 1.0)).xyz - world.xyz;\n"
            + "  vNormal = rm_Normal;\n"
            + "  vLMCoord = rm_TexCoord0;\n"
            + "  vTexCoord = rm_TexCoord0 * diffuseScale;\n"
            + "}\n";
    /**
     * Diffuse weight is 0.5 + 0.5 * max(n·l, 0), so a face turned away with n·l = -0.3 gets 0.5
     * and one facing the light gets 1.0. The highlight raises the cosine to the half vector to
     * specularPower: 0.9 with power 16 gives about 0.185. Multiplying by the lightmap dims it
     * where the lightmap is dark. Only lightDir's xyz are used.
     */
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sLM;\n"
            + "uniform vec4 lightDir;\n"
            + "uniform float specularPower;\n"
            + "uniform vec4 specularColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vLMCoord;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec3 vEye;\n"
            + "void main() {\n"
            + "  vec3 n = normalize(vNormal);\n"
            + "  vec3 l = normalize(lightDir.xyz);\n"
            + "  float spec = pow(max(dot(n, normalize(l + normalize(vEye))), 0.0), specularPower);\n"
            + "  vec4 lm = texture2D(sLM, vLMCoord);\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord) * lm * (0.5 + 0.5 * max(dot(n, l), 0.0))\n"
            + "      + specularColor * spec * lm;\n"
            + "}\n";

    /**
     * Locations of the shader's inputs, one per name, set once by the constructor.
     */
    private final int rm_Vertex;
    private final int rm_TexCoord0;
    private final int rm_Normal;
    private final int view_proj_matrix;
    private final int matViewInverse;
    private final int projInverseMatrix;
    private final int sTexture;
    private final int sLM;
    private final int lightDir;
    private final int diffuseScale;
    private final int specularPower;
    private final int specularColor;

    /**
     * Each looked-up name must be spelled exactly as in the GLSL above.
     */
    public PebbleShader() {
        super(VERTEX, FRAGMENT);
        rm_Vertex = attribute("rm_Vertex");
        rm_TexCoord0 = attribute("rm_TexCoord0");
        rm_Normal = attribute("rm_Normal");
        view_proj_matrix = uniform("view_proj_matrix");
        matViewInverse = uniform("matViewInverse");
        projInverseMatrix = uniform("projInverseMatrix");
        sTexture = uniform("sTexture");
        sLM = uniform("sLM");
        lightDir = uniform("lightDir");
        diffuseScale = uniform("diffuseScale");
        specularPower = uniform("specularPower");
        specularColor = uniform("specularColor");
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    public int getRm_Normal() {
        return rm_Normal;
    }

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getMatViewInverse() {
        return matViewInverse;
    }

    public int getProjInverseMatrix() {
        return projInverseMatrix;
    }

    public int getSTexture() {
        return sTexture;
    }

    public int getsLM() {
        return sLM;
    }

    public int getLightDir() {
        return lightDir;
    }

    public int getDiffuseScale() {
        return diffuseScale;
    }

    public int getSpecularPower() {
        return specularPower;
    }

    public int getSpecularColor() {
        return specularColor;
    }
}
