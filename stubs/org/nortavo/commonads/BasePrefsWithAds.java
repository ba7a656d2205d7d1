/*
 * Stand-in for the ads library's settings activity. Ads are a service that is not rebuilt here:
 * this is a plain PreferenceActivity that shows no ad.
 */
package org.nortavo.commonads;

import android.preference.PreferenceActivity;

public abstract class BasePrefsWithAds extends PreferenceActivity {

    /**
     * The ad unit the real library would show; the stand-in shows none.
     */
    protected abstract String getAdUnitId();
}
