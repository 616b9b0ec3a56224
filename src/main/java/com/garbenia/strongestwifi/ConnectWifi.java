/*
 * Lists nearby access points of networks that Helper.isOwnWifi accepts, leaving out the one in
 * use, and connects to the tapped one through a single new network suggestion. scanWifi and the
 * one-shot wifiReceiver follow a register, scan and unregister cycle that keeps unknownWifis and
 * the labels in arrayList index-aligned. A tap sets Helper.manualSwitchInProgress and pauses scans
 * through the pauseScans and scansPausedAuto preferences, state that ConnectivityActionReceiver
 * reads when the old connection drops. It then calls Helper.removeAllSuggestions, adds a
 * suggestion for the tapped SSID and BSSID, and closes the activity.
 */
package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ConnectWifi extends Activity {

    private int size = 0;
    private ListView listView;
    private Button buttonHelp;
    private Button buttonScan;
    private ArrayList<ScanResult> unknownWifis = new ArrayList<ScanResult>();
    private ArrayAdapter adapter;
    private ArrayList<String> arrayList = new ArrayList<String>();
    private ArrayList<String> arrayList2 = new ArrayList<String>();
    private WifiManager wifiManager;
    private List<ScanResult> results;
    private List<WifiNetworkSuggestion> configuredWifis;
    private int selectedResult = -1;
    /**
     * Set only while wifiReceiver waits for results; onPause unregisters only then, and onResume
     * restarts a scan lost to a pause.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_wifi);

        //app bar
        ActionBar actionbar = getActionBar();
        if (actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.activity_title_connectwifi));

        buttonScan = (Button) findViewById(R.id.scanBtn);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanWifi();
            }
        });

        buttonHelp = (Button) findViewById(R.id.helpBtn);
        buttonHelp.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.wifiList);
        listView.setEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                // Row i matches unknownWifis entry i because onReceive fills both lists in one
                // order.
                selectedResult = i;
                // Lowercased because getSecurity matches lowercase tokens only.
                String cap = unknownWifis.get(selectedResult).capabilities.toLowerCase();
                String ssid = unknownWifis.get(selectedResult).SSID;
                String bssid = unknownWifis.get(selectedResult).BSSID;
                String security = getSecurity(cap);

                Helper.writeDebug("Manually selected network: " + ssid + " (" + bssid + "), " + security);

                // The flag and both pause preferences are set before the connection changes.
                // ConnectivityActionReceiver then treats the disconnect this switch causes as part
                // of it and keeps scans paused.
                Helper.manualSwitchInProgress = true;
                Helper.savePref(ConnectWifi.this, "pauseScans", true);
                Helper.savePref(ConnectWifi.this, "scansPausedAuto", true);
                Helper.startRepeatedScan(ConnectWifi.this, false);

                Helper.writeDebug("MANUALLY CONNECTED, SCANS PAUSED");
                Helper.setNotification(ConnectWifi.this, false);

                Helper.removeAllSuggestions();
                addSuggestion(ssid, bssid, security);

                finish();
            }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configuredWifis = wifiManager.getNetworkSuggestions();

        // Only shows a warning; Wi-Fi is not switched on here.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, "WiFi is disabled ... We need to enable it",
                    Toast.LENGTH_LONG).show();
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

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A scan still pending at the last pause lost its receiver there, so it starts again.
        if (!receiverRegistered && !listView.isEnabled())
            scanWifi();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            receiverRegistered = false;
        }
    }

    private void scanWifi() {
        listView.setVisibility(View.INVISIBLE);
        listView.setEnabled(false);
        arrayList.clear();
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered = true;
        wifiManager.startScan();
        Toast.makeText(this, "Scanning ...", Toast.LENGTH_SHORT).show();
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The current connection is read first so that the access point already in use can be
            // left out of the list.
            CurrentConnectionParams params = new CurrentConnectionParams();
            params.read(ConnectWifi.this);

            results = wifiManager.getScanResults();

            unknownWifis.clear();
            configuredWifis = wifiManager.getNetworkSuggestions();

            arrayList.clear();
            arrayList2.clear();
            unregisterReceiver(this);
            receiverRegistered = false;

            for (ScanResult result : results) {
                // Skips networks Helper.isOwnWifi rejects, entries with an empty SSID and entries
                // with an empty BSSID.
                if (!Helper.isOwnWifi(configuredWifis, result.SSID) || result.SSID.equals("") || result.BSSID.equals(""))
                    continue;

                boolean isCurrent = false;
                // Matched on the raw BSSID_ORIG, not BSSID, because CurrentConnectionParams may
                // have replaced BSSID with an alias; other access points of the same network stay
                // selectable.
                if (result.SSID.equals(params.name) && result.BSSID.equals(params.BSSID_ORIG))
                    isCurrent = true;

                if (!isCurrent) {
                    unknownWifis.add(result);
                    arrayList2.add(result.SSID);
                }
            }

            for (ScanResult result : unknownWifis) {
                String apName = result.SSID;
                String apBssid = result.BSSID;
                arrayList.add(getAPName(apName, apBssid));
            }

            adapter.notifyDataSetChanged();
            listView.setEnabled(true);
            listView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Maps a lowercased capabilities string to one label by the first test that matches: wep, then
     * eap, then wpa, then wapi, else NONE. Because eap is tested before wpa, [wpa2-eap-ccmp][ess]
     * gives EAP. [wpa2-psk-ccmp][ess] passes the wpa test and then becomes WPA2, and a string
     * holding both wpa2 and wpa3 yields WPA2 because wpa2 is tested first.
     */
    private String getSecurity(String cap) {
        String security = "NONE";

        if (cap.contains("wep")) {
            security = "WEP";

        } else if (cap.contains("eap")) {
            security = "EAP";

        } else if (cap.contains("wpa")) {
            security = "WPA";

            if (cap.contains("wpa2")) {
                security = "WPA2";

            } else if (cap.contains("wpa3")) {
                security = "WPA3";
            }

        } else if (cap.contains("wapi")) {
            security = "WAPI";

        } else {
            security = "NONE";
        }

        return security;
    }

    /**
     * Builds one suggestion with priority 0. The BSSID is pinned only when Helper.isBSSID accepts
     * it, since MacAddress.fromString throws IllegalArgumentException on malformed text.
     */
    private void addSuggestion(String ssid, String bssid, String security) {
        Helper.writeDebug("Manual suggestion: " + ssid + " (" + bssid + "), " + security);

        WifiNetworkSuggestion.Builder suggestionBuilder = new WifiNetworkSuggestion.Builder();
        suggestionBuilder.setSsid(ssid);
        if (Helper.isBSSID(bssid))
            suggestionBuilder.setBssid(MacAddress.fromString(bssid));

        // try to get password from template
        WifiNetworkSuggestion wSuggestion = Helper.getNetworkFromTemplate(ssid);
        // A passphrase is copied only when a template exists and holds one. WPA3 uses the WPA3
        // setter; every other label, including NONE, WEP, EAP and WPA, goes to the WPA2 setter.
        // Without a template the suggestion carries no passphrase.
        if (wSuggestion != null && security != null) {
            String pw = wSuggestion.getPassphrase();
            if (pw != null) {
                if (security.equals("WPA2")) {
                    suggestionBuilder.setWpa2Passphrase(pw);
                } else if (security.equals("WPA3")) {
                    suggestionBuilder.setWpa3Passphrase(pw);
                } else { // try as WPA2
                      suggestionBuilder.setWpa2Passphrase(pw);
                }
            }
        }

        suggestionBuilder.setPriority(0);

        WifiNetworkSuggestion finalSuggestion = suggestionBuilder.build();
        List<WifiNetworkSuggestion> list = new ArrayList<WifiNetworkSuggestion>();
        list.add(finalSuggestion);

        WifiManager wMgr = (WifiManager) MyApp.getAppCtx().getSystemService(Context.WIFI_SERVICE);
        int status = wMgr.addNetworkSuggestions(list);

        // A failed status is only logged, and the caller finishes the activity regardless.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS){
            Helper.writeDebug("MANUAL SUGGESTION FAILED, STATUS=" + status);
        }
    }

    /**
     * Same label format as the alias screen: the SSID first, then the alias with the BSSID in
     * parentheses, or BSSID: followed by the address.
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
