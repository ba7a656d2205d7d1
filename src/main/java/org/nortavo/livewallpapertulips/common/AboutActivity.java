/*
 * Builds the about screen in code rather than from a layout resource. It is a vertical list of the
 * app's label and version name. When isFullVersion() is false, a line is added that opens the
 * store page for getFullVersionPackageName().
 */
package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the app's name and version, and a link to the full version's store page when this is not
 * the full version.
 */
public abstract class AboutActivity extends Activity {

    protected abstract String getFullVersionPackageName();

    protected abstract Boolean isFullVersion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Turns 16 density-independent pixels into device pixels, so at density 2.0 the padding is
        // 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(this);
        name.setTextSize(22);
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        layout.addView(name);

        TextView version = new TextView(this);
        // The app's own package is looked up, so its name should always be found; a failure
        // becomes an unchecked exception that ends onCreate.
        try {
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        layout.addView(version);

        // The Boolean is unboxed here, so isFullVersion() must not return null.
        if (!isFullVersion()) {
            TextView upgrade = new TextView(this);
            upgrade.setText("Get the full version");
            upgrade.setPadding(0, padding, 0, 0);
            // The market scheme asks the device's store app for the listing of that package.
            upgrade.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getFullVersionPackageName()))));
            layout.addView(upgrade);
        }
        setContentView(layout);
    }
}
