/*
 * Runs the app's activities under Robolectric and checks what they do. The launcher hands off to
 * the live-wallpaper picker, and the settings screens write into the same SharedPreferences file
 * the renderer reads. The variety setting maps stored strings to enum values, and About shows the
 * version or, when opened by the share action, starts a chooser with a store link. Each test
 * builds its activity through the full setup lifecycle, then reads results back through
 * Hosts.preferences or Robolectric's shadows.
 */
package org.nortavo.livewallpaperstonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private static final String PACKAGE = "org.nortavo.livewallpaperstonesfree";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensThePickerOnThisWallpaper() {
        // setup runs the activity through to resumed, so Main's onCreate has already run and any
        // activity it started is queued on the shadow.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker must be aimed at this package's Wallpaper class, not merely opened.
        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Wallpaper"),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The launcher must also be finishing, so it leaves no screen of its own behind.
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsScreenSavesToTheFileTheWallpaperReads() {
        // Nothing writes to this file, so every getter reading it returns its built-in default;
        // comparing those defaults with the real file shows the screen stored the same values.
        SharedPreferences none = context.getSharedPreferences("none", Context.MODE_PRIVATE);
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        // This is the package-named file that Hosts.preferences opens, and the screen is expected
        // to have saved there.
        SharedPreferences file = Hosts.preferences();
        // Opening the screen stores its defaults: they must be the readers' own.
        assertEquals(Prefs.getFloor(none), Prefs.getFloor(file));
        assertEquals(Prefs.getStonesFigure(none), Prefs.getStonesFigure(file));
        assertEquals(Prefs.getStonesColorA(none), Prefs.getStonesColorA(file));
        assertEquals(Prefs.getStonesColorB(none), Prefs.getStonesColorB(file));
        assertEquals(Prefs.getDeco(none), Prefs.getDeco(file));
        assertEquals(Prefs.getSpeed(none), Prefs.getSpeed(file));
        assertEquals(Prefs.getAutoRotate(none), Prefs.getAutoRotate(file));
        assertEquals(Prefs.getAntialiasing(none), Prefs.getAntialiasing(file));

        ((ListPreference) prefs.findPreference(Prefs.OPT_FLOOR)).setValue("2");
        ((CheckBoxPreference) prefs.findPreference(Prefs.OPT_GYRO)).setChecked(true);
        // Setting a value through the preference object writes it to the file, so the getter sees
        // 2 immediately, without any commit from the test.
        assertEquals(2, Prefs.getFloor(file));
        assertTrue(Prefs.getGyro(file));
        // Each listed key must have a preference on the screen; the key is the assertion message,
        // so a failure names the missing one.
        for (String key : new String[]{Prefs.OPT_STONES_FIGURE, Prefs.OPT_STONECOLOR_A, Prefs.OPT_STONEGLOSS_A,
                Prefs.OPT_STONECOLOR_B, Prefs.OPT_STONEGLOSS_B, Prefs.OPT_SWAP, Prefs.OPT_VARIETY, Prefs.OPT_DECO,
                Prefs.OPT_DUST, Prefs.OPT_VIGNETTE, Prefs.OPT_ROTATE, Prefs.OPT_AUTOROTATE, Prefs.OPT_SPEED,
                Prefs.OPT_DOUBLETAP, Prefs.OPT_ANTIALIASING}) {
            assertNotNull(key, prefs.findPreference(key));
        }
    }

    @Test
    public void varietyMapsItsStoredNumbers() {
        SharedPreferences file = Hosts.preferences();
        // The test expects "1" and "2" to pick a single variety, while "0" and an out-of-range "7"
        // both give Both.
        String[] stored = {"0", "1", "2", "7"};
        Prefs.StonesVariety[] expected = {Prefs.StonesVariety.Both, Prefs.StonesVariety.First,
                Prefs.StonesVariety.Second, Prefs.StonesVariety.Both};
        for (int i = 0; i < stored.length; i++) {
            file.edit().putString(Prefs.OPT_VARIETY, stored[i]).commit();
            assertEquals(expected[i], Prefs.getVariety(file));
        }
        file.edit().putString(Prefs.OPT_VARIETY, "both").commit();
        // A non-numeric value is not replaced by a default; reading it must throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Prefs.getVariety(file));
    }

    @Test
    public void dreamSettingsScreenHasTheDreamsOwnKeys() {
        // The daydream screen shares the file but has its own set of keys: the interactive switch
        // and the floor are there, the double-tap option is not.
        DreamPrefs prefs = Robolectric.buildActivity(DreamPrefs.class).setup().get();
        ((CheckBoxPreference) prefs.findPreference(Prefs.OPT_INTERACTIVE)).setChecked(true);
        assertTrue(Prefs.getInteractive(Hosts.preferences()));
        assertNotNull(prefs.findPreference(Prefs.OPT_FLOOR));
        assertNull(prefs.findPreference(Prefs.OPT_DOUBLETAP));
    }

    @Test
    public void aboutShowsTheVersionAndNoUpgrade() {
        // Opened with the ABOUT action, About must start nothing, unlike the launch with the share
        // intent further down.
        About about = Robolectric.buildActivity(About.class, new Intent(PACKAGE + ".ABOUT")).setup().get();
        List<String> texts = new ArrayList<>();
        collectTexts(about.getWindow().getDecorView(), texts);
        // texts.toString() is the message, so a failure prints every text found; the second check
        // searches the joined string, so the phrase also counts when it sits inside a longer text.
        assertTrue(texts.toString(), texts.contains("Version 3.4"));
        assertFalse(texts.toString(), texts.toString().contains("full version"));
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void shareEntryOffersTheStoreLink() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        // The share entry is found by its action anywhere in the preference tree, then resolved
        // through the package manager, which shows the manifest routes that action to About.
        Intent entry = findIntent(prefs.getPreferenceScreen(), PACKAGE + ".SHARE_APP");
        assertEquals(PACKAGE + ".About",
                context.getPackageManager().resolveActivity(entry, 0).activityInfo.name);
        assertNotNull(findIntent(prefs.getPreferenceScreen(), PACKAGE + ".ABOUT"));

        // Launching About with that same intent must start a chooser wrapping an ACTION_SEND
        // intent.
        About about = Robolectric.buildActivity(About.class, entry).setup().get();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the end of the text is fixed: it must finish with the store query for this package,
        // whatever comes before it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + PACKAGE));
    }

    /**
     * Searches depth first and returns the first match in screen order, or null when no preference
     * carries the action. A nested group's own intent is never checked, only its children's
     * intents.
     */
    private static Intent findIntent(PreferenceGroup group, String action) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Intent intent = preference instanceof PreferenceGroup
                    ? findIntent((PreferenceGroup) preference, action) : preference.getIntent();
            if (intent != null && action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text in tree order, descending through groups; any other leaf view
     * adds nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
