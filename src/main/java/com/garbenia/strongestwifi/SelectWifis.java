/*
 * Shows a checkbox list of the app's saved network suggestions and returns the ticked names to the
 * caller. onCreate restores the mode and an earlier selection, from the saved state or, on first
 * launch, from the intent extras. It then builds the list with getKnownWifiList and ticks the
 * matching boxes with checkSelectedWifis. The selection travels as one string of names joined by
 * "<__>". createResultString builds that string both for Save, which returns it as the "wifis"
 * extra with RESULT_OK, and for onSaveInstanceState.
 */
package com.garbenia.strongestwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectWifis extends Activity {

	/**
	 * The selection from the caller or the saved state, with names separated by "<__>";
	 * checkSelectedWifis replaces it with a copy wrapped in separators.
	 */
	private String excludedWifisString = "";
	private List<WifiNetworkSuggestion> knownApList;
	private ArrayList<CheckBox> apCbs;
	private LinearLayout apListLl;
	/**
	 * Display names sorted case-insensitively; stays null when Wi-Fi is off or there are no
	 * suggestions, and apCbs is filled in this same order.
	 */
	private ArrayList<String> sortedSsids;
	private String mode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_wifis);

		if (savedInstanceState != null) {
			this.excludedWifisString = savedInstanceState.getString("wifis");
			this.mode = savedInstanceState.getString("mode");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				this.excludedWifisString = extras.getString("wifis");
				this.mode = extras.getString("mode");
			}
		}

		// "exclude" and "sleep" pick the window title; any other mode keeps the default title.
		if (this.mode != null) {
			if (this.mode.equals("exclude"))
				setTitle(getString(R.string.excluded_window_title));
			else if (this.mode.equals("sleep"))
				setTitle(getString(R.string.sleep_window_title));
		}

		apListLl = (LinearLayout) findViewById(R.id.apListLl);
		apCbs = new ArrayList<CheckBox>();

		// get available wifis
		getKnownWifiList();

		// check selected wifis
		if (this.excludedWifisString != null && this.excludedWifisString.length() > 0)
			checkSelectedWifis();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("wifis", createResultString());
		savedInstanceState.putString("mode", this.mode);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		menu.removeItem(R.id.menu_about);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			// Finishing without setResult leaves the result as RESULT_CANCELED, so no "wifis"
			// extra is returned.
			finish();
			return true;
		case R.id.menu_save:
			Intent result = new Intent((String) null, (Uri) null);
			result.putExtra("wifis", createResultString());
			setResult(RESULT_OK, result);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	// get saved wifis
	private void getKnownWifiList() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		if (wifiManager == null || !wifiManager.isWifiEnabled())
			return;

		knownApList = wifiManager.getNetworkSuggestions();

		if (knownApList == null) {
			return;
		}
		sortedSsids = new ArrayList<String>();

		final boolean useOnlyOwnWifis = Helper.getPref(SelectWifis.this, "useOnlyOwnWifis", false);

		for (int i = 0; i < knownApList.size(); i++) {
			String ssid = knownApList.get(i).getSsid();
			// Only suggestions whose SSID starts with the fixed prefix are listed, shown under the
			// name Helper.loadNetworkPrefs returns for them.
			if (ssid != null && ssid.startsWith("___SSID-PREFIX___")) {
				String proposedSsid = Helper.loadNetworkPrefs(ssid);
				sortedSsids.add(proposedSsid);
			}
		}

		if (sortedSsids != null) {
			Collections.sort(sortedSsids, String.CASE_INSENSITIVE_ORDER);

			for (int i2 = 0; i2 < sortedSsids.size(); i2++) {
				CheckBox CB = new CheckBox(this);
				String loadedSsid = sortedSsids.get(i2);

				if (loadedSsid != null) {
					CB.setText(loadedSsid);

					apCbs.add(CB);
					apListLl.addView(CB);
				}
			}
		}
	}

	private String createResultString() {

		StringBuilder result = new StringBuilder();

		if (sortedSsids != null) {
			String prefix = "";
			// The separator goes only between ticked names and quotes are removed: ticking Home
			// and "Office" (with quotes) gives Home<__>Office, and ticking nothing gives an empty
			// string.
			for (int i = 0; i < sortedSsids.size(); i++)
				if (apCbs.get(i).isChecked()) {
					result.append(prefix).append(sortedSsids.get(i).replace("\"", ""));
					prefix = "<__>";
				}
		}

		return result.toString();

	}

	private void checkSelectedWifis() {

		// Wrapping both the saved string and each name in separators makes contains() match whole
		// names only: "<__>Home<__>Office<__>" contains "<__>Home<__>" but not "<__>Hom<__>".
		this.excludedWifisString = "<__>" + this.excludedWifisString + "<__>";

		if (sortedSsids != null) {
			for (int i = 0; i < sortedSsids.size(); i++) {
				String ssid = "<__>" + sortedSsids.get(i).replace("\"", "") + "<__>";

				if (this.excludedWifisString.contains(ssid))
					apCbs.get(i).setChecked(true);

			}
		}

	}

}
