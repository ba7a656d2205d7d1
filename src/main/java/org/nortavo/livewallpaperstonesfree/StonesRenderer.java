/*
 * Renders a live-wallpaper scene from fixed tables of stone arrangements, floors, stone textures,
 * decorations and gloss settings, plus a ground model, two stone models (A and B), optional
 * decoration, drifting dust sprites and a vignette. The constructor fills the tables and random
 * dust offsets. The setters store indices into those tables and null the models they affect, and
 * loadGLData builds models and textures from asset paths made of the selected entries. Each frame,
 * onDrawFrame advances yaw from a decaying rotation impulse and advances pitch, then hands off to
 * the base class. drawObjects positions the camera from either the gyroscope or the yaw/pitch
 * state and issues every draw call. The shared matrices mVMatrix and mMVPMatrix are rewritten by
 * positionCamera and calculateMVPMatrix before each draw, so a draw must follow the camera setup
 * it depends on.
 */
package org.nortavo.livewallpaperstonesfree;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpaperstonesfree.shaders.IDiffuseScaledLMShader;
import org.nortavo.livewallpaperstonesfree.shaders.LMShader;
import org.nortavo.livewallpaperstonesfree.shaders.PebbleShader;
import org.nortavo.livewallpaperstonesfree.shaders.SnowflakeShader;
import org.nortavo.livewallpaperstonesfree.shaders.StoneShader;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.SettingsOverlay;
import org.nortavo.livewallpapertulips.common.sensors.SensorsHelper;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;

public class StonesRenderer extends BaseRenderer implements RendererWithExposedMethods {
    private static final float CAMERA_ROTATION_IMPULSE = 40 / 1.f;
    /**
     * Upper bound on the magnitude of rotationImpulse, enforced in onDrawFrame, and the base value
     * changeSpeed divides by the auto-rotation speed.
     */
    private static final float ROTATION_IMPULSE = 40 / 1.f;
    protected final SettingsOverlay settingsOverlay;
    private Boolean bDeco = false;
    /**
     * Milliseconds for anglePitch to advance by 1.0 in updateRotations: 17*60*60 = 61200 ms.
     * Because the value wraps at 1, one full cycle takes about 61 seconds.
     */
    private float rotationSpeedPitch = 17 * 60 * 60;
    /**
     * Milliseconds per full dust cycle: 125*200 = 25000 ms, so dustRotation goes from 0 to 1 in 25
     * seconds.
     */
    private float rotationSpeedDust = 125 * 200;
    private float dustRotation;
    private StoneGlossParam[] glossParams;
    /**
     * Indices into glossParams (0 to 2), set by setStonesGlossinessA and setStonesGlossinessB.
     */
    private int currentGlossParamA = 0;
    private int currentGlossParamB = 0;
    private Boolean bCleanUpCache = false;
    private Boolean bSwapColors;
    private boolean bDust = true;
    private Boolean bRotation = true;
    private boolean bAutoRotate = false;
    private float autoRotationSpeed = 1f;
    private Boolean bDrawVignette = true;
    private boolean bGyro = true;
    private SensorsHelper sensorsHelper;
    private Point3D pointCameraPosition = new Point3D();
    private boolean bAccelerometer;
    private float rotationImpulse;
    private float anglePitch = 0;
    /**
     * Moves toward anglePitch in onDrawFrame at a rate proportional to the remaining gap.
     */
    private float currentPitch;

    {
        // Runs after the superclass constructor and before this class's constructor body, so these
        // values replace whatever the base class set for the same fields.
        yOffset = 0.5f;
        bDebug = false;
        maxFPS = 35;
        bTilt = true;
        bVignette = false;
    }

    /**
     * Fills every lookup table before anything reads an index into it. Each fill method does
     * nothing if its table already exists.
     */
    public StonesRenderer(Context context, IWallpaper wallpaper) {
        super(context, wallpaper);
        fillStones();
        fillFloors();
        fillStoneTextures();
        fillDecos();
        fillGlossParams();
        fillParticles();
        sensorsHelper = new SensorsHelper(context);
        settingsOverlay = new SettingsOverlay(this);
    }

    /**
     * Each entry pairs a specular power with a specular color; drawObjects uploads them as the
     * pebble shader's gloss uniforms.
     */
    private void fillGlossParams() {
        if (glossParams == null) {
            glossParams = new StoneGlossParam[3];
            glossParams[0] = new StoneGlossParam(15.f, new GLColor(0.35f, 0.35f, 0.35f));
            glossParams[1] = new StoneGlossParam(4.f, new GLColor(0.23f, 0.23f, 0.23f));
            glossParams[2] = new StoneGlossParam(6.f, new GLColor(0.01f, 0.01f, 0.01f));
        }
    }

    /**
     * When bSwapColors is true, the A and B selections trade places. bSwapColors starts as null,
     * so setSwapColors must be called before this unboxes it.
     */
    private StoneGlossParam getCurrentGlossParamA() {
        if (!bSwapColors) {
            return glossParams[currentGlossParamA];
        } else {
            return glossParams[currentGlossParamB];
        }
    }

    private StoneGlossParam getCurrentGlossParamB() {
        if (!bSwapColors) {
            return glossParams[currentGlossParamB];
        } else {
            return glossParams[currentGlossParamA];
        }
    }

