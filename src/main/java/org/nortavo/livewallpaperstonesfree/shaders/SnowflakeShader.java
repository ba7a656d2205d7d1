/*
 * Draws one camera-facing textured sprite per draw. worldView places its centre, scale sizes it,
 * spriteOffset picks a cell across the texture and color tints it. The constructor hands both
 * sources to BaseShader and keeps the location of each named input for the renderer to set.
 */
package org.nortavo.livewallpaperstonesfree.shaders;

import org.nortavo.livewallpapertulips.common.shaders.BaseShader;

/**
 * Dust sprites: a quad that faces the camera at worldView's origin, scale times its size, showing
 * one of the eight sprites that stand side by side in the texture (spriteOffset in steps of 1/8),
 * tinted by color.
 */
public class SnowflakeShader extends BaseShader {
    /**
     * Only where worldView carries the origin is used, and the corner's xy are added in view
     * space, so the quad stays square to the screen whatever worldView's rotation or scale. With
     * scale 0.5, a corner at (1, 1) sits 0.5 right of and above the centre. aTextureCoord.x from 0
     * to 1 covers a width of 1/8 starting at spriteOffset, so 0.375 shows 0.375 to 0.5, the fourth
     * cell.
     */
    private static final String VERTEX = ""
            + "uniform mat4 worldView;\n"
            + "uniform mat4 projection;\n"
            + "uniform float scale;\n"
            + "uniform float spriteOffset;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  vec4 centre = worldView * vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "  gl_Position = projection * (centre + vec4(aPosition.xy * scale, 0.0, 0.0));\n"
            + "  vTextureCoord = vec2(spriteOffset + aTextureCoord.x / 8.0, aTextureCoord.y);\n"
            + "}\n";
    /**
     * color multiplies every channel, alpha included, so a color alpha of 0.5 halves the sprite's
     * alpha.
     */
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec4 color;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord) * color;\n"
            + "}\n";

    private final int aPosition;
    private final int aTextureCoord;
    private final int sTexture;
    private final int worldView;
    private final int projection;
    private final int scale;
    private final int spriteOffset;
    private final int color;

    /**
     * Each looked-up name must be spelled exactly as in the GLSL above.
     */
    public SnowflakeShader() {
        super(VERTEX, FRAGMENT);
        aPosition = attribute("aPosition");
        aTextureCoord = attribute("aTextureCoord");
        sTexture = uniform("sTexture");
        worldView = uniform("worldView");
        projection = uniform("projection");
        scale = uniform("scale");
        spriteOffset = uniform("spriteOffset");
        color = uniform("color");
    }

    public int getaPosition() {
        return aPosition;
    }

    public int getaTextureCoord() {
        return aTextureCoord;
    }

    public int getsTexture() {
        return sTexture;
    }

    public int getWorldView() {
        return worldView;
    }

    public int getProjection() {
        return projection;
    }

    public int getScale() {
        return scale;
    }

    public int getSpriteOffset() {
        return spriteOffset;
    }

    public int getColor() {
        return color;
    }
}
