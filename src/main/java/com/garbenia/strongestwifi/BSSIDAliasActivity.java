/*
 * Lets the user attach a free-text alias to each nearby access point, keyed by its BSSID. scanWifi
 * hides and disables the list, registers wifiReceiver and starts a scan. The receiver removes
 * itself on the first results broadcast, fills nearWifis and the labels in arrayList in the same
 * order, and shows the list again. A tap stores the row index in selectedResult and opens
 * nameDialog, whose OK button saves or clears the alias and rebuilds only that row. A disabled
 * list also marks a scan still waiting for results, and onResume uses that to restart a scan lost
 * to a pause.
 */
package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BSSIDAliasActivity extends Activity {

    /**
     * Raw ArrayAdapter over arrayList; the ListView only shows a change to that list after
     * notifyDataSetChanged.
     */
    private ArrayAdapter adapter;
    private Button buttonScan;
    private WifiManager wifiManager;
    private ListView listView;
    /**
     * Row i of arrayList always describes entry i here, and nameDialog relies on that alignment
     * through selectedResult.
     */
    private ArrayList<ScanResult> nearWifis = new ArrayList<ScanResult>();
    private ArrayList<String> arrayList = new ArrayList<String>();
    private List<ScanResult> results;
    private List<WifiNetworkSuggestion> configuredWifis;
    /**
     * Row index of the last tapped entry, -1 until the first tap; the dialog code reads nearWifis
     * and arrayList at this index.
     */
    private int selectedResult = -1;
    /**
     * True only from registration in scanWifi until removal in onReceive or onPause, so onPause
     * unregisters only while a scan is still pending.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bssid_alias);

        //app bar
        ActionBar actionbar = getActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.alias_title));

        // Here this preference only picks the header text; the receiver reads it again for each
        // result set, so a change applies from the next scan.
        boolean useOnlyOwnWifis = Helper.getPref(this, "useOnlyOwnWifis", false);
        String headerStr = getString(useOnlyOwnWifis ? R.string.alias_listview_header_own : R.string.alias_listview_header_std);
        headerStr += "\n" + getString(R.string.alias_taptoedit);
        ((TextView) findViewById(R.id.alias_listview_header)).setText(headerStr);

        buttonScan = (Button) findViewById(R.id.aliasScanBtn);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanWifi();
            }
        });

        listView = (ListView) findViewById(R.id.aliasWifiList);
        // Stays disabled until the first results arrive, so no row can be tapped before nearWifis
        // is filled.
        listView.setEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                selectedResult = i;
                nameDialog();
            }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configuredWifis = wifiManager.getNetworkSuggestions();

        if (!wifiManager.isWifiEnabled()) {
            // Scanning needs Wi-Fi on. Apps may not switch it on themselves since Android 10, so
            // then the Wi-Fi panel asks the user, and onResume scans again when it closes.
            if (!wifiManager.setWifiEnabled(true))
                startActivity(new Intent(Settings.Panel.ACTION_WIFI));
        }

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                                   arrayList);
        listView.setAdapter(adapter);

        scanWifi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        // Returns true for every item; only Home acts, by closing the activity.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.mainActivityInBackground = true;
        // A scan still pending at the last pause lost its receiver there, so it starts again.
        if (!receiverRegistered && !listView.isEnabled())
            scanWifi();
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.mainActivityInBackground = false;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards the call and the catch only logs it; the flag is cleared
        // either way.
        if (receiverRegistered) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            receiverRegistered = false;
        }
        Helper.setNotification(this, false);
        Helper.updateWidget(this);
    }

    /**
     * Old rows are cleared before the scan without notifying the adapter, because the list stays
     * hidden and disabled until onReceive refreshes it.
     */
    private void scanWifi() {
        listView.setVisibility(View.INVISIBLE);
        listView.setEnabled(false);
        arrayList.clear();
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered = true;
        // If no results broadcast follows, the list stays hidden until the scan button is pressed
        // or a pause and resume restart the scan.
        wifiManager.startScan();
        Toast.makeText(this, getString(R.string.alias_scanning), Toast.LENGTH_SHORT).show();
    }

    /**
     * One-shot handler: it unregisters itself on the first broadcast, so each scanWifi call
     * produces a single refresh.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            results = wifiManager.getScanResults();

            nearWifis.clear();
            boolean useOnlyOwnWifis = Helper.getPref(c, "useOnlyOwnWifis", false);
            configuredWifis = wifiManager.getNetworkSuggestions();

            arrayList.clear();
            unregisterReceiver(this);
            receiverRegistered = false;

            for (ScanResult result : results) {
                // Entries without a BSSID are dropped because the BSSID is the alias key.
                if (result.BSSID == null)
                    continue;
                boolean include = false;
                // All networks are listed, or with useOnlyOwnWifis only those that Helper.isOwnWifi
                // accepts against the current suggestions.
                if (!useOnlyOwnWifis || Helper.isOwnWifi(configuredWifis, result.SSID))
                    include = true;
                if (include) {
                    nearWifis.add(result);
                }
            }

            // Runs after the filter, so arrayList gets exactly one label per entry of nearWifis,
            // in the same order.
            for (ScanResult result : nearWifis) {
                String apName = result.SSID;
                String apBssid = result.BSSID;
                arrayList.add(getAPName(apName, apBssid));
            }

            adapter.notifyDataSetChanged();
            listView.setEnabled(true);
            listView.setVisibility(View.VISIBLE);
        }
    };

    void nameDialog() {
        // Prefills the field with the stored alias, if any, so pressing OK without editing keeps
        // it.
        String apAliasName = Helper.getPref(this, nearWifis.get(selectedResult).BSSID, null);
        String title = nearWifis.get(selectedResult).SSID + "\nBSSID: " + nearWifis.get(selectedResult).BSSID;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        input.setHint(R.string.alias_edit_placeholder);

        if (apAliasName != null) {
            input.setText(apAliasName);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 30, 20, 0);
        final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(20, 30, 10, 30);

        ll.addView(input, lp);
        alertDialog.setView(ll);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String alias = input.getText().toString();
                // Saves under the row's BSSID, then rebuilds only this row, which now shows the
                // alias or falls back to the BSSID line.
                saveAlias(nearWifis.get(selectedResult).BSSID, alias);
                arrayList.set(selectedResult, getAPName(nearWifis.get(selectedResult).SSID, nearWifis.get(selectedResult).BSSID));
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
        // Cancel has no listener, so closing the dialog this way leaves the alias untouched.
        alertDialog.setNegativeButton(this.getString(R.string.addwifi_cancel), null);
        alertDialog.show();
    }

    /**
     * A non-empty alias is stored under the BSSID key in the wifi.prefs file. An empty one removes
     * the key, so clearing the field deletes the alias, and null does nothing. commit writes
     * synchronously, before the OK handler rebuilds the row.
     */
    private void saveAlias(String bssid, String alias) {
        if (alias == null)
            return;

        SharedPreferences.Editor editor = this.getSharedPreferences("wifi.prefs", Context.MODE_PRIVATE).edit();

        if (alias.length() > 0)
            editor.putString(bssid, alias);
        else
            editor.remove(bssid);

        editor.commit();
    }

    /**
     * Builds the two-line row label. Example: SSID Home and BSSID aa:bb:cc:dd:ee:ff with alias
     * Kitchen give Home, a line break, then Kitchen (aa:bb:cc:dd:ee:ff). Without an alias the
     * second line reads BSSID: aa:bb:cc:dd:ee:ff.
     */
    private String getAPName(String apName, String apBssid) {
        String apAliasName = Helper.getPref(this, apBssid, null);

        if (apAliasName != null)
            apName = apName + "\n" + apAliasName + " (" + apBssid + ")";
        else
            apName = apName + "\nBSSID: " + apBssid;

        return apName;
    }
}