    private Deco[] decorations;
    private int currentDeco;
    /**
     * Seven entries, indices 0 to 6. setDeco with a negative id switches decoration off instead of
     * selecting an entry.
     */
    private void fillDecos() {
        if (decorations == null) {
            decorations = new Deco[7];
            decorations[0] = new Deco("leaves", "deco-leaves.pkm");
            decorations[1] = new Deco("leaves", "deco-leaves2.pkm");
            decorations[2] = new Deco("leaves", "deco-leaves3.pkm");
            decorations[3] = new Deco("flower", "deco-flower-purple.pkm");
            decorations[4] = new Deco("flower", "deco-flower-white.pkm");
            decorations[5] = new Deco("flower", "deco-flower-red.pkm");
            decorations[6] = new Deco("flower", "deco-flower1.pkm");
        }
    }

    private Deco getCurrentDeco() {
        return decorations[currentDeco];
    }

    private static final int DUST_COUNT = 15;
    private static final float DUST_MIN_Z = 0.0f;
    private static final float DUST_MAX_Z = 0.0f;
    private static final float DUST_WANDER = 15.f;
    private static final float DUST_RADIUS_OUTER = 180.0f;
    private static final float DUST_RADIUS_INNER = 5.0f;
    private float[] dustXOffset;
    private float[] dustYOffset;
    private float[] dustZOffset;
    /**
     * Places each particle at a random angle on a ring around the origin. Radius = r*(180-5)+5 for
     * r in [0,1), so it lies in [5, 180); for example, r = 0.5 gives 92.5.
     */
    private void fillParticles() {
        if (dustXOffset == null) {
            dustXOffset = new float[DUST_COUNT];
            dustYOffset = new float[DUST_COUNT];
            dustZOffset = new float[DUST_COUNT];

            for (int i = 0; i < DUST_COUNT; i++) {
                double randomAngle = Math.random() * 2 * 3.1415926;

                double randomRadius = Math.random();

                // Sine for X and cosine for Y of the same angle put the point on a circle of the
                // computed radius.
                dustXOffset[i] = (float) (Math.sin(randomAngle) * (randomRadius * (DUST_RADIUS_OUTER - DUST_RADIUS_INNER) + DUST_RADIUS_INNER));
                dustYOffset[i] = (float) (Math.cos(randomAngle) * (randomRadius * (DUST_RADIUS_OUTER - DUST_RADIUS_INNER) + DUST_RADIUS_INNER));
                // With both Z bounds at 0, every Z offset comes out as 0.
                dustZOffset[i] = (float) Math.random() * (DUST_MAX_Z - DUST_MIN_Z) + DUST_MIN_Z;
            }
        }
    }

    private StoneTextureParam[] stoneTextures;
    private int currentStoneTextureA;
    private int currentStoneTextureB;
    /**
     * Each entry is a texture path plus a scale; drawObjects multiplies that scale by the current
     * stone's diffuse scale for the shader's diffuseScale uniform.
     */
    private void fillStoneTextures() {
        if (stoneTextures == null) {
            stoneTextures = new StoneTextureParam[12];
            stoneTextures[0] = new StoneTextureParam("textures/rock1.pkm", 2.5f);
            stoneTextures[1] = new StoneTextureParam("textures/rock2.pkm", 5f);
            stoneTextures[2] = new StoneTextureParam("textures/rock3.pkm", 2.5f);
            stoneTextures[3] = new StoneTextureParam("textures/brown-grains.pkm", 5f);
            stoneTextures[4] = new StoneTextureParam("textures/grains-light.pkm", 5f);
            stoneTextures[5] = new StoneTextureParam("textures/marble-black.pkm", 2.5f);
            stoneTextures[6] = new StoneTextureParam("textures/marble-white.pkm", 2.5f);
            stoneTextures[7] = new StoneTextureParam("textures/marble-brown.pkm", 2.5f);
            stoneTextures[8] = new StoneTextureParam("textures/marble-red.pkm", 2.5f);
            stoneTextures[9] = new StoneTextureParam("textures/pebbles-brown.pkm", 3f);
            stoneTextures[10] = new StoneTextureParam("textures/pebbles-brown2.pkm", 3f);
            stoneTextures[11] = new StoneTextureParam("textures/marble-green.pkm", 3f);
        }
    }

    /**
     * Texture for model A unless colors are swapped; loadGLData uses it when assigning fmStackA's
     * diffuse texture.
     */
    private StoneTextureParam getCurrentStoneTypeA() {
        if (!bSwapColors) {
            return stoneTextures[currentStoneTextureA];
        } else {
            return stoneTextures[currentStoneTextureB];
        }
    }

    private StoneTextureParam getCurrentStoneTypeB() {
        if (!bSwapColors) {
            return stoneTextures[currentStoneTextureB];
        } else {
            return stoneTextures[currentStoneTextureA];
        }
    }

    private FloorType[] floors;
    private int currentFloor;
    /**
     * Each entry holds the pieces loadGLData uses to build the ground's model, texture and
     * light-map paths, plus the floor's diffuse scale.
     */
    private void fillFloors() {
        if (floors == null) {
            floors = new FloorType[8];
            floors[0] = new FloorType("sand", "sand5.pkm", 12f);
            floors[1] = new FloorType("wood", "wood1.pkm", 1f);
            floors[2] = new FloorType("wood", "wood3.pkm", 1f);
            floors[3] = new FloorType("flat", "sand5.pkm", 10f);
            floors[4] = new FloorType("flat", "sand1.pkm", 10f);
            floors[5] = new FloorType("flat", "sand4.pkm", 10f);
            floors[6] = new FloorType("sand", "sand2.pkm", 12f);

            currentFloor = 0;
        }
    }

