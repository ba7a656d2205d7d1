/*
 * Settings screen that loads the dream settings layout instead of the wallpaper one.
 */
package org.nortavo.livewallpaperstonesfree;

public class DreamPrefs extends Prefs
{
    @Override
    protected int getSettingsResource()
    {
        return R.xml.dreamsettings;
    }
}
