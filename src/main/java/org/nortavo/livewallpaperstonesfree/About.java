/*
 * Customizes the shared about screen. It reports itself as the full version, and when launched
 * with this package's SHARE_APP action it also offers the app's store link for sharing.
 */
package org.nortavo.livewallpaperstonesfree;

import android.content.Intent;
import android.os.Bundle;

import org.nortavo.livewallpapertulips.common.AboutActivity;

public class About extends AboutActivity {

    @Override
    protected String getFullVersionPackageName() {
        return "";
    }

    @Override
    protected Boolean isFullVersion() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The action must equal the package name plus ".SHARE_APP". The chooser shares plain text
        // built from the package name and is titled after the activity; any other launch only
        // shows the about screen.
        if (intent.getAction().equals(getPackageName() + ".SHARE_APP")) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(share, getTitle()));
        }
    }
    
}