    private FloorType getCurrentFloor() {
        return floors[currentFloor];
    }

    private StonesObject[] stones;
    private int currentStone;
    /**
     * Each entry holds a name, a diffuse scale and a light direction. The name selects the "-a"
     * and "-b" models and the light maps; drawObjects sends the light direction to the pebble
     * shader with w = 0.
     */
    private void fillStones() {
        if (stones == null) {
            stones = new StonesObject[8];
            stones[0] = new StonesObject("stack5", 1f, new Point3D( 0.723681f, -0.200242f, 0.660446f ));
            stones[1] = new StonesObject("tai", 1.1f, new Point3D( 0.723681f, -0.200242f, 0.660446f ));
            stones[2] = new StonesObject("pebbles-large", 1.9f, new Point3D(0.616211f, 0.533436f, 0.579422f));
            stones[3] = new StonesObject("curve1", 0.75f, new Point3D(0.434235f,-0.656250f,0.617071f));
            stones[4] = new StonesObject("stack4", 1.2f, new Point3D(0.723681f, -0.200242f, 0.660446f));
            stones[5] = new StonesObject("stack7", 1.2f, new Point3D(0.723681f, -0.200242f, 0.660446f));
            stones[6] = new StonesObject("small", 2.1f, new Point3D(-0.292986f, -0.787041f, 0.542886f));
            stones[7] = new StonesObject("flower", 1.8f, new Point3D(0.814363f, -0.186140f, 0.549695f));
            currentStone = 0;
        }
    }

    private StonesObject getCurrentStone() {
        return stones[currentStone];
    }

    @Override
    protected void createShaders() {
        // Creates the same six shaders that freeGLResources deletes. Any shader added here needs a
        // matching delete there.
        shaderDiffuse = new DiffuseShader();
        shaderStone = new StoneShader();
        shaderPebble = new PebbleShader();
        shaderLM = new LMShader();
        shaderDust = new SnowflakeShader();
        shaderVertexVignette = new VertexVignetteShader();
    }

    @Override
    public void freeGLResources() {
        shaderDiffuse.delete();
        shaderStone.delete();
        shaderPebble.delete();
        shaderLM.delete();
        shaderDust.delete();
        shaderVertexVignette.delete();
    }

    private DiffuseShader shaderDiffuse;
    private StoneShader shaderStone;
    private PebbleShader shaderPebble;
    private LMShader shaderLM;
    private SnowflakeShader shaderDust;
    private VertexVignetteShader shaderVertexVignette;

    private FullModel fmGround;
    private FullModel fmStackA;
    private FullModel fmStackB;
    private FullModel fmDeco;
    private FullModel fmDust;
    private FullModel fmVignette;

    @Override
    protected void loadModels() {
    }

    @Override
    protected void loadTextures() {

    }

