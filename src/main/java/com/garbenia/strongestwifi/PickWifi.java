/*
 * Lets the user add nearby networks as WiFi network suggestions. scanWifi hides the list,
 * registers wifiReceiver and starts a scan. The receiver unregisters itself, filters the results
 * into unknownWifis and the parallel display list, and shows the list again. A tap stores the row
 * position in selectedResult, getSecurity classifies that network, and the tap handler either
 * refuses it, adds it with no password or asks for one through showPWDialog, which then calls
 * addNetwork. addNetwork registers the suggestion under a name from Helper.getNewNetID, saves that
 * name's link to the scanned SSID and rescans three seconds later.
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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PickWifi extends Activity {

    private WifiManager wifiManager;
    private List<ScanResult> results;

    /**
     * Refreshed on every scan result; isConfiguredNetwork searches it to hide networks that
     * already have a suggestion.
     */
    private List<WifiNetworkSuggestion> configuredWifis;
    private ListView listView;

    private int size = 0;

    private Button buttonScan;
    private Button buttonHelp;

    /**
     * One ScanResult per listed row, index-aligned with arrayList, so a row position is also an
     * index into this list.
     */
    private ArrayList<ScanResult> unknownWifis = new ArrayList<ScanResult>();
    private ArrayAdapter adapter;
    private ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * SSIDs already taken during the current result pass, used only to drop further access points
     * that share an SSID.
     */
    private ArrayList<String> arrayList2 = new ArrayList<String>();

    /**
     * Row position of the tapped network, or -1 when nothing is selected; reset on every scan
     * result so an index into an older list is not reused.
     */
    private int selectedResult=-1;
    /**
     * True from registerReceiver in scanWifi until the receiver is unregistered, which tells
     * onPause and onResume whether a scan is pending.
     */
    private boolean receiverRegistered=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_wifi);

        ActionBar actbar = getActionBar();
        if(actbar!=null)
            actbar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.activity_title_addwifi));

        buttonScan = (Button) findViewById(R.id.scanBtn);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanWifi();
            }
        });

        buttonHelp= (Button) findViewById(R.id.helpBtn);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PickWifi.this, Help.class);
                intent.putExtra("helpContent", "wifiscan");
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.wifiList);
        // The list stays disabled until results arrive; onResume treats the disabled state as a
        // scan that has not completed.
        listView.setEnabled(false);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PickWifi.this.selectedResult=position;

                String security=getSecurity();
                // EAP, WEP and plain WPA are refused with a message; WPA2, WPA3 and WAPI go on to
                // the password dialog.
                if (security.equals("EAP") || security.equals("WEP") || security.equals("WPA")){
                    showMessageDialog(PickWifi.this, getString(R.string.addwifi_eapnotsupported),false);
                }
                else if (security.equals("NONE")) {
                    // Open networks need no passphrase, so the suggestion is added at once.
                    addNetwork(security,null);
                }
                else
                    showPWDialog(security);
            }
        });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configuredWifis=wifiManager.getNetworkSuggestions();

        // check WiFi state if it's enabled
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(
                    this,
                    "WiFi is disabled ... We need to enable it",
                    Toast.LENGTH_LONG).show();
        }

        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, arrayList);
        listView.setAdapter(adapter);

        scanWifi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case android.R.id.home:

                this.finish();
                break;
        }
        return true;
    }


    public void onResume(){
        super.onResume();
        // A scan still pending at the last pause lost its receiver there, so it starts again.
        if (!receiverRegistered && !listView.isEnabled())
            scanWifi();

    }

    @Override
    public void onPause(){
        super.onPause();
        if (receiverRegistered) {
            try
            {
                // Unregistering is guarded because the receiver may no longer be registered; the
                // flag is cleared either way so onResume starts a fresh scan.
                unregisterReceiver(wifiReceiver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            receiverRegistered=false;
        }

    }

    // Receives scan results and lists the networks that are not added yet
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            results = wifiManager.getScanResults();
            unknownWifis.clear();
            configuredWifis=wifiManager.getNetworkSuggestions();

            arrayList.clear();
            arrayList2.clear();
            PickWifi.this.selectedResult = -1;

            // The receiver removes itself after the first result broadcast, so each scanWifi call
            // produces exactly one list refresh.
            unregisterReceiver(this);
            receiverRegistered=false;

            for (ScanResult r : results) {
                // Skips networks that already have a suggestion, SSIDs already listed in this
                // pass, and hidden networks with an empty SSID; only the first access point per
                // name is kept, so two results named the same give one row.
                if (!isConfiguredNetwork(r.SSID)&&!arrayList2.contains(r.SSID) && !r.SSID.equals("")) {
                    unknownWifis.add(r);
                    arrayList2.add(r.SSID);
                }
            }

            for (ScanResult r : unknownWifis) {
                String arrayItem=r.SSID;
                // Frequencies are in MHz: a 5180 MHz channel gets the " (5 GHz)" suffix, a 2437
                // MHz one does not.
                if (r.frequency>=5000){
                    arrayItem+=" (5 GHz)";
                }
                arrayList.add(arrayItem);
            }

            adapter.notifyDataSetChanged();

            listView.setEnabled(true);
            listView.setVisibility(View.VISIBLE);
            // After the first completed scan the help screen opens once, and the stored flag keeps
            // it from opening again.
            if (!Helper.getPref(PickWifi.this, "addwifi_message_shown", false)){

                Intent helpIntent = new Intent(PickWifi.this, Help.class);
                helpIntent.putExtra("helpContent", "wifiscan");
                startActivity(helpIntent);

                Helper.savePref(PickWifi.this, "addwifi_message_shown", true);
            }

        }
    };

    private void scanWifi() {
        listView.setVisibility(View.INVISIBLE); //Let's hide the list until the scan is completed
        listView.setEnabled(false);
        arrayList.clear();
        // The receiver is registered before startScan so a fast result broadcast is not missed.
        registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered=true;
        wifiManager.startScan();
        Toast.makeText(this, "Scanning ...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the selected network's capabilities string to one label by first match, so the order of
     * the tests matters. For example, "[WPA2-EAP-CCMP]" contains "eap" and yields EAP before any
     * WPA test is reached. "[WPA2-PSK-CCMP]" yields WPA2 and "[WPA-PSK-TKIP]" yields WPA. A string
     * with none of the keywords yields NONE. selectedResult must be a valid index into
     * unknownWifis.
     */
    private String getSecurity(){
        ScanResult scanResult=unknownWifis.get(PickWifi.this.selectedResult);
        String cap=scanResult.capabilities.toLowerCase();
        if (cap.contains("wep"))
            return "WEP";
        else if (cap.contains("eap"))
            return "EAP";
        else if (cap.contains("wpa"))
            if (cap.contains("wpa2"))
                return "WPA2";
            else if (cap.contains("wpa3"))
                return "WPA3";
            else
                return "WPA";
        else if (cap.contains("wapi"))
            return "WAPI";
        else
            return "NONE";


    }

    public void addNetwork(String security,String password){

        if (PickWifi.this.selectedResult==-1) return;

        ScanResult scanResult = unknownWifis.get(PickWifi.this.selectedResult);

        //Generate the new SSID template name (unique for each network)
        String networkID=scanResult.SSID;
        // The suggestion is registered under this generated name, not the scanned SSID; the
        // mapping saved after a successful add links it back to the scanned network.
        String nName = Helper.getNewNetID();

        // Create the network suggestion
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
        builder.setSsid(nName);
        builder.setPriority(0);
        // WPA2, WPA3 and WAPI get a passphrase; other security types build the suggestion without
        // one.
        if(security.equals("WPA2"))
            builder.setWpa2Passphrase(password);
        else if(security.equals("WPA3"))
            builder.setWpa3Passphrase(password);
        else if(security.equals("WAPI"))
            builder.setWapiPassphrase(password);
        WifiNetworkSuggestion networkSuggestion = builder.build();

        final List<WifiNetworkSuggestion> list = new ArrayList();
        list.add(networkSuggestion);

        final WifiManager manager =
                (WifiManager) getSystemService(Context.WIFI_SERVICE);
        int status = manager.addNetworkSuggestions(list);

        // Check status code from status:
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            // On failure the numeric status from addNetworkSuggestions is shown and no mapping is
            // saved.
            Helper.showMessageDialog(this, getString(R.string.addwifi_failed) + ". Error Code: " + status);
        } else {
            // Stores the link from the generated name to the scanned SSID, which
            // isConfiguredNetwork reads back through Helper.loadNetworkPrefs to keep this network
            // out of later lists.
            Helper.saveNetworkPrefs(nName, networkID);
        }

        final Handler handler = new Handler();
        // Runs whether or not the add succeeded; the rescan after 3000 ms rebuilds the list from
        // the updated suggestions.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanWifi();
            }
        }, 3000);

    }


    void showPWDialog(final String security){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title shows the selected network's SSID above the password prompt.
        builder.setTitle(unknownWifis.get(PickWifi.this.selectedResult).SSID+"\n"+this.getString(R.string.addwifi_enterpw));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        final CheckBox cb = new CheckBox(this);
        cb.setText(this.getString(R.string.addwifi_showpw));

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (b)
                    input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(20, 30, 20, 0);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params2.setMargins(20, 30, 10, 30);

        layout.addView(input,params);
        layout.addView(cb,params2);

        builder.setView(layout);
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is passed on unchanged, including an empty string.
                String pw=input.getText().toString();
                addNetwork(security,pw);
            }
        });
        builder.setNegativeButton(this.getString(R.string.addwifi_cancel), null);

        builder.show();
    }

    /**
     * Returns true as soon as one current suggestion maps to netname. Each suggestion's SSID is
     * stripped of quote characters and looked up through Helper.loadNetworkPrefs before the
     * compare.
     */
    private boolean isConfiguredNetwork(String netname){
        boolean ret=false;

        for(int i=0;i<configuredWifis.size();i++) {
            WifiNetworkSuggestion wc = configuredWifis.get(i);
            if (wc != null) {
                String ssid = wc.getSsid();
                if (ssid != null) {
                    String ssid2 = Helper.loadNetworkPrefs(ssid.replace("\"", ""));
                    if (ssid2.equals(netname)) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Shows a one-button message; OK closes the activity only when finish is true, and cancelling
     * just dismisses the dialog.
     */
    public void showMessageDialog(Context context,String message,final boolean finish) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (finish) finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }
                )
                .show();
    }
}
