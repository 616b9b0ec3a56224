/*
 * Builds a text-only screen in code that shows the app name, the version from BuildConfig and the
 * about text. The action bar's up button closes it. Helper.mainActivityInBackground is set to true
 * on resume and back to false on pause.
 */
package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * App name, version and what the app does.
 */
public class About extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        TextView aboutTv = new TextView(this);
        // The padding is given in pixels, not dp.
        aboutTv.setPadding(32, 32, 32, 32);
        aboutTv.setText(getString(R.string.app_name) + "\n"
                + getString(R.string.about_version, BuildConfig.VERSION_NAME) + "\n\n"
                + getString(R.string.about_text));
        setContentView(aboutTv);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        // Returns true for every item, so the selection counts as handled even when it is not the
        // up button.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.mainActivityInBackground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.mainActivityInBackground = false;
    }
}