    /**
     * Builds every GL resource from the current selections. The ground light map depends on floor,
     * stone and decoration together, giving textures/<floor model>-<stone>-lm.pkm, or an extra
     * -deco-<deco model> part when decoration is on.
     */
    @Override
    protected void loadGLData() {
        long tm_start = System.currentTimeMillis();
        fmGround = FullModel.loadModel(fmGround, mWallpaper.getContext(),
                "models/" + getCurrentFloor().getModelName() + "_diffuse");
        fmGround.setDiffuseID(
                getGLLoader().loadETC1TextureWithMipmaps("textures/" + getCurrentFloor().getTextureName() + "_mip", 9)
        );
        if (!bDeco)
            fmGround.setLightMapID(
                    getGLLoader().loadETC1Texture("textures/" + getCurrentFloor().getModelName() + "-" + getCurrentStone().getName() + "-lm.pkm")
            );
        else
            fmGround.setLightMapID(
                    getGLLoader().loadETC1Texture("textures/" + getCurrentFloor().getModelName() +
                            "-" + getCurrentStone().getName() + "-deco-" + getCurrentDeco().getModelName() + "-lm.pkm"));

        // The setters null these model fields when their selection changes, so this call receives
        // null for a model that must be rebuilt.
        fmStackA = FullModel.loadModel(fmStackA, mWallpaper.getContext(),
                "models/" + getCurrentStone().getName() + "-a");
        fmStackB = FullModel.loadModel(fmStackB, mWallpaper.getContext(),
                "models/" + getCurrentStone().getName() + "-b");
        // A decoration changes the baked lighting on the stones, so a different light map is
        // chosen. fmStackB gets none of its own, and drawObjects binds fmStackA's light map for
        // both stacks.
        if (!bDeco)
            fmStackA.setLightMapID(
                    getGLLoader().loadETC1Texture("textures/" + getCurrentStone().getName() + "-lm.pkm")
            );
        else
            fmStackA.setLightMapID(
                    getGLLoader().loadETC1Texture("textures/deco-" + getCurrentDeco().getModelName() +
                            "-" + getCurrentStone().getName() + "-lm.pkm"));
        fmStackA.setDiffuseID(
                getGLLoader().loadETC1Texture(getCurrentStoneTypeA().getTexture())
        );
        fmStackB.setDiffuseID(
                getGLLoader().loadETC1Texture(getCurrentStoneTypeB().getTexture())
        );

        // fmDeco is only built when decoration is on; drawObjects reads it only under the same
        // flag.
        if (bDeco) {
            fmDeco = FullModel.loadModel(fmDeco, mWallpaper.getContext(),
                    "models/deco-" + getCurrentDeco().getModelName() + "-" + getCurrentStone().getName());
            fmDeco.setDiffuseID(
                    getGLLoader().loadETC1Texture("textures/" + getCurrentDeco().getTextureName())
            );
        }

        fmDust = new FullModel(mWallpaper.getContext(), "models/quad_dust");
        fmDust.setDiffuseID(getGLLoader().loadETC1Texture("textures/dust.pkm"));

        fmVignette = new FullModel(mWallpaper.getContext(), "models/vignette-round-vntao");

        // Runs after the scene resources are loaded, so the overlay is ready before drawObjects
        // can draw it in preview mode.
        settingsOverlay.initialize();
        if (bDebug)
            Log.d(TAG, " ============================================ Loading time:" + (System.currentTimeMillis() - tm_start) + " ms.");
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // If neither manual nor auto rotation is on, yaw is forced to 0 every frame.
        if (bRotation || bAutoRotate) {

            // With only auto-rotation on, the impulse is reset every frame to 2/speed and then
            // decays. At speed 1 it starts at 2 and, with a 30 ms frame, decays to 1.9, which is
            // still above the floor of 1.
            if (!bRotation && bAutoRotate)
                rotationImpulse = 2.f / autoRotationSpeed;

            // Impulse decays over time down to the auto-rotation speed (or to a stop).
            if (rotationImpulse != -1f && rotationImpulse != 1f) {
                // Decay factor 1 - dt/600: a 30 ms frame multiplies the impulse by 0.95. The floor
                // is 1/speed. At speed 1 the impulse lands on exactly ±1, which the condition
                // above then skips. At speed 2 the floor is 0.5, which is reclamped on each frame.
                rotationImpulse *= (1.0f - (System.currentTimeMillis() - lastFrameTime)/600.f);
                if (Math.abs(rotationImpulse) < (1.f / autoRotationSpeed)) {
                    if (!bAutoRotate) {
                        rotationImpulse = 0f;
                    } else {
                        if (rotationImpulse < 0) {
                            rotationImpulse = -(1.f / autoRotationSpeed);
                        } else {
                            rotationImpulse = (1.f / autoRotationSpeed);
                        }
                    }
                }
            }

            // Caps the magnitude at 40, so changeSpeed with a speed below 1, for example 40/0.5 =
            // 80, is cut back to 40.
            if (Math.abs(rotationImpulse) > ROTATION_IMPULSE) {
                if (rotationImpulse < 0) {
                    rotationImpulse = -ROTATION_IMPULSE;
                } else {
                    rotationImpulse = ROTATION_IMPULSE;
                }
            }

            // Yaw is in degrees; a 30 ms frame at impulse 40 adds 30/350*40, about 3.43 degrees.
            angleYaw += (System.currentTimeMillis() - lastFrameTime) / 350.f * rotationImpulse;
        } else {
            angleYaw = 0;
        }

        float angleDelta = anglePitch - currentPitch;
        if (Math.abs(angleDelta) > 0.5f) {
            // Moves by dt*|delta|/1000 toward anglePitch, a rate equal to the gap per second. Gaps
            // of 0.5 or less are left alone.
            currentPitch += (System.currentTimeMillis() - lastFrameTime) / (1000.f/Math.abs(angleDelta)) * java.lang.Math.signum(angleDelta);
        }

        updateRotations();
        super.onDrawFrame(unused);
    }

    /**
     * Called before the base class draws, so positionCamera in drawObjects sees this frame's
     * pitch.
     */
    private void updateRotations() {
        if (bRotation || bAutoRotate) {
            // Wraps at 1 so the value works as a phase for sin(2*pi*pitch) in positionCamera. With
            // rotation off the fixed 0.5 gives sin(pi) = 0, a camera height of 210.
            anglePitch = (anglePitch + (System.currentTimeMillis() - lastFrameTime)/ rotationSpeedPitch) % 1.f;
        } else {
            anglePitch = 0.5f;
        }
        // Phase in [0,1) that drawObjects turns into radians for the dust wander.
        dustRotation = (dustRotation + (System.currentTimeMillis() - lastFrameTime)/ rotationSpeedDust) % 1.f;
    }

    private long startTimeMillis;

    @Override
    protected void drawObjects() {

        // Every 3,000,000 ms (50 minutes) the timing window and frame counter restart.
        if (System.currentTimeMillis() - startTimeMillis > 3000000) {
            startTimeMillis = System.currentTimeMillis();
            framesCount = 0L;
        }

        GLES20.glClearColor(0.f, 0.f, 0.f, 1.0f);
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

        // Blending is disabled here because the vignette pass at the end of the previous frame
        // leaves it enabled.
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        positionCamera(anglePitch);

        // Culling is off only for the decoration, so both faces of its geometry are drawn.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        if (bDeco) {
            shaderDiffuse.use();
            setTexture2D(0, fmDeco.getDiffuseID(), shaderDiffuse.getSTexture());
            drawDiffuseVBOTranslatedRotatedScaled(shaderDiffuse, fmDeco, 0, 0, 0,
                    0, 0, 0, 1, 1, 1);
        }

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        // fmStackB is drawn with the same bound light map on unit 1 as fmStackA.
        shaderPebble.use();
        setTexture2D(1, fmStackA.getLightMapID(), shaderPebble.getsLM());
        GLES20.glUniform4f(shaderPebble.getLightDir(),
                getCurrentStone().getLightDirection().x,
                getCurrentStone().getLightDirection().y,
                getCurrentStone().getLightDirection().z, 0);

