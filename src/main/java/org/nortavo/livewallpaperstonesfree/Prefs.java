/*
 * Settings screen and the single reader of every wallpaper option. The activity binds its
 * preference layout to the shared-preferences file named PREFERENCES and stays registered as a
 * change listener from onCreate to onDestroy. The static getters let the wallpaper engine, the GL
 * view and the dream service read one option each from any SharedPreferences, falling back to a
 * private default when the key is absent. Boolean options are stored as booleans. List options are
 * stored as decimal strings and parsed to int on every read.
 */
package org.nortavo.livewallpaperstonesfree;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.nortavo.commonads.BasePrefsWithAds;

public class Prefs extends BasePrefsWithAds implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Which stones to show; getVariety maps the stored codes 0, 1 and 2 to Both, First and Second.
     */
    public enum StonesVariety {
        Both, First, Second
    }

    /**
     * Equals BuildConfig.APPLICATION_ID, which getPackageName() returns, so this is the same file
     * that Wallpaper and WallpaperGLSurfaceView open by package name.
     */
    public static final String PREFERENCES = "org.nortavo.livewallpaperstonesfree";

    /**
     * Each option pairs a public key, which the change listener in Wallpaper's engine switches on,
     * with a private default that only the getters below use.
     */
    public static final String OPT_ROTATE = "rotate";
    private static final boolean OPT_ROTATE_DEF = true;


    public static final String OPT_AUTOROTATE = "autorotate";
    private static final boolean OPT_AUTOROTATE_DEF = true;

    public static final String OPT_DOUBLETAP = "doubletap";
    private static final boolean OPT_DOUBLETAP_DEF = false;

    public static final String OPT_LIGHTS = "lights";
    private static final boolean OPT_LIGHTS_DEF = true;

    public static final String OPT_INTERACTIVE = "dream_interactive";
    private static final boolean OPT_INTERACTIVE_DEF = false;

    public static final String OPT_MARKS = "marks";
    private static final boolean OPT_MARKS_DEF = true;

    public static final String OPT_ANTIALIASING = "aa";
    private static final boolean OPT_ANTIALIASING_DEF = true;

    public static final String OPT_DECO = "deco";
    private static final String OPT_DECO_DEF = "-1";

    public static final String OPT_DUST = "dust";
    private static final boolean OPT_DUST_DEF = true;

    public static final String OPT_SWAP = "swap";
    private static final boolean OPT_SWAP_DEF = false;

    public static final String OPT_FLOOR = "floor";
    private static final String OPT_FLOOR_DEF = "5";

    public static final String OPT_STONES_FIGURE = "stones_figure";
    private static final String OPT_STONES_FIGURE_DEF = "0";

    public static final String OPT_STONECOLOR_A = "stones_color_a";
    private static final String OPT_STONECOLOR_A_DEF = "4";

    public static final String OPT_STONEGLOSS_A = "stones_gloss_a";
    private static final String OPT_STONEGLOSS_A_DEF = "0";

    public static final String OPT_STONECOLOR_B = "stones_color_b";
    private static final String OPT_STONECOLOR_B_DEF = "5";

    public static final String OPT_STONEGLOSS_B = "stones_gloss_b";
    private static final String OPT_STONEGLOSS_B_DEF = "0";

    public static final String OPT_VARIETY = "variety";
    private static final String OPT_VARIETY_DEF = "0";

    public static final String OPT_SPEED = "speed";
    private static final String OPT_SPEED_DEF = "1";

    public static final String OPT_VIGNETTE = "vignette";
    private static final boolean OPT_VIGNETTE_DEF = true;

    public static final String OPT_GYRO = "gyro";
    private static final boolean OPT_GYRO_DEF = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name is set before the layout is inflated so that the preference items read and
        // write PREFERENCES rather than the activity's default file.
        getPreferenceManager().setSharedPreferencesName(PREFERENCES);
        // Subclasses choose the layout through getSettingsResource; DreamPrefs points it at the
        // dream settings.
        addPreferencesFromResource(getSettingsResource());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Layout resource that onCreate loads. It can be overridden so the same option keys can be
     * shown with another layout.
     */
    protected int getSettingsResource()
    {
        return R.xml.settings;
    }

    @Override
    protected String getAdUnitId() { return "ca-app-pub-0000000000000000/0000000000"; }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy(), mirroring the registration after super.onCreate()
        // in onCreate.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    }

    public static boolean getLights(final SharedPreferences preferences) {
        return preferences.getBoolean(Prefs.OPT_LIGHTS, Prefs.OPT_LIGHTS_DEF);
    }

    public static boolean getInteractive(final SharedPreferences preferences) {
        return preferences.getBoolean(Prefs.OPT_INTERACTIVE, Prefs.OPT_INTERACTIVE_DEF);
    }

    public static boolean getAntialiasing(final SharedPreferences preferences) {
        return preferences.getBoolean(Prefs.OPT_ANTIALIASING, Prefs.OPT_ANTIALIASING_DEF);
    }

    public static boolean getMarks(final SharedPreferences preferences) {
        return preferences.getBoolean(Prefs.OPT_MARKS, Prefs.OPT_MARKS_DEF);
    }

    /**
     * List options are stored as strings, so each int getter parses the text. A stored value that
     * is not a decimal integer makes Integer.parseInt throw NumberFormatException. With nothing
     * stored, this returns 0.
     */
    public static int getStonesFigure(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_STONES_FIGURE, Prefs.OPT_STONES_FIGURE_DEF);
        return Integer.parseInt(value);
    }

    /**
     * An absent key yields the default "5", which parses to 5.
     */
    public static int getFloor(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_FLOOR, Prefs.OPT_FLOOR_DEF);
        return Integer.parseInt(value);
    }

    public static boolean getDoubleTap(final SharedPreferences preferences) {
        return preferences.getBoolean(Prefs.OPT_DOUBLETAP, Prefs.OPT_DOUBLETAP_DEF);
    }

    public static int getStonesColorA(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_STONECOLOR_A, Prefs.OPT_STONECOLOR_A_DEF);
        return Integer.parseInt(value);
    }

    public static int getStonesColorB(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_STONECOLOR_B, Prefs.OPT_STONECOLOR_B_DEF);
        return Integer.parseInt(value);
    }

    public static int getStonesGlossA(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_STONEGLOSS_A, Prefs.OPT_STONEGLOSS_A_DEF);
        return Integer.parseInt(value);
    }

    public static int getStonesGlossB(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_STONEGLOSS_B, Prefs.OPT_STONEGLOSS_B_DEF);
        return Integer.parseInt(value);
    }

    public static boolean getSwap(final SharedPreferences preferences) {
        return preferences.getBoolean(Prefs.OPT_SWAP, Prefs.OPT_SWAP_DEF);
    }

    /**
     * Maps the stored code to a variety: "1" gives First and "2" gives Second. "0", which is also
     * the default when the key is absent, gives Both, and so does any other integer such as "7".
     * Non-numeric text still throws from parseInt.
     */
    public static StonesVariety getVariety(final SharedPreferences preferences) {
        final String varString = preferences.getString(Prefs.OPT_VARIETY, Prefs.OPT_VARIETY_DEF);
        switch (Integer.parseInt(varString)) {
            case 0:
                return StonesVariety.Both;
            case 1:
                return StonesVariety.First;
            case 2:
                return StonesVariety.Second;
            default:
                return StonesVariety.Both;
        }
    }

    /**
     * An absent key returns -1 from the default "-1", and callers receive that value unchanged.
     */
    public static int getDeco(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_DECO, Prefs.OPT_DECO_DEF);
        return Integer.parseInt(value);
    }

    public static boolean getDust(final SharedPreferences preferences)
    {
        return preferences.getBoolean(Prefs.OPT_DUST, Prefs.OPT_DUST_DEF);
    }

    public static boolean getRotate(final SharedPreferences preferences)
    {
        return preferences.getBoolean(Prefs.OPT_ROTATE, Prefs.OPT_ROTATE_DEF);
    }

    public static boolean getAutoRotate(final SharedPreferences preferences)
    {
        return preferences.getBoolean(Prefs.OPT_AUTOROTATE, Prefs.OPT_AUTOROTATE_DEF);
    }

    /**
     * The default "1" parses to 1; Wallpaper passes the result straight to the renderer's
     * setSpeed.
     */
    public static int getSpeed(final SharedPreferences preferences) {
        final String value = preferences.getString(Prefs.OPT_SPEED, Prefs.OPT_SPEED_DEF);
        return Integer.parseInt(value);
    }

    public static boolean getVignette(final SharedPreferences preferences)
    {
        return preferences.getBoolean(Prefs.OPT_VIGNETTE, Prefs.OPT_VIGNETTE_DEF);
    }

    public static boolean getGyro(final SharedPreferences preferences)
    {
        return preferences.getBoolean(Prefs.OPT_GYRO, Prefs.OPT_GYRO_DEF);
    }
}
