/*
 * Opens an HTML page from the app assets in a WebView that is built in code. The page name comes
 * from the Helper.INTENT_HELP_CONTENT extra, and an optional anchor comes from the
 * Helper.INTENT_HELP_SECTION extra. The up button finishes the screen. Like About, it sets
 * Helper.mainActivityInBackground on resume and clears it on pause.
 */
package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the help page named by the extra "helpContent" ("help" or "wifiscan") from the assets and,
 * with the extra "helpSection", opens it at that section.
 */
public class Help extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        String url = "file:///android_asset/" + getIntent().getStringExtra(Helper.INTENT_HELP_CONTENT) + ".html";
        String section = getIntent().getStringExtra(Helper.INTENT_HELP_SECTION);
        // Without a section, the page opens at its top.
        if (section != null)
            url += "#" + section;

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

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