        GLES20.glUniform1f(shaderPebble.getSpecularPower(), getCurrentGlossParamA().getSpecularPower());
        GLES20.glUniform4f(shaderPebble.getSpecularColor(),
                getCurrentGlossParamA().getSpecularColor().r,
                getCurrentGlossParamA().getSpecularColor().g,
                getCurrentGlossParamA().getSpecularColor().b,
                1.f
        );

        // Together with the second switch: First draws both stacks with A's texture and gloss,
        // Second draws both with B's, and Both gives each stack its own. The First branch further
        // down leaves gloss A in place because nothing changed it.
        switch (stonesVariety) {
            case First:
            case Both:
                setTexture2D(0, fmStackA.getDiffuseID(), shaderPebble.getSTexture());
                GLES20.glUniform1f(shaderPebble.getDiffuseScale(), getCurrentStoneTypeA().getScale() * getCurrentStone().getDiffuseScale());
                break;
            case Second:
                setTexture2D(0, fmStackB.getDiffuseID(), shaderPebble.getSTexture());
                GLES20.glUniform1f(shaderPebble.getDiffuseScale(), getCurrentStoneTypeB().getScale() * getCurrentStone().getDiffuseScale());
                GLES20.glUniform1f(shaderPebble.getSpecularPower(), getCurrentGlossParamB().getSpecularPower());
                GLES20.glUniform4f(shaderPebble.getSpecularColor(),
                        getCurrentGlossParamB().getSpecularColor().r,
                        getCurrentGlossParamB().getSpecularColor().g,
                        getCurrentGlossParamB().getSpecularColor().b,
                        1.f
                );
                break;
        }
        // Both stacks use identity placement; only the gyroscope term in calculateMVPMatrix
        // rotates them.
        drawPebbleVBOTranslatedRotatedScaled(shaderPebble, fmStackA, 0, 0, 0,
                0, 0, 0, 1, 1, 1);

        switch (stonesVariety) {
            case Second:
            case Both:
                setTexture2D(0, fmStackB.getDiffuseID(), shaderPebble.getSTexture());
                GLES20.glUniform1f(shaderPebble.getDiffuseScale(), getCurrentStoneTypeB().getScale() * getCurrentStone().getDiffuseScale());
                GLES20.glUniform1f(shaderPebble.getSpecularPower(), getCurrentGlossParamB().getSpecularPower());
                GLES20.glUniform4f(shaderPebble.getSpecularColor(),
                        getCurrentGlossParamB().getSpecularColor().r,
                        getCurrentGlossParamB().getSpecularColor().g,
                        getCurrentGlossParamB().getSpecularColor().b,
                        1.f
                );
                break;
            case First:
                setTexture2D(0, fmStackA.getDiffuseID(), shaderPebble.getSTexture());
                GLES20.glUniform1f(shaderPebble.getDiffuseScale(), getCurrentStoneTypeA().getScale() * getCurrentStone().getDiffuseScale());
                break;
        }
        drawPebbleVBOTranslatedRotatedScaled(shaderPebble, fmStackB, 0, 0, 0,
                0, 0, 0, 1, 1, 1);

        shaderLM.use();
        setTexture2D(0, fmGround.getDiffuseID(), shaderLM.getSTexture());
        setTexture2D(1, fmGround.getLightMapID(), shaderLM.getSLM());
        GLES20.glUniform1f(shaderLM.getDiffuseScale(), getCurrentFloor().getDiffuseScale());

        drawLMVBOTranslatedRotatedScaled(shaderLM, fmGround, 0, 0, 0,
                0, 0, 0, 1, 1, 1);

