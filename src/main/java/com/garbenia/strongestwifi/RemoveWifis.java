/*
 * Lets the user choose added networks and delete them. At creation it reads the app's network
 * suggestions and keeps those whose SSID starts with "___SSID-PREFIX___". Each kept SSID is turned
 * into its stored display name through Helper.loadNetworkPrefs, and the names are shown as
 * checkboxes sorted case-insensitively. On save, each checked name has its prefixed suggestion
 * removed by removeTemplateWithSSID and any plain suggestion with that SSID removed by
 * removeAllSuggestionsWithSSID, then the activity closes.
 */
package com.garbenia.strongestwifi;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoveWifis extends Activity {

    private String mode="";


    private LinearLayout apListLl;

    private List<WifiNetworkSuggestion> knownApList;
    private ArrayList<String> sortedSsids; // sorted SSIDs
    /**
     * Checkboxes are added in the same order as sortedSsids, and deleteNetworks reads checkbox i
     * as the choice for name i.
     */
    private ArrayList<CheckBox> apCbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_wifis);

        setTitle(getString(R.string.activity_title_remove_wifi));
        if (mode!=null) {
            if (mode.equals("exclude"))
                setTitle(getString(R.string.excluded_window_title));
            else if (mode.equals("sleep"))
                setTitle(getString(R.string.sleep_window_title));
        }

        apListLl = (LinearLayout) findViewById(R.id.apListLl);
        apCbs = new ArrayList<CheckBox>();
        getKnownWifiList();

    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused without its About entry.
        menu.removeItem(R.id.menu_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                finish();
                return true;
            // Save deletes the checked networks before closing; Cancel closes without changes.
            case R.id.menu_save:
                deleteNetworks();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Retrieves a list of known AP and sets checkboxes.
    private void getKnownWifiList() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // With WiFi off or no WifiManager the window stays empty and sortedSsids stays null, so
        // deleteNetworks then does nothing.
        if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
            knownApList=wifiMgr.getNetworkSuggestions();
        } else {
            return;
        }
        if (knownApList==null) return;

        sortedSsids = new ArrayList<String>();
        for(int i=0; i<knownApList.size(); i++) {
            WifiNetworkSuggestion wificonfig = knownApList.get(i);
            String ssid = wificonfig.getSsid();
            if(ssid==null) continue;
            // Only suggestions under the prefix are listed, and their stored name rather than the
            // prefixed SSID is shown and sorted, so "beta" and "Alpha" appear as "Alpha", "beta".
            if (ssid.startsWith("___SSID-PREFIX___")){
                String ssid2 = Helper.loadNetworkPrefs(ssid);
                sortedSsids.add(ssid2);
            }

        }
        if(sortedSsids != null) {
            // sort SSIDs by name
            Collections.sort(sortedSsids, String.CASE_INSENSITIVE_ORDER);

            // Adds each network SSID to the layout window and sets checkboxes
            for(int i=0; i<sortedSsids.size(); i++) {
                CheckBox acb = new CheckBox(this); // define a new checkbox
                String ssidStr = sortedSsids.get(i);
                if (ssidStr!=null) {
                    acb.setText(ssidStr); // set name of the SSID
                    apCbs.add(acb); // add checkbox to the list
                    apListLl.addView(acb); // add checkbox to the layout window
                }

            }
        }
    }

    // deletes the selected networks
    private void deleteNetworks(){

        if (sortedSsids != null) {
            // look for checked AP
            for(int i=0; i<sortedSsids.size(); i++) {
                if(apCbs.get(i).isChecked()) {
                    // removes the networks with this SSID if checked
                    String sname=sortedSsids.get(i);
                    removeTemplateWithSSID(sname);
                    removeAllSuggestionsWithSSID(sname);
                }
            }


        }

    }

    private void removeTemplateWithSSID(String ssid) {
        String networkID = Helper.getNetworkIdFromSSID(ssid);
        // When Helper.getNetworkIdFromSSID returns "___**not|available**___", the suggestion name
        // is rebuilt as "___SSID-PREFIX___" followed by the display name.
        if (networkID.equals("___**not|available**___")) networkID = "___SSID-PREFIX___" + ssid;

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiNetworkSuggestion> configuredWifis = wifiMgr.getNetworkSuggestions();

        List<WifiNetworkSuggestion> templates = new ArrayList<>();


        // Takes only the first suggestion whose SSID equals the resolved name exactly.
        for (int j = 0; j < configuredWifis.size(); j++) {
            WifiNetworkSuggestion wc = configuredWifis.get(j);
            String ssidn = wc.getSsid();
            if (ssidn != null && ssidn.equals(networkID)) {
                templates.add(wc);
                break;
            }
        }

        if (templates.size()>0) {
            int status = wifiMgr.removeNetworkSuggestions(templates);
            // Check status code from status:
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                //failed to remove network
            } else {
                // Stored preferences for the removed suggestion are cleared only after a
                // successful removal; on failure they are kept.
                for (int k = 0; k < templates.size(); k++) {
                    // remove new SSID prefs
                    Helper.removeNetworkPrefs(templates.get(k).getSsid());
                }
            }
        }
    }

    /**
     * Removes, in one call, every suggestion without the prefix whose SSID equals the display
     * name; the returned status is not checked.
     */
    private void removeAllSuggestionsWithSSID(String ssid) {

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiNetworkSuggestion> configuredWifis = wifiMgr.getNetworkSuggestions();

        List<WifiNetworkSuggestion>suggs=new ArrayList<>();


        for (int j = 0; j < configuredWifis.size(); j++) {
            WifiNetworkSuggestion wc = configuredWifis.get(j);
            String ssidn = wc.getSsid();
            if (ssidn != null) {
                if (!ssidn.startsWith("___SSID-PREFIX___")) { // other SSIDs
                    if (ssidn.equals(ssid)) {
                        suggs.add(wc);
                    }
                }
            }
        }

        if (suggs.size()>0) {
            wifiMgr.removeNetworkSuggestions(suggs);
        }
    }

}