        // Blend ONE, ONE_MINUS_SRC_COLOR brightens what is behind each sprite. Depth writes are
        // off so the sprites still depth-test against the scene but do not hide one another.
        if (bDust) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR );
            GLES20.glDepthMask(false);

            shaderDust.use();

            setTexture2D(0, fmDust.getDiffuseID(), shaderDust.getsTexture());

            // Buffers and attribute pointers are set once here; drawSnowflakeVBO depends on this
            // and only uploads matrices and issues the draw.
            bindBuffers(fmDust);
            GLES20.glEnableVertexAttribArray(shaderDust.getaPosition());
            GLES20.glEnableVertexAttribArray(shaderDust.getaTextureCoord());

            GLES20.glVertexAttribPointer(shaderDust.getaPosition(),
                    3,
                    GLES20.GL_FLOAT, false,
                    20, 0);

            GLES20.glVertexAttribPointer(shaderDust.getaTextureCoord(),
                    2,
                    GLES20.GL_FLOAT, false,
                    20, 12);

            for (int i=0; i<DUST_COUNT; i++) {
                // Rebuilds mVMatrix before each sprite, since drawSnowflakeVBO derives its matrix
                // by copying mVMatrix.
                positionCamera(anglePitch);

                // Each particle wanders up to 15 units around its fixed offset, with the index
                // shifting its phase. Z uses the same expression as X, so dustDz always equals
                // dustDx.
                float dustDx = (float) (Math.sin(dustRotation * 6.283185f + i) * DUST_WANDER);
                float dustDy = (float) (Math.cos(dustRotation * 6.283185f - i) * DUST_WANDER);
                float dustDz = (float) (Math.sin(dustRotation * 6.283185f + i) * DUST_WANDER);
                // Cycles through 0, 0.125, ..., 0.875; for example, i = 10 gives 2/8 = 0.25.
                float dustOffset = ((i % 8) * (1/8.0f));

                GLES20.glUniform1f(shaderDust.getScale(), 1.f);
                GLES20.glUniform1f(shaderDust.getSpriteOffset(), dustOffset);
                GLES20.glUniform4f(shaderDust.getColor(), 0.22f, 0.22f, 0.22f, 1.0f);
                drawSnowflakeVBO(fmDust,
                        dustXOffset[i] + dustDx,
                        dustYOffset[i] + dustDy,
                        dustZOffset[i] + dustDz);
            }

            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthMask(true);
        }

        // Blend ZERO, SRC_COLOR multiplies the framebuffer by the vignette color. It is drawn
        // after the scene so it darkens everything beneath it.
        if (bDrawVignette) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc( GLES20.GL_ZERO, GLES20.GL_SRC_COLOR );

            shaderVertexVignette.use();
            GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.45f, 0.45f, 0.45f, 1);
            GLES20.glUniform4f(shaderVertexVignette.getColor1(), 1.f, 1.f, 1.f, 1);
            drawVertexColorVignette(fmVignette);
        }

        // The settings overlay is drawn last, only in preview, so the vignette does not darken it.
        WallpaperService.Engine engine = getEngine();
        if (engine != null && engine.isPreview()) {
            settingsOverlay.drawOverlay(shaderDiffuse);
        }
    }

    /**
     * Uses mOrthoMatrix rather than the camera matrices, so the vignette stays fixed to the
     * screen.
     */
    protected void drawVertexColorVignette(FullModel fm) {
        bindBuffers(fm);

        GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());

        // 36-byte vertices: position as three floats at byte 0, and one shading value read from
        // byte 32, the ninth float.
        int stride = 36;
        GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(),
                3,
                GLES20.GL_FLOAT, false,
                stride, 0);

        GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(),
                1,
                GLES20.GL_FLOAT, false,
                stride, 32);

        GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);
        // The count is getNumTriangles() * 3 index entries, read as 16-bit indices. So one model can
        // address at most 65536 vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumTriangles() * 3, GLES20.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * Layout for position plus one UV set: 5 floats = 20 bytes per vertex, with the UV at byte 12.
     */
    protected void setAttribsIDiffuseVT(IDiffuseShader shader) {
        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());

        GLES20.glVertexAttribPointer(shader.getRm_Vertex(),
                3,
                GLES20.GL_FLOAT, false,
                20, 0);

        GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(),
                2,
                GLES20.GL_FLOAT, false,
                20, 12);
    }

    /**
     * Layout for position, UV and normal: 8 floats = 32 bytes per vertex, with the UV at byte 12
     * and the normal at byte 20.
     */
    protected void setAttribsIDiffuseVTN(PebbleShader shader) {
        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES20.glEnableVertexAttribArray(shader.getRm_Normal());

        GLES20.glVertexAttribPointer(shader.getRm_Vertex(),
                3,
                GLES20.GL_FLOAT, false,
                32, 0);

        GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(),
                2,
                GLES20.GL_FLOAT, false,
                32, 12);

        GLES20.glVertexAttribPointer(shader.getRm_Normal(),
                3,
                GLES20.GL_FLOAT, false,
                32, 20);
    }

    /**
     * Builds MVP = projection * view * model. The model applies translation, then scale, then
     * rotations about X, Y and Z. The gyroscope term adds to the Y rotation, so every object drawn
     * through here turns with the device.
     */
    @Override
    public void calculateMVPMatrix(float dx, float dy, float dz,
            float rx, float ry, float rz,
            float sx, float sy, float sz) {

        // Gyroscope adds extra rotation around the Y axis.
        float rotDelta = 0.f;
        if (bGyro) {
            // Maps the sensor Y rotation to a signed angle; for example, a reading of pi gives
            // -25.
            rotDelta = sensorsHelper.getRotY() / 6.2831855f * -50f;
        }

        Matrix.setIdentityM(mMMatrix, 0);

        Matrix.setRotateM (mMMatrix, 0, 0.f, 1.f, 0, 0);

        rotateMatrix(mMMatrix, 0, 0f, 0f, 1f, 0f);

        Matrix.translateM(mMMatrix, 0, dx, dy, dz);

        Matrix.scaleM(mMMatrix, 0, sx, sy, sz);

        rotateMatrix(mMMatrix, 0, rx, 1f, 0f, 0f);

        rotateMatrix(mMMatrix, 0, ry + rotDelta, 0f, 1f, 0f);

        rotateMatrix(mMMatrix, 0, rz, 0f, 0f, 1f);

        // mMVPMatrix is first V*M and is then multiplied on the left by the projection.
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
    }

    private float[] mInvMatrix = new float[16];
    private float[] mProjInvMatrix = new float[16];

    /**
     * Besides MVP, the pebble shader gets the inverse view and inverse projection matrices.
     */
    protected void drawPebbleVBOTranslatedRotatedScaled(PebbleShader shader, FullModel fm, float dx, float dy, float dz,
                                                      float rx, float ry, float rz,
                                                      float sx, float sy, float sz) {
        bindBuffers(fm);

        setAttribsIDiffuseVTN(shader);

        calculateMVPMatrix(dx, dy, dz, rx, ry, rz, sx, sy, sz);

        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        Matrix.setIdentityM(mInvMatrix, 0);
        invertMatrix(mInvMatrix, 0, mVMatrix, 0);
        GLES20.glUniformMatrix4fv(shader.getMatViewInverse(), 1, false, mInvMatrix, 0);

        Matrix.setIdentityM(mProjInvMatrix, 0);
        invertMatrix(mProjInvMatrix, 0, mProjMatrix, 0);
        GLES20.glUniformMatrix4fv(shader.getProjInverseMatrix(), 1, false, mProjInvMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumTriangles() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Starts from the view matrix alone and translates in world space, so the sprite sits at (dx,
     * dy, dz) with no model rotation and no gyroscope term. Projection goes in a separate uniform.
     */
    protected void drawSnowflakeVBO(FullModel fm, float dx, float dy, float dz) {
        for (int i = 0; i < 16; i++) {
            mMVPMatrix[i] = mVMatrix[i];
        }

        Matrix.translateM(mMVPMatrix, 0, dx, dy, dz);

        GLES20.glUniformMatrix4fv(shaderDust.getWorldView(), 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(shaderDust.getProjection(), 1, false, mProjMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumTriangles() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Draws the ground through calculateMVPMatrix, so the ground shares the stones' gyroscope
     * rotation.
     */
    protected void drawLMVBOTranslatedRotatedScaled(IDiffuseScaledLMShader shader, FullModel fm, float dx, float dy, float dz,
            float rx, float ry, float rz,
            float sx, float sy, float sz) {
        bindBuffers(fm);

        setAttribsILM_VTL(shader);

        calculateMVPMatrix(dx, dy, dz, rx, ry, rz, sx, sy, sz);
        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumTriangles() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * 28-byte vertices: position at byte 0, diffuse UV at byte 12, light-map UV at byte 20.
     */
    private void setAttribsILM_VTL(IDiffuseScaledLMShader shader) {
        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord1());

        GLES20.glVertexAttribPointer(shader.getRm_Vertex(),
                3,
                GLES20.GL_FLOAT, false,
                28, 0);

        GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(),
                2,
                GLES20.GL_FLOAT, false,
                28, 12);

        GLES20.glVertexAttribPointer(shader.getRm_TexCoord1(),
                2,
                GLES20.GL_FLOAT, false,
                28, 20);
    }

    /**
     * Used for the decoration; the caller must have set the shader in use and bound its texture.
     */
    protected void drawDiffuseVBOTranslatedRotatedScaled(IDiffuseShader shader, FullModel fm, float dx, float dy, float dz,
                                                         float rx, float ry, float rz,
                                                         float sx, float sy, float sz) {
        bindBuffers(fm);
        setAttribsIDiffuseVT(shader);

        calculateMVPMatrix(dx, dy, dz, rx, ry, rz, sx, sy, sz);

        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumTriangles() * 3, GLES20.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * The pitch argument only matters without the gyroscope. In both modes the camera looks at (0,
     * 0, -10) with Z as up.
     */
    protected void positionCamera(double pitch) {
        if (bGyro) {

            // X rotation is clamped to [0.15, 1.8] radians, about 8.6 to 103.1 degrees.
            float angleX = clamp(sensorsHelper.getRotX(), 0.15f, 1.8f)/3.1415927f*180.f;
            float angleY = sensorsHelper.getRotZ()/3.1415925f*180.f;

            // Adds the device Z rotation to the animated yaw, in degrees, kept within the range
            // (-360, 360).
            float angleYTotal = (angleYaw + angleY) % 360;

            pointCameraPosition.x = 0;
            pointCameraPosition.y = 0;

            float yawRadians = angleYTotal/360.f * 6.283185f;

            // Camera moves closer as the device tilts.
            float camTargetDistance = 207.f - angleX * 2.f;
            pointCameraPosition.x = camTargetDistance * (float) Math.sin(yawRadians);
            pointCameraPosition.y = camTargetDistance * (float) Math.cos(yawRadians);
            pointCameraPosition.z = 180.f;

            Matrix.setIdentityM(mVMatrix, 0);
            Matrix.setLookAtM(mVMatrix, 0,
                    pointCameraPosition.x, pointCameraPosition.y, pointCameraPosition.z,
                    0, 0,-10.f,
                    0.0f, 0.0f, 1.0f);
        }
        else
        {
            float cameraHeight = 0.f;
            // Tilt without the accelerometer swings the height over 210 ± 40, from 170 to 250;
            // otherwise the camera sits at height 0.
            if (bTilt && !bAccelerometer) {
                cameraHeight = (float) (Math.sin(2 * Math.PI * pitch) * 40.0) + 210.f;
            } else {
                cameraHeight = 0.f;
            }

            pointCameraPosition.x = 0;
            pointCameraPosition.y = 0;
            pointCameraPosition.z = cameraHeight;

            float x = (float) Math.sin(angleYaw / 360.f * 6.283185f);
            float y = (float) Math.cos(angleYaw / 360.f * 6.283185f);

            // A fixed orbit radius of 180 around the origin, with angleYaw in degrees converted to
            // radians.
            pointCameraPosition.x = x * 180.f;
            pointCameraPosition.y = y * 180.f;


            Matrix.setIdentityM(mVMatrix, 0);
            Matrix.setLookAtM(mVMatrix, 0,
                    pointCameraPosition.x, pointCameraPosition.y, pointCameraPosition.z,
                    0, 0,-10.f,
                    0.0f, 0.0f, 1.0f);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        super.onSurfaceChanged(unused, width, height);

        // Restarts the counters drawObjects resets every 50 minutes.
        startTimeMillis = System.currentTimeMillis();
        framesCount = 0L;

        // Guards against a zero height; for example, 1080x1920 gives an aspect of 0.5625 and takes
        // the portrait branch.
        float aspect = (height > 0) ? (float)width/(float)height : 1.f;

        // A narrower field of view in landscape, a wider one in portrait. The near plane is 30 and
        // the far plane is 3000.
        if (width >= height) {
            setFOV(mProjMatrix, 35.f, aspect, 30, 3000);
        } else {
            setFOV(mProjMatrix, 65.f, aspect, 30, 3000);
        }

        GLES20.glClearColor(0.f, 0.f, 0.f, 1.0f);

        screenWidth = width;
        screenHeight = height;

        // Resets the frame clock so the first frame after a surface change does not see a long
        // time gap in its rotation math.
        lastFrameTime = System.currentTimeMillis();

        if (bGyro)
            sensorsHelper.start();
    }

    private int screenWidth;
    private int screenHeight;

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);

        // The color, gloss, stone and floor setters set this flag, so the cache is cleared when a
        // new surface is created. setDeco does not set it.
        if (bCleanUpCache) {
            clearCache();
            bCleanUpCache = false;
        }

    }

    @Override
    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Sets a signed kick of 40/speed toward the sign of the argument; for example, 20 at speed 2.
     * onDrawFrame caps it at 40 and lets it decay.
     */
    public void changeSpeed(float orientationCoefY) {
        if (orientationCoefY < 0)
            rotationImpulse = -ROTATION_IMPULSE / autoRotationSpeed;
        else
            rotationImpulse = ROTATION_IMPULSE / autoRotationSpeed;
    }

    private float batteryLevel = 1f;
    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public void setOrientationCoeffY(float yOrientationCoef) {
        super.setOrientationCoeffY(yOrientationCoef);
        // A coefficient of 0.5 maps to 0. A coefficient of 0 would give 90 and is clamped to 85,
        // and 1 would give -90 and is clamped to -10.
        anglePitch = clamp(-(yOrientationCoef - 0.5f) * 180.f, -10.f, 85.f);
    }

    public void setAccelerometer(boolean bAccelerometer) {
        this.bAccelerometer = bAccelerometer;
    }

    /**
     * Nulls both stacks and the decoration, since their models and light maps depend on the stone
     * choice. Ground light maps depend on it too, through the cache flag.
     */
    public void setStonesFigure(int id) {
        currentStone = id;
        bCleanUpCache = true;

        fmStackA = null;
        fmStackB = null;
        fmDeco = null;
    }

    public void setFloor(int id) {
        currentFloor = id;
        bCleanUpCache = true;

        fmGround = null;
    }

    private Prefs.StonesVariety stonesVariety = Prefs.StonesVariety.Both;

    public void setStonesColorA(int id) {
        currentStoneTextureA = id;
        bCleanUpCache = true;
    }

    public void setStonesColorB(int id) {
        currentStoneTextureB = id;
        bCleanUpCache = true;
    }

    public void setSwapColors(Boolean bSwapColors) {
        this.bSwapColors = bSwapColors;
    }

    public void setStonesVariety(Prefs.StonesVariety stonesVariety) {
        this.stonesVariety = stonesVariety;
    }

    /**
     * A negative id switches decoration off. currentDeco keeps the negative value, but
     * getCurrentDeco is only called while bDeco is true.
     */
    public void setDeco(int id) {
        currentDeco = id;
        bDeco = (id >= 0);

        fmDeco = null;
    }

    public void setStonesGlossinessA(int id) {
        currentGlossParamA = id;
        bCleanUpCache = true;
    }

    public void setStonesGlossinessB(int id) {
        currentGlossParamB = id;
        bCleanUpCache = true;
    }

    public void setDust(boolean bDust) {
        this.bDust = bDust;
    }

    public void setAutoRotate(boolean bAutoRotate) {
        this.bAutoRotate = bAutoRotate;
    }

    public void setSpeed(float speed) {
        this.autoRotationSpeed = speed;
    }

    public void setRotation(Boolean bRotation) {
        this.bRotation = bRotation;
    }

    public void setDrawVignette(Boolean drawVignette) {
        bDrawVignette = drawVignette;
    }

    @Override
    public void pause() {
        super.pause();

        // Always stops the sensors, even when the gyroscope is off.
        sensorsHelper.stop();
    }

    @Override
    public void resume() {
        super.resume();

        if (bGyro)
            sensorsHelper.start();
    }

    /**
     * Switching off stops the sensors right away. Switching on does not start them; that waits for
     * the next resume or surface change.
     */
    public void setGyro(boolean aGyro) {
        bGyro = aGyro;
        if (!bGyro)
            sensorsHelper.stop();
    }

    /**
     * Horizontal home-screen offsets have no effect on this scene.
     */
    @Override
    public void setXOffset(float xOffset) {

    }
}
