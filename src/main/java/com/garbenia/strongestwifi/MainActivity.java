/*
 * Loads the app's settings from the "wifi.prefs" preferences into fields and copies them onto
 * checkboxes, spinners, radio buttons and the on/off switch; when the user saves, it reads them
 * back from those widgets and writes them out. Listeners keep linked controls consistent: the two
 * sleep hours are pushed apart when they match, the 5 GHz cancel level is held at or below the min
 * level, and the mobile cancel percent is held at or above the switch percent. The switch starts
 * or stops WifiService and checks its state again after a delay. Picker activities return the
 * excluded and sleep network lists, and the folder picker returns the debug-log folder, all
 * through onActivityResult. Two receivers, registered in onResume and removed in onPause, refresh
 * the connection and auto-switch lines, and onResume also asks for location and notification
 * permissions.
 */
package com.garbenia.strongestwifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Only ownWifisTv is given this activity as its click listener, so onClick checks for that view
 * alone; every other clickable view gets its own anonymous listener in onCreate.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
    /**
     * Item ids for the two-entry context menu on the own-networks view, added in
     * onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int MENU_EDITWIFIS_ADD = 0;
    private static final int MENU_EDITWIFIS_REMOVE = 1;
    /**
     * Picker request codes for SelectWifis. onActivityResult tells results apart by request code
     * alone, so these must differ from OPEN_TREE_REQUEST_CODE.
     */
    private static final int EXCLUDED_WIFIS_PICKER_ID = 11;
    private static final int SLEEP_WIFIS_PICKER_ID = 12;
    private static final int SERVICE_STATE_CHECK_DELAY_MS = 2000;       //delay running check of service's state
    private static final int MY_PERMISSION_REQUEST_LOCATION = 112;      //request code when requesting permission for location
    private static final int MY_PERMISSION_REQUEST_STORAGE = 113;       //request code when requesting permission for storage
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 114;//request code when requesting permission for notifications (Android 13)
    private static final int OPEN_TREE_REQUEST_CODE = 91;               //request code when picking the SAF folder
    private static boolean locationPermissionAlreadyRequested = false;  //true when permission was requested (regardless the result)
    private static boolean notificationPermissionAlreadyRequested = false;   //same as locationPermissionAlreadyRequested but for notifications (Android 13+)
    private static boolean permissionCheckInProgress = false;           //true when permission check is in progress

    private boolean serviceStateChecked = false;            //true when service state is already set
    private Switch onOffSwitch;
    private boolean serviceEnabled = true;
    /**
     * These settings start at Helper or resource defaults; loadPrefs replaces them from
     * preferences on a fresh start, and savePrefs refreshes them from the widgets just before
     * writing.
     */
    private int signalPercent = Helper.SIGNAL_PERCENT;
    private String keepConnectionActivity = "";
    private int screenOnInterval = Helper.SCREEN_ON_INTERVAL;
    private int sleepScreenOnInterval = Helper.SLEEP_SCREEN_ON_INTERVAL;
    private int sleepStartHour = Helper.SLEEP_START_HOUR;
    private int sleepEndHour = Helper.SLEEP_END_HOUR;
    private boolean sleepModeEnabled = false;
    private boolean sleepTimeEnabled =true;
    private LinearLayout sleepmodeLl;
    private LinearLayout sleepTimeLl;
    private LinearLayout prefer5GHzLl;
    private LinearLayout prefer5GHzMinLl;
    private LinearLayout prefer5GHzCancelLl;
    private LinearLayout prefer5GHzAddLl;
    private CheckBox enableSleepmodeCheckBox;
    private CheckBox enableSleeptimeCheckBox;
    private CheckBox keepConnectionActivityCheckBox;
    private CheckBox showMacNbCheckBox;
    private CheckBox disableAutostartCheckBox;
    private CheckBox showAnimCheckBox;
    private CheckBox stopScanNoWifisCheckBox;
    private CheckBox prefer5GHzCheckBox;
    private CheckBox debugLogCheckBox;
    private Spinner signalPercentSpinner;
    TextView autoSwitchStatusTv;
    private Spinner prefer5GHzSpinner;
    private Spinner prefer5GHzMinSpinner;
    private Spinner prefer5GHzCancelSpinner;
    private Spinner noScanSignalLevelSpinner;
    private Spinner switchToMobileWifiPercentSpinner;
    private Spinner cancelMobileWifiPercentSpinner;
    private LinearLayout switchToMobileLl;
    private Spinner keepConnectionActivitySpinner;
    private Spinner screenOnIntervalSpinner;
    private Spinner sleepScreenOnIntervalSpinner;
    private Spinner sleepStartHourSpinner, sleepEndHoursSpinner;
    private CheckBox switchToMobileCheckBox;
    private CheckBox avoidPoorMobileCheckBox;
    private boolean showMacNB = false;
    private boolean disableAutostart = false;
    private boolean showAnim = true;
    private boolean stopScanNoWifis = false;
    /**
     * Checkbox flag for the 5 GHz feature, stored apart from the mode; loadPrefs also reads its
     * old stored value to derive a mode when no mode has been saved yet.
     */
    private boolean prefer5Ghz = false;
    /**
     * Holds one of the two prefvalue_prefer5GHzMode strings. onCreate treats any value other than
     * the min string as add mode, and savePrefs writes this field directly rather than reading the
     * radio group.
     */
    private String prefer5GHzMode = Helper.DEFAULT_PREFER_5GHZ_MODE;
    private int prefer5GhzPercent = Helper.DEFAULT_PREFER_5GHZ_PERCENT;
    private int prefer5GhzMinPercent = Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT;
    private int prefer5GhzCancelPercent = Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT;
    private int noScanSignalLevel = Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL;
    private boolean debugLog = false;
    private boolean switchToMobile = false;
    private boolean avoidPoorMobile = true;
    private int switchToMobileWiFiPercent = Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT;
    private int cancelMobileWiFiPercent = Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT;
    TextView ownWifisTv;
    TextView connectWifiTv;
    TextView signalCheckIntervalTv;
    TextView ownWifisHelpTv;
    TextView readHelpTv;
    TextView connectHelpTv;
    TextView searchHelpTv;
    TextView excludeTv;
    TextView sleepTv;
    TextView editAliasTv;
    /**
     * Comma-separated names built by getNetworkList on every resume. When it is empty, saving is
     * refused, the own-networks click goes straight to PickWifi, and the ConnectWifi link is left
     * out of the connection line.
     */
    String ownWifisString = new String();
    /**
     * Entries joined by "<__>" separators, as returned by SelectWifis; formatListString turns each
     * separator into a comma for display. These strings reach preferences only through savePrefs.
     */
    String excludedWifisString = new String();
    String sleepWifisString = new String();

    /**
     * Registered for the plain action "connectivity_changed" only between onResume and onPause, so
     * the connection line is refreshed only while the screen is in front.
     */
    private final BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCurrentConnectionTv();
        }
    };

    /**
     * Same pairing as the connectivity receiver, for "autoswitch_status_changed"; it redraws the
     * pause/resume link that the tap handler also toggles.
     */
    private final BroadcastReceiver autoSwitchStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setAutoSwitchStatus();
        }
    };

    /**
     * Order matters here. The restart status is handled first, views are looked up, the fields
     * come from loadPrefs or the bundle, the widgets are set from the fields, and only then are
     * listeners attached, so the initial setChecked calls do not fire the checkbox or switch
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Helper.prefsConversions();

       // service_restart_status drives a one-time notice. A negative value skips all of this, 0
       // only clears unconnected suggestions, and 1, 2 or 3 pick a reboot, update or killed
       // message. Any other positive value restarts the service with no message; for example, the
       // 4 written by saveAndExit leaves restartReasonResId at 0, so no dialog appears, the status
       // is reset to 0 and the service is started again.
       if (Helper.isServiceEnabled()) {
           int serviceRestarted = Helper.getPref(this, "service_restart_status", Helper.DEFAULT_SERVICE_RESTART_STATUS);
           if (serviceRestarted > -1) {
              Helper.removeUnconnectedSuggestions();
              if (serviceRestarted > 0) {
                  int restartReasonResId = 0;
                  if (serviceRestarted == 1)          //rebooted
                      restartReasonResId = R.string.service_restarted_message_rebooted;
                  else if (serviceRestarted == 2)     //updated
                      restartReasonResId = R.string.service_restarted_message_updated;
                  else if (serviceRestarted == 3)     //killed
                      restartReasonResId = R.string.service_restarted_message_killed;
                  // The dialog is shown only when fine location is already granted; otherwise it
                  // is skipped, but the status is still reset and the service is still restarted.
                  if (restartReasonResId > 0 &&
                          ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                      showServiceRestartedMessage(this, getString(restartReasonResId));
                  // Resetting to 0 means the next onCreate only clears suggestions and shows no
                  // message, so each notice appears once.
                  Helper.savePref(this, "service_restart_status", 0);
                  Helper.startWifiService(MyApp.getAppCtx(), true);
              }
           }
       }

        // On recreation from a bundle loadPrefs is skipped, so the keep-connection value stays at
        // this default and the checkbox and spinner below show the default rather than the stored
        // choice.
        keepConnectionActivity = getString(R.string.prefvalue_activity_default);
        Button saveButton = (Button)findViewById(R.id.saveBtn);
        signalPercentSpinner = (Spinner)findViewById(R.id.signalPercentSp);
        prefer5GHzSpinner = (Spinner)findViewById(R.id.prefer5GHzPercentSp);
        prefer5GHzMinSpinner = (Spinner)findViewById(R.id.prefer5GHzMinPercentSp);
        prefer5GHzCancelSpinner = (Spinner)findViewById(R.id.prefer5GHzCancelPercentSp);
        keepConnectionActivitySpinner = (Spinner)findViewById(R.id.keepConnectionActivitySp);
        screenOnIntervalSpinner = (Spinner)findViewById(R.id.intervalScreenOnSp);
        sleepScreenOnIntervalSpinner = (Spinner)findViewById(R.id.intervalSleepScreenOnSp);
        sleepStartHourSpinner = (Spinner)findViewById(R.id.sleepModeBeginSp);
        sleepEndHoursSpinner = (Spinner)findViewById(R.id.sleepModeEndSp);
        noScanSignalLevelSpinner = (Spinner)findViewById(R.id.noScanSignalLevelSp);
        switchToMobileWifiPercentSpinner = (Spinner)findViewById(R.id.switchToMobileWifiPercentSp);
        cancelMobileWifiPercentSpinner = (Spinner)findViewById(R.id.cancelMobileWifiPercentSp);
        enableSleepmodeCheckBox = (CheckBox)findViewById(R.id.sleepModeCb);
        enableSleeptimeCheckBox = (CheckBox)findViewById(R.id.sleepTimeCb);
        keepConnectionActivityCheckBox = (CheckBox)findViewById(R.id.keepConnectionActivityCb);
        showMacNbCheckBox = (CheckBox)findViewById(R.id.showMacNbCb);
        disableAutostartCheckBox = (CheckBox)findViewById(R.id.disableAutostartCb);
        showAnimCheckBox = (CheckBox)findViewById(R.id.showAnimCb);
        stopScanNoWifisCheckBox = (CheckBox)findViewById(R.id.stopScanNoWifisCb);
        prefer5GHzCheckBox = (CheckBox)findViewById(R.id.prefer5GHzCb);
        debugLogCheckBox = (CheckBox)findViewById(R.id.debugLogCb);
        switchToMobileCheckBox = (CheckBox)findViewById(R.id.switchToMobileCb);
        avoidPoorMobileCheckBox = (CheckBox)findViewById(R.id.avoidPoorMobileCb);
        onOffSwitch = (Switch)findViewById(R.id.onOffSw);
        sleepmodeLl = (LinearLayout)findViewById(R.id.sleepModeLl);
        sleepTimeLl = (LinearLayout)findViewById(R.id.sleepTimeLl);
        prefer5GHzLl = (LinearLayout)findViewById(R.id.prefer5GHzLl);
        prefer5GHzMinLl = (LinearLayout)findViewById(R.id.prefer5GHzMinLl);
        prefer5GHzCancelLl = (LinearLayout)findViewById(R.id.prefer5GHzCancelLl);
        prefer5GHzAddLl= (LinearLayout)findViewById(R.id.prefer5GHzAddLl);
        switchToMobileLl = (LinearLayout)findViewById(R.id.switchToMobileLl);
        RadioGroup prefer5GHzModeRg = (RadioGroup)findViewById(R.id.prefer5GHzModeRg);
        RadioButton prefer5GHzMinRb = (RadioButton)findViewById(R.id.prefer5GHzModeMinRb);
        RadioButton prefer5GHzAddRb = (RadioButton)findViewById(R.id.prefer5GHzModeAddRb);
        ownWifisTv = (TextView)findViewById(R.id.ownWifisTv);
        connectWifiTv = (TextView)findViewById(R.id.connectWifiTv);
        autoSwitchStatusTv = (TextView)findViewById(R.id.autoSwitch2Tv);
        ownWifisHelpTv = (TextView)findViewById(R.id.ownWifisHelpTv);
        readHelpTv = (TextView)findViewById(R.id.readHelpTv);
        connectHelpTv = (TextView)findViewById(R.id.connectHelpTv);
        searchHelpTv = (TextView)findViewById(R.id.scanHelpTv);
        excludeTv = (TextView)findViewById(R.id.excludeWifisTv);
        sleepTv = (TextView)findViewById(R.id.sleepWifisTv);
        signalCheckIntervalTv = (TextView)findViewById(R.id.signalCheckIntervalTv);
        editAliasTv = (TextView)findViewById(R.id.editAliasTv);
        //make BSSID alias link underlined
        editAliasTv.setText(Html.fromHtml("<u>" + getString(R.string.other_edit_alias) + "</u>"));

        // On recreation the two list strings and the debug-log box come back from the bundle.
        // loadPrefs is skipped, so its service start and migrations do not run, and the other
        // fields keep their initializers.
        if (savedInstanceState != null) {
            excludedWifisString = savedInstanceState.getString("excludedWifis");
            sleepWifisString = savedInstanceState.getString("sleepWifis");
            debugLog = savedInstanceState.getBoolean("debugLog");
        }
        else
            loadPrefs();

        // "saf_dir" holds the tree Uri string from the folder picker, and "0" means no folder has
        // been chosen. The label joins the Uri's last path segment with "/debug.txt"; for example,
        // a last segment of "primary:Logs" shows "File: primary:Logs/debug.txt".
        String debugLogUri = Helper.getPref(this, "saf_dir", "0");
        if (!debugLogUri.equals("0")) {
            TextView debugLogFileTv = (TextView) findViewById(R.id.debugLogFileTv);
            Uri uri = Uri.parse(debugLogUri);
            String fileName = uri.getLastPathSegment() + "/debug.txt";
            debugLogFileTv.setText("File: " + fileName);
        }

        // Both list views show their entries followed by an add or edit link, chosen by whether
        // the string is empty.
        setListTV(excludeTv, excludedWifisString);
        setListTV(sleepTv, sleepWifisString);

        // Set before the switch listener is attached further down, so this does not call
        // setServiceState; the real running state is applied later by setServiceSwitchState.
        onOffSwitch.setChecked(serviceEnabled);

        // The debug box must be set before its listener is attached, because checking it through
        // that listener opens the folder picker; set afterwards, it would reopen the picker on
        // every creation while logging is on.
        if (debugLog)
            debugLogCheckBox.setChecked(true);
         else
             debugLogCheckBox.setChecked(false);

        // Each optional section's visibility follows its flag here; once attached, the matching
        // checkbox listener keeps visibility in step with later clicks.
        if (sleepModeEnabled) {
            sleepmodeLl.setVisibility(View.VISIBLE);
            enableSleepmodeCheckBox.setChecked(true);
        }
        else {
            sleepmodeLl.setVisibility(View.GONE);
            enableSleepmodeCheckBox.setChecked(false);
        }

        if (sleepTimeEnabled) {
            sleepTimeLl.setVisibility(View.VISIBLE);
            enableSleeptimeCheckBox.setChecked(true);
        }
        else {
            sleepTimeLl.setVisibility(View.GONE);
            enableSleeptimeCheckBox.setChecked(false);
        }

        if (showMacNB)
            showMacNbCheckBox.setChecked(true);
        else
            showMacNbCheckBox.setChecked(false);

        if (disableAutostart)
            disableAutostartCheckBox.setChecked(true);
        else
            disableAutostartCheckBox.setChecked(false);

        if (showAnim)
            showAnimCheckBox.setChecked(true);
        else
            showAnimCheckBox.setChecked(false);

        if (stopScanNoWifis)
            stopScanNoWifisCheckBox.setChecked(true);
        else
            stopScanNoWifisCheckBox.setChecked(false);

        if (prefer5Ghz) {
            prefer5GHzCheckBox.setChecked(true);
            prefer5GHzLl.setVisibility(View.VISIBLE);
        }
        else {
            prefer5GHzCheckBox.setChecked(false);
            prefer5GHzLl.setVisibility(View.GONE);
        }

        // Min mode shows the min and cancel level rows and hides the add row; add mode is the
        // reverse. The radio group listener applies the same split when the user changes mode.
        if (prefer5GHzMode.equals(getString(R.string.prefvalue_prefer5GHzMode_min))) {
            prefer5GHzMinRb.setChecked(true);
            prefer5GHzMinLl.setVisibility(View.VISIBLE);
            prefer5GHzCancelLl.setVisibility(View.VISIBLE);
            prefer5GHzAddLl.setVisibility(View.GONE);
        }
        else {
            prefer5GHzAddRb.setChecked(true);
            prefer5GHzMinLl.setVisibility(View.GONE);
            prefer5GHzCancelLl.setVisibility(View.GONE);
            prefer5GHzAddLl.setVisibility(View.VISIBLE);
        }

        if (switchToMobile) {
            switchToMobileCheckBox.setChecked(true);
            switchToMobileLl.setVisibility(View.VISIBLE);
        }
        else {
            switchToMobileCheckBox.setChecked(false);
            switchToMobileLl.setVisibility(View.GONE);
        }

        if (avoidPoorMobile)
            avoidPoorMobileCheckBox.setChecked(true);
        else
            avoidPoorMobileCheckBox.setChecked(false);

        // The none value stands for the feature being off. savePrefs writes none whenever the box
        // is unchecked, so this one string drives both the checkbox state and whether the spinner
        // is shown.
        if (keepConnectionActivity.equals(getString(R.string.prefvalue_activity_none))) {
            keepConnectionActivityCheckBox.setChecked(false);
            keepConnectionActivitySpinner.setVisibility(View.GONE);
        }
        else {
            keepConnectionActivityCheckBox.setChecked(true);
            keepConnectionActivitySpinner.setVisibility(View.VISIBLE);
        }

        // getSelectedPos maps each stored value to its index in the matching values array. A
        // stored value missing from the array falls back to position 0, and that first entry's
        // value is what savePrefs writes on the next save.
        signalPercentSpinner.setSelection(getSelectedPos(R.array.signalPercent_values, signalPercent));
        prefer5GHzSpinner.setSelection(getSelectedPos(R.array.prefer5GHz_values, prefer5GhzPercent));
        prefer5GHzMinSpinner.setSelection(getSelectedPos(R.array.prefer5GHz_minlevel_values, prefer5GhzMinPercent));
        prefer5GHzCancelSpinner.setSelection(getSelectedPos(R.array.prefer5GHz_cancellevel_values, prefer5GhzCancelPercent));
        keepConnectionActivitySpinner.setSelection(getSelectedPos(R.array.keepConnectionActivity_values, keepConnectionActivity));
        screenOnIntervalSpinner.setSelection(getSelectedPos(R.array.intervalScreenOn_values, screenOnInterval));
        // Both interval spinners read the same intervalScreenOn_values array, so their positions
        // and stored values use the same scale.
        sleepScreenOnIntervalSpinner.setSelection(getSelectedPos(R.array.intervalScreenOn_values, sleepScreenOnInterval));
        sleepStartHourSpinner.setSelection(getSelectedPos(R.array.sleepModeHour_values, sleepStartHour));
        sleepEndHoursSpinner.setSelection(getSelectedPos(R.array.sleepModeHour_values, sleepEndHour));
        noScanSignalLevelSpinner.setSelection(getSelectedPos(R.array.strongSignalLevel_values, noScanSignalLevel));
        switchToMobileWifiPercentSpinner.setSelection(getSelectedPos(R.array.switchToMobileWifiPercent_values, switchToMobileWiFiPercent));
        cancelMobileWifiPercentSpinner.setSelection(getSelectedPos(R.array.cancelMobileWifiPercent_values, cancelMobileWiFiPercent));

        // Keeps start and end apart. When the new start equals the current end, the end spinner
        // moves one position forward, wrapping from the last entry to 0. Passing true to
        // setSelection fires the end listener, which updates sleepEndHour; the hours then differ,
        // so the two listeners do not bounce.
        sleepStartHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                int[] sleepModeHourValues = getResources().getIntArray(R.array.sleepModeHour_values);
                sleepStartHour = sleepModeHourValues[position];
                // Compares with the sleepEndHour field, which changes only when the end listener
                // runs, so the check uses the last value that listener saw.
                if (sleepStartHour == sleepEndHour) {
                    int sp2Val = sleepEndHoursSpinner.getSelectedItemPosition() + 1;
                    if (sp2Val >= sleepModeHourValues.length)
                        sp2Val = 0;
                    sleepEndHoursSpinner.setSelection(sp2Val, true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Mirror of the start listener: when the hours match, the start spinner steps one position
        // back, wrapping from 0 to the last entry.
        sleepEndHoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                int[] sleepModeHourValues = getResources().getIntArray(R.array.sleepModeHour_values);
                sleepEndHour = sleepModeHourValues[position];
                if (sleepStartHour == sleepEndHour) {
                    int sp1Val = sleepStartHourSpinner.getSelectedItemPosition() - 1;
                    if (sp1Val < 0)
                        sp1Val = sleepModeHourValues.length - 1;
                    sleepStartHourSpinner.setSelection(sp1Val, true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The hint depends on where the choice sits in intervalScreenOn_values: the first position
        // shows text1, the last position hides the hint, and every position in between shows
        // text2.
        screenOnIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                if (position == 0) {
                    signalCheckIntervalTv.setText(R.string.signal_check_interval_text1);
                    signalCheckIntervalTv.setVisibility(View.VISIBLE);
                }
                else if (position == getResources().getIntArray(R.array.intervalScreenOn_values).length - 1)
                    signalCheckIntervalTv.setVisibility(View.GONE);
                else {
                    signalCheckIntervalTv.setVisibility(View.VISIBLE);
                    signalCheckIntervalTv.setText(R.string.signal_check_interval_text2);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // When the min level changes, the cancel selection is clamped through get5GHzCancelSpPos
        // so its index stays at or below the min index. For example, min at 2 and cancel at 4
        // moves cancel to 2, while cancel at 1 stays at 1.
        prefer5GHzMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                int cancelSelectedPos = prefer5GHzCancelSpinner.getSelectedItemPosition();
                cancelSelectedPos = get5GHzCancelSpPos(cancelSelectedPos, position);
                prefer5GHzCancelSpinner.setSelection(cancelSelectedPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Applies the same clamp when the user picks a cancel level directly, setting the cancel
        // spinner back to the min index if the chosen index is above it.
        prefer5GHzCancelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                int minSelectedPos = prefer5GHzMinSpinner.getSelectedItemPosition();
                position = get5GHzCancelSpPos(position, minSelectedPos);
                prefer5GHzCancelSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both mobile spinners delegate to getCancelMobileSpPos, which compares the two percent
        // values rather than spinner indexes, because the two values arrays need not line up.
        switchToMobileWifiPercentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                position = getCancelMobileSpPos();
                cancelMobileWifiPercentSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        cancelMobileWifiPercentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
                position = getCancelMobileSpPos();
                cancelMobileWifiPercentSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        enableSleepmodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sleepmodeLl.setVisibility(View.VISIBLE);
                else
                    sleepmodeLl.setVisibility(View.GONE);
            }
        });

        keepConnectionActivityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    keepConnectionActivitySpinner.setVisibility(View.VISIBLE);
                else
                    keepConnectionActivitySpinner.setVisibility(View.GONE);
            }
        });

        enableSleeptimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sleepTimeLl.setVisibility(View.VISIBLE);
                else
                    sleepTimeLl.setVisibility(View.GONE);
            }
        });

        prefer5GHzCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    prefer5GHzLl.setVisibility(View.VISIBLE);
                else
                    prefer5GHzLl.setVisibility(View.GONE);
            }
        });

        // Only checking the box acts: it opens the system folder picker, and onActivityResult
        // unchecks the box if no folder results and none was stored before. Unchecking leaves
        // "saf_dir" as it is, and logging is turned off by the flag savePrefs writes.
        debugLogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, OPEN_TREE_REQUEST_CODE);
                }
            }
        });

        // Unlike most settings, the mode is copied into its field at once, because savePrefs reads
        // the mode from this field and not from the radio group.
        prefer5GHzModeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.prefer5GHzModeMinRb) {
                    prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_min);
                    prefer5GHzMinLl.setVisibility(View.VISIBLE);
                    prefer5GHzCancelLl.setVisibility(View.VISIBLE);
                    prefer5GHzAddLl.setVisibility(View.GONE);
                }
                else if (checkedId == R.id.prefer5GHzModeAddRb) {
                    prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_add);
                    prefer5GHzAddLl.setVisibility(View.VISIBLE);
                    prefer5GHzMinLl.setVisibility(View.GONE);
                    prefer5GHzCancelLl.setVisibility(View.GONE);
                }
            }
        });

        switchToMobileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchToMobileLl.setVisibility(View.VISIBLE);
                }
                else {
                    switchToMobileLl.setVisibility(View.GONE);
                }
            }
        });

        // Fires for programmatic setChecked too, including the calls in setServiceSwitchState and
        // in setServiceState's failure path. Those calls set the switch to match the running
        // state, so the nested setServiceState call finds nothing to start or stop.
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setServiceState();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndExit();
            }
        });

        // Registration lets openContextMenu in onClick show the add/remove menu; a long press on
        // the view opens the same menu.
        registerForContextMenu(ownWifisTv);

        connectWifiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(MainActivity.this, ConnectWifi.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        // Toggles the shared "pauseScans" preference. Resuming also clears "scansPausedAuto" and
        // sets Helper.lastScanMs to 0 before restarting repeated scans, while pausing stops them;
        // both paths then redraw the status link and the notification.
        autoSwitchStatusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean pauseScans = Helper.getPref(MainActivity.this, "pauseScans", false);
                if (pauseScans) {
                    Helper.savePref(MainActivity.this, "pauseScans", false);
                    Helper.savePref(MainActivity.this, "scansPausedAuto", false);
                    Helper.lastScanMs = 0;
                    Helper.startRepeatedScan(MainActivity.this, true);
                    Helper.writeDebug("SCANS RESUMED");
                }
                else {
                    Helper.savePref(MainActivity.this, "pauseScans", true);
                    Helper.startRepeatedScan(MainActivity.this, false);
                    Helper.writeDebug("SCANS PAUSED");
                }
                setAutoSwitchStatus();
                Helper.setNotification(MainActivity.this, false);
            }
        });

        ownWifisTv.setOnClickListener(this);

        readHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent iHelp = new Intent(MainActivity.this, Help.class);
                iHelp.putExtra("helpContent", "help");
                startActivity(iHelp);
            }
        });

        connectHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent iHelp = new Intent(MainActivity.this, Help.class);
                iHelp.putExtra("helpContent", "help");
                iHelp.putExtra("helpSection", "switch_settings");
                startActivity(iHelp);
            }
        });

        searchHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent iHelp = new Intent(MainActivity.this, Help.class);
                iHelp.putExtra("helpContent", "help");
                iHelp.putExtra("helpSection", "scan_settings");
                startActivity(iHelp);
            }
        });

        ownWifisHelpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent iHelp = new Intent(MainActivity.this, Help.class);
                iHelp.putExtra("helpContent", "help");
                iHelp.putExtra("helpSection", "ownwifis");
                startActivity(iHelp);
            }
        });

        editAliasTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(MainActivity.this, BSSIDAliasActivity.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        // The picker is opened only while Wi-Fi is on. The current list goes in the "wifis" extra
        // with mode "exclude", and the edited list comes back in the same extra under
        // EXCLUDED_WIFIS_PICKER_ID.
        excludeTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    Intent myIntent = new Intent(MainActivity.this, SelectWifis.class);
                    myIntent.putExtra("wifis", excludedWifisString);
                    myIntent.putExtra("mode", "exclude");
                    MainActivity.this.startActivityForResult(myIntent, EXCLUDED_WIFIS_PICKER_ID);
                }
                else
                    Toast.makeText(MainActivity.this, getString(R.string.error_wifi_disabled), Toast.LENGTH_LONG).show();
            }
        });

        // Same flow as the excluded list, with mode "sleep" and SLEEP_WIFIS_PICKER_ID.
        sleepTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    Intent myIntent = new Intent(MainActivity.this, SelectWifis.class);
                    myIntent.putExtra("wifis", sleepWifisString);
                    myIntent.putExtra("mode", "sleep");
                    MainActivity.this.startActivityForResult(myIntent, SLEEP_WIFIS_PICKER_ID);
                }
                else
                    Toast.makeText(MainActivity.this, getString(R.string.error_wifi_disabled), Toast.LENGTH_LONG).show();
            }
        });

        // A stored appVersion of 0 opens Help; any other stored version opens About, and a stored
        // version of 32 or less also shows the changes dialog. For example, 30 shows About plus
        // the dialog, and 40 shows About alone. The flag makes onResume skip the permission
        // prompts, and the current version is stored afterwards, so the stored value is no longer
        // 0.
        if (Helper.newVersion(this)) {
            Helper.mainActivityInBackground = true;
            Intent intent;
            if (Helper.getPref(this, "appVersion", 0) == 0) {
                intent = new Intent(MainActivity.this, Help.class);
                intent.putExtra("helpContent", "help");
            }
            else {
                intent = new Intent(MainActivity.this, About.class);
                if (Helper.getPref(this, "appVersion", 0) <= 32) {
                    showMessageDialog(this, getString(R.string.changes2_5_message), false);
                }
            }
            MainActivity.this.startActivity(intent);
            Helper.savePref(this, "appVersion", Helper.getAppVersion(this));
        }
    }

    /**
     * The excluded and sleep lists live only in these strings until saved, so they are carried
     * across recreation here. The debug-log box goes along, so that onCreate sets it before its
     * listener and the restored check does not open the folder picker again.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("excludedWifis", excludedWifisString);
        outState.putString("sleepWifis", sleepWifisString);
        outState.putBoolean("debugLog", debugLogCheckBox.isChecked());
    }

    /**
     * "app_in_foreground" is true between here and onPause. Receivers, the service switch, the
     * own-network list and both status lines are refreshed on every resume, so changes made in
     * child activities show up on return.
     */
    public void onResume()
    {
        super.onResume();
        Helper.savePref(this, "app_in_foreground", true);

        // Both receivers are registered here and removed in onPause, so each pause is paired with
        // a resume; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("connectivity_changed");
        registerReceiver(connectivityChangedReceiver, connectivityFilter);

        IntentFilter autoSwitchFilter = new IntentFilter();
        autoSwitchFilter.addAction("autoswitch_status_changed");
        registerReceiver(autoSwitchStatusChangedReceiver, autoSwitchFilter);

        // loadPrefs sets serviceStateChecked when it has just started the service and queued a
        // 2000 ms check. That skips the immediate check once, and clearing the flag lets later
        // resumes check again.
        if (!serviceStateChecked)
            setServiceSwitchState(false);
        serviceStateChecked = false;

        // Rebuilt from the platform's network suggestions each time, so additions in PickWifi or
        // removals in RemoveWifis appear without a restart.
        ownWifisString = getNetworkList();
        setListTV(ownWifisTv, ownWifisString);
        setCurrentConnectionTv();
        setAutoSwitchStatus();

        if (!Helper.mainActivityInBackground) {
            // A request goes out only when fine location is denied and no request was made in this
            // pass. The dialog's OK sets locationPermissionAlreadyRequested, so the resume that
            // follows the system dialog skips a second prompt.
            if (!locationPermissionAlreadyRequested && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissionCheckInProgress = true;
                checkPermission(MY_PERMISSION_REQUEST_LOCATION);
            }

            //for Android 13+ ask for notification permission, if not yet asked
            if (!permissionCheckInProgress && !notificationPermissionAlreadyRequested && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                notificationPermissionRequest();
        }
        // Cleared at the end of every resume, so the flag only blocks the resume right after a
        // request, and a still-denied permission is asked for again on a later return.
        locationPermissionAlreadyRequested = false;
        Helper.cleanupPrefsNetworks();
    }

    /**
     * Unregisters the receivers registered in onResume and marks the app as no longer in front
     * before the superclass pause runs.
     */
    public void onPause()
    {
        Helper.savePref(this,"app_in_foreground", false);
        unregisterReceiver(connectivityChangedReceiver);
        unregisterReceiver(autoSwitchStatusChangedReceiver);
        super.onPause();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Cancel finishes without saving. Save returns saveAndExit's result, which is false and keeps
     * the screen open when no own networks exist.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_cancel){
            finish();
            return true;
        }
        else if (id == R.id.menu_save){
            return saveAndExit();

        }
        else if (id == R.id.menu_help) {
            Intent iHelp = new Intent(MainActivity.this, Help.class);
            iHelp.putExtra("helpContent", "help");
            startActivity(iHelp);
            return true;
        }
        else if (id == R.id.menu_about){
            Intent iAbout = new Intent(MainActivity.this,About.class);
            startActivity(iAbout);
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Each result type is handled apart by request code, and nothing here writes the network lists
     * to preferences; only savePrefs does that.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if  (requestCode == EXCLUDED_WIFIS_PICKER_ID) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the whole edited list, which replaces the held string and is
                // redrawn; a cancelled picker leaves the old list.
                excludedWifisString = data.getStringExtra("wifis");
                setListTV(excludeTv, excludedWifisString);
            }
        }
        else if  (requestCode == SLEEP_WIFIS_PICKER_ID) {
            if (resultCode == Activity.RESULT_OK) {
                sleepWifisString = data.getStringExtra("wifis");
                setListTV(sleepTv, sleepWifisString);
            }
        }
        else if (requestCode == OPEN_TREE_REQUEST_CODE) {
            // Read before acting, so the box is unchecked on cancel or an empty result only when
            // no folder was stored before; backing out of a folder change keeps logging to the
            // earlier folder.
            String debugLogUri = Helper.getPref(this, "saf_dir", "0");
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String lastSegment = uri.getLastPathSegment();
                        // A chosen folder whose last segment contains Android/data or Android/obb
                        // is refused with a dialog, and the box is unchecked even if an earlier
                        // folder is still stored.
                        if (lastSegment != null && (lastSegment.contains("Android/data") || lastSegment.contains("Android/obb"))) {
                            showMessageDialog(this, getString(R.string.error_saf_androiddata), false);
                            debugLogCheckBox.setChecked(false);
                        }
                        else {
                            // A persistable grant keeps read and write access to the tree after
                            // the process ends, so the stored "saf_dir" Uri stays usable later.
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Helper.savePref(this, "saf_dir", uri.toString());
                            TextView debugLogFileTv = (TextView) findViewById(R.id.debugLogFileTv);
                            debugLogFileTv.setText("File: " + uri.getLastPathSegment() + "/debug.txt");
                        }
                    }
                    else if (debugLogUri.equals("0"))
                        debugLogCheckBox.setChecked(false);
                } else if (debugLogUri.equals("0"))
                    debugLogCheckBox.setChecked(false);
            }
            else if (debugLogUri.equals("0"))
                debugLogCheckBox.setChecked(false);
        }
    }

    /**
     * Defaults to fine location. The storage code switches both the permission and the message,
     * but pressing OK sets the location-requested flag in either case. The dialog cannot be
     * dismissed without OK, so the request is made only after the user has read the message.
     */
    public void checkPermission(int requestCode) {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        String permissionDialogMsg = getString(R.string.permission_location_dialog_message);
        if (requestCode == MY_PERMISSION_REQUEST_LOCATION)
            permissionDialogMsg = getString(R.string.permission_location_dialog_message);
        else if (requestCode == MY_PERMISSION_REQUEST_STORAGE) {
            permissionDialogMsg = getString(R.string.permission_storage_dialog_message);
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        final String permissionFinal = permission;
        final int finalRequestCode = requestCode;
        showMessageOK(permissionDialogMsg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationPermissionAlreadyRequested = true;
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{permissionFinal}, finalRequestCode);
                    }
                });
    }

    //checks notification permission if necessary (for Android 13+)
    private void notificationPermissionRequest() {
        int permissionCheck;
        permissionCheckInProgress = true;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS) && Helper.getPref(this, "permission_notification_requested", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE_NOTIFICATION);
            }
            else
                showMessageOK(getString(R.string.permission_request_notification),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE_NOTIFICATION);
                            }
                        });
        }
    }

    /**
     * Not cancelable, so the dialog closes only through OK, and OK always runs okListener.
     */
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Any result clears permissionCheckInProgress. A granted location leads to a provider check
     * and a denied one to an explanation. Any notification result, granted or not, is recorded
     * both in the static flag and in a preference, which notificationPermissionRequest uses on
     * later calls.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionCheckInProgress = false;
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationEnabled();
                } else {
                    // Permission Denied
                    showMessageDialog(this, getString(R.string.permission_location_denied_dialog_message), false);
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                notificationPermissionAlreadyRequested = true;
                Helper.savePref(this, "permission_notification_requested", true);
                break;
            default:
                break;
        }
    }

    /**
     * With no own networks there is nothing to edit or remove, so PickWifi opens directly;
     * otherwise the add/remove context menu appears.
     */
    public void onClick(View v) {
        if (v == ownWifisTv) {
            if (ownWifisString.length() == 0) {
                Intent i1 = new Intent(this,PickWifi.class);
                startActivity(i1);
            }
            else
            openContextMenu(v);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v == ownWifisTv) {
            menu.setHeaderTitle(getString(R.string.menu_editwifis_title));
            menu.add(0, MENU_EDITWIFIS_ADD, 0, getString(R.string.menu_editwifis_add));
            menu.add(0, MENU_EDITWIFIS_REMOVE, 1, getString(R.string.menu_editwifis_remove));
        }
    }

    /**
     * Unknown item ids return false, so other handlers may process them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        switch (item.getItemId()) {
            case MENU_EDITWIFIS_REMOVE: {
                Intent i1 = new Intent(this,RemoveWifis.class);
                startActivity(i1);
                return true;
            }
            case MENU_EDITWIFIS_ADD: {
                Intent i1 = new Intent(this,PickWifi.class);
                startActivity(i1);
                return true;
            }
        }
        return false;
    }

    /**
     * Only OK with exit set to true finishes the activity; dismissing with back or outside the
     * dialog runs the empty cancel listener and keeps the screen open.
     */
    public void showMessageDialog(Context cont, String text, final boolean exit) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cont);
        dialogBuilder.setMessage(text);
        dialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exit)
                            finish();
                    }
                });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialogBuilder.show();
    }

    public void showServiceRestartedMessage(Context cont, String text) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cont);
        dialogBuilder.setTitle(R.string.service_restarted_message_title);
        dialogBuilder.setMessage(text);
        dialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialogBuilder.show();
    }

    /**
     * Reads every setting into fields on a fresh start. If the service is enabled but not running,
     * it is started here and the switch is corrected after 2000 ms, with serviceStateChecked
     * stopping onResume from queuing an immediate check that could run before the service is up.
     */
    private void loadPrefs() {
        SharedPreferences prefs = getSharedPreferences("wifi.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean serviceEnabledPref = prefs.getBoolean("serviceEnabled", true);
        if (serviceEnabledPref && (!WifiService.isRunning())) {
            Helper.startWifiService(MyApp.getAppCtx(), false);
            setServiceSwitchState(true);
            serviceStateChecked = true;
        }

        //convert the old prefer 5 GHz setting into a prefer 5 GHz mode
        if (!prefs.contains("prefer5GhzMode")) {
            boolean prefer5ghz = prefs.getBoolean("prefer5Ghz", false);
            if (prefer5ghz)
                prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_add);
            else
                prefer5GHzMode = getString(R.string.prefvalue_prefer5GHzMode_min);
            editor.putString("prefer5GhzMode", prefer5GHzMode);
            editor.commit();
        }

        // Intervals from 1 to 29 are raised to 30 and stored; 0, negatives and values of 30 or
        // more are left alone. For example, 15 is stored as 30, and 0 stays 0.
        int savedScreenOnInterval = prefs.getInt("screenOnInterval", Helper.SCREEN_ON_INTERVAL);
        if (savedScreenOnInterval > 0 && savedScreenOnInterval < 30) {
            editor.putInt("screenOnInterval", 30);
            editor.commit();
        }

        // The reads below see the migrated mode and the clamped interval, since both were
        // committed above.
        prefs = getSharedPreferences("wifi.prefs", Context.MODE_PRIVATE);
        serviceEnabled = prefs.getBoolean("serviceEnabled", true);
        signalPercent = prefs.getInt("signalPercent", Helper.SIGNAL_PERCENT);
        keepConnectionActivity = prefs.getString("keepConnectionActivity", getString(R.string.prefvalue_activity_default));
        screenOnInterval = prefs.getInt("screenOnInterval", Helper.SCREEN_ON_INTERVAL);
        sleepScreenOnInterval = prefs.getInt("sleepScreenOnInterval", Helper.SLEEP_SCREEN_ON_INTERVAL);
        sleepStartHour = prefs.getInt("sleepStartHour", Helper.SLEEP_START_HOUR);
        sleepEndHour = prefs.getInt("sleepEndHour", Helper.SLEEP_END_HOUR);
        sleepModeEnabled = prefs.getBoolean("sleepModeEnabled", false);
        sleepTimeEnabled = prefs.getBoolean("sleepTimeEnabled", true);
        excludedWifisString = prefs.getString("excludedWifis", "");
        sleepWifisString = prefs.getString("sleepWifis", "");
        showMacNB = prefs.getBoolean("showMacInNotificationBar", false);
        disableAutostart = prefs.getBoolean("disableAutostart", false);
        showAnim = prefs.getBoolean("showAnimation", true);
        stopScanNoWifis = prefs.getBoolean("stopScannoWifis", false);
        debugLog = prefs.getBoolean("debugLog", false);
        prefer5Ghz = prefs.getBoolean("prefer5Ghz", false);
        prefer5GHzMode = prefs.getString("prefer5GhzMode", Helper.DEFAULT_PREFER_5GHZ_MODE);
        prefer5GhzMinPercent = prefs.getInt("prefer5GhzMinPercent", Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT);
        prefer5GhzPercent = prefs.getInt("prefer5GhzPercent", Helper.DEFAULT_PREFER_5GHZ_PERCENT);
        noScanSignalLevel = prefs.getInt("noScanSignalLevel", Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL);
        switchToMobile = prefs.getBoolean("switchToMobile", false);
        avoidPoorMobile = prefs.getBoolean("avoidPoorMobile", true);
        switchToMobileWiFiPercent = prefs.getInt("switchToMobileWifiPercent", Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT);
        cancelMobileWiFiPercent = prefs.getInt("cancelMobileWifiPercent", Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT);

        // When no cancel level was ever stored, it is derived from the min level:
        // get5GHzCancelSpPos turns -1 into the entry count, which is above the min index, so the
        // min index is returned. For example, a min level at index 3 gives the cancel value at
        // index 3, which requires that array to have an entry there.
        if (prefs.contains("prefer5GhzCancelPercent"))
            prefer5GhzCancelPercent = prefs.getInt("prefer5GhzCancelPercent", Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT);
        else {
            int prefer5GhzCancelPos;
            int prefer5GhzMinPos = getSelectedPos(R.array.prefer5GHz_minlevel_values, prefer5GhzMinPercent);
            prefer5GhzCancelPos = get5GHzCancelSpPos(-1, prefer5GhzMinPos);
            prefer5GhzCancelPercent = getResources().getIntArray(R.array.prefer5GHz_cancellevel_values)[prefer5GhzCancelPos];
        }
    }

    /**
     * Refreshes every field from its widget and then writes them all. The mode and both network
     * lists come from fields, not widgets. commit writes synchronously, so the service restart in
     * saveAndExit reads the new values.
     */
    private void savePrefs()
    {
        serviceEnabled = onOffSwitch.isChecked();
        signalPercent = getResources().getIntArray(R.array.signalPercent_values)[signalPercentSpinner.getSelectedItemPosition()];
        // The spinner's choice is replaced by the none value whenever the box is unchecked, so the
        // chosen activity is kept only while the feature is on.
        keepConnectionActivity = getResources().getStringArray(R.array.keepConnectionActivity_values)[keepConnectionActivitySpinner.getSelectedItemPosition()];
        if (!keepConnectionActivityCheckBox.isChecked())
            keepConnectionActivity = getString(R.string.prefvalue_activity_none);
        screenOnInterval = getResources().getIntArray(R.array.intervalScreenOn_values)[screenOnIntervalSpinner.getSelectedItemPosition()];
        sleepScreenOnInterval = getResources().getIntArray(R.array.intervalScreenOn_values)[sleepScreenOnIntervalSpinner.getSelectedItemPosition()];
        sleepStartHour = getResources().getIntArray(R.array.sleepModeHour_values)[sleepStartHourSpinner.getSelectedItemPosition()];
        sleepEndHour = getResources().getIntArray(R.array.sleepModeHour_values)[sleepEndHoursSpinner.getSelectedItemPosition()];
        sleepModeEnabled = enableSleepmodeCheckBox.isChecked();
        sleepTimeEnabled = enableSleeptimeCheckBox.isChecked();
        showMacNB = showMacNbCheckBox.isChecked();
        disableAutostart = disableAutostartCheckBox.isChecked();
        showAnim = showAnimCheckBox.isChecked();
        stopScanNoWifis = stopScanNoWifisCheckBox.isChecked();
        debugLog = debugLogCheckBox.isChecked();
        prefer5Ghz = prefer5GHzCheckBox.isChecked();
        prefer5GhzPercent = getResources().getIntArray(R.array.prefer5GHz_values)[prefer5GHzSpinner.getSelectedItemPosition()];
        prefer5GhzMinPercent = getResources().getIntArray(R.array.prefer5GHz_minlevel_values)[prefer5GHzMinSpinner.getSelectedItemPosition()];
        prefer5GhzCancelPercent = getResources().getIntArray(R.array.prefer5GHz_cancellevel_values)[prefer5GHzCancelSpinner.getSelectedItemPosition()];
        noScanSignalLevel = getResources().getIntArray(R.array.strongSignalLevel_values)[noScanSignalLevelSpinner.getSelectedItemPosition()];
        switchToMobileWiFiPercent = getResources().getIntArray(R.array.switchToMobileWifiPercent_values)[switchToMobileWifiPercentSpinner.getSelectedItemPosition()];
        cancelMobileWiFiPercent = getResources().getIntArray(R.array.cancelMobileWifiPercent_values)[cancelMobileWifiPercentSpinner.getSelectedItemPosition()];
        switchToMobile = switchToMobileCheckBox.isChecked();
        avoidPoorMobile = avoidPoorMobileCheckBox.isChecked();

        SharedPreferences prefs = getSharedPreferences("wifi.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("serviceEnabled", serviceEnabled);
        editor.putInt("signalPercent", signalPercent);
        editor.putString("keepConnectionActivity", keepConnectionActivity);
        editor.putInt("screenOnInterval", screenOnInterval);
        editor.putInt("sleepScreenOnInterval", sleepScreenOnInterval);
        editor.putInt("sleepStartHour", sleepStartHour);
        editor.putInt("sleepEndHour", sleepEndHour);
        editor.putBoolean("sleepModeEnabled", sleepModeEnabled);
        editor.putBoolean("sleepTimeEnabled", sleepTimeEnabled);
        editor.putBoolean("showMacInNotificationBar", showMacNB);
        editor.putBoolean("disableAutostart", disableAutostart);
        editor.putBoolean("showAnimation", showAnim);
        editor.putString("excludedWifis", excludedWifisString);
        editor.putString("sleepWifis", sleepWifisString);
        editor.putBoolean("stopScannoWifis", stopScanNoWifis);
        editor.putBoolean("prefer5Ghz", prefer5Ghz);
        editor.putString("prefer5GhzMode", prefer5GHzMode);
        editor.putInt("prefer5GhzPercent", prefer5GhzPercent);
        editor.putInt("prefer5GhzMinPercent", prefer5GhzMinPercent);
        editor.putInt("prefer5GhzCancelPercent", prefer5GhzCancelPercent);
        editor.putInt("noScanSignalLevel", noScanSignalLevel);
        editor.putBoolean("debugLog", debugLog);
        editor.putBoolean("switchToMobile", switchToMobile);
        editor.putBoolean("avoidPoorMobile", avoidPoorMobile);
        editor.putInt("switchToMobileWifiPercent", switchToMobileWiFiPercent);
        editor.putInt("cancelMobileWifiPercent", cancelMobileWiFiPercent);
        editor.commit();
        Toast.makeText(this, getString(R.string.toast_applied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the smaller of the two indexes, with -1 for the cancel index meaning no selection
     * yet and replaced by the entry count, which yields the min index. Examples: (4, 2) gives 2,
     * (1, 2) gives 1, and (-1, 2) gives 2. A negative result in the first branch is raised to 0.
     */
    private int get5GHzCancelSpPos(int selectedCancelSpPos, int selectedMinSpPos) {
        if (selectedCancelSpPos == -1)
            selectedCancelSpPos = getResources().getStringArray(R.array.prefer5GHz_cancellevel_entries).length;
        if (selectedCancelSpPos <= selectedMinSpPos) {
            if (selectedCancelSpPos < 0)
                selectedCancelSpPos = 0;
            return selectedCancelSpPos;
        }
        else
            return selectedMinSpPos;
    }
    /**
     * Same rule as get5GHzCancelSpPos, applied to the mobile cancel and switch spinner indexes
     * using the cancel entries count.
     */
    private int getCancelMobileSpPos(int selectedCancelSpPos, int selectedSwitchSpPos) {
        if (selectedCancelSpPos == -1)
            selectedCancelSpPos = getResources().getStringArray(R.array.cancelMobileWifiPercent_entries).length;
        if (selectedCancelSpPos <= selectedSwitchSpPos) {
            if (selectedCancelSpPos < 0)
                selectedCancelSpPos = 0;
            return selectedCancelSpPos;
        }
        else
            return selectedSwitchSpPos;
    }

    /**
     * Compares percent values. If the switch percent is above the cancel percent, the cancel
     * spinner moves to the index whose value equals the switch percent, or to 0 if no entry
     * matches; otherwise it keeps its position. For example, switch 40 and cancel 30 move cancel
     * to the entry holding 40, while cancel 50 stays. From the reassignment onward the switch
     * variable holds a percent, not a position.
     */
    private int getCancelMobileSpPos() {
        int cancelMobileWifiPercentSpinnerSelectedPos = cancelMobileWifiPercentSpinner.getSelectedItemPosition();
        int switchToMobileWifiPercentSpinnerSelectedPos = switchToMobileWifiPercentSpinner.getSelectedItemPosition();
        switchToMobileWifiPercentSpinnerSelectedPos = getResources().getIntArray(R.array.switchToMobileWifiPercent_values)[switchToMobileWifiPercentSpinnerSelectedPos];
        int cancelMobileSpinnerSelectedPercent = getResources().getIntArray(R.array.cancelMobileWifiPercent_values)[cancelMobileWifiPercentSpinnerSelectedPos];
        if (switchToMobileWifiPercentSpinnerSelectedPos > cancelMobileSpinnerSelectedPercent)
            cancelMobileWifiPercentSpinnerSelectedPos = getSelectedPos(R.array.cancelMobileWifiPercent_values, switchToMobileWifiPercentSpinnerSelectedPos);
        return cancelMobileWifiPercentSpinnerSelectedPos;
    }

    /**
     * Linear search that returns the first matching index, or 0 when the value is absent, so
     * callers always get a valid position for a non-empty array.
     */
    private int getSelectedPos(int arrayResId, int value) {
        int selectedPos = 0;
        int[] valuesArray = getResources().getIntArray(arrayResId);
        for (int i = 0; i < valuesArray.length; ++i) {
            if (valuesArray[i] == value) {
                selectedPos = i;
                break;
            }
        }
        return selectedPos;
    }

    /**
     * String form of the lookup; a null or empty value, or no match, gives position 0.
     */
    private int getSelectedPos(int arrayResId, String value) {
        String[] valuesArray;
        int selectedPos = 0;
        if (value != null && value.length() > 0) {
            valuesArray = getResources().getStringArray(arrayResId);
            for (int i = 0; i < valuesArray.length; ++i) {
                if (valuesArray[i].equals(value)) {
                    selectedPos = i;
                    break;
                }
            }
        }
        return selectedPos;
    }

    /**
     * Non-cancelable dialog. The buy button opens this package's details page through a market:
     * Uri and finishes the activity, and the other button just finishes it.
     */
    private void expiredDialog() {
        Resources res = getResources();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.app_name))
                .setCancelable(false)
                .setMessage(res.getString(R.string.expired_msg))
                .setPositiveButton(res.getString(R.string.expired_buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garbenia.strongestwifi"));
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(res.getString(R.string.expired_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
        .show();
    }

    /**
     * Turns each "<__>" separator into a comma and space for display; null passes through
     * unchanged.
     */
    private String formatListString(String dataString)
    {
        if (dataString != null) {
            return dataString.replace("<__>", ", ");
        }
        else
            return  dataString;
    }

    /**
     * A provider whose check throws counts as disabled. When neither GPS nor network location is
     * on, a dialog offers the location settings screen and false is returned; false is also
     * returned before the user answers.
     */
    private boolean checkLocationEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.location_not_enabled_title);
            dialog.setMessage(R.string.location_not_enabled_msg);
            dialog.setPositiveButton(getString(R.string.enableLocation_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    MainActivity.this.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                }
            });
            dialog.show();
            return false;
        }
        else
            return true;
    }

    /**
     * Same provider test as checkLocationEnabled with no dialog; saveAndExit uses it only to write
     * a debug line.
     */
    private boolean isLocationEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}

        return gps_enabled || network_enabled;
    }

    /**
     * Walks the app's own network suggestions and keeps those whose SSID starts with the fixed
     * prefix, turning each into a display name through Helper.loadNetworkPrefs. The names are
     * joined with commas, and the result is empty when none match.
     */
    public String getNetworkList() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> mSuggestions = wifiManager.getNetworkSuggestions();
        String netList = "";
        String separator = "";

        for (int i = 0; i < mSuggestions.size(); ++i) {
            WifiNetworkSuggestion mWifi = mSuggestions.get(i);
            String ssid = mWifi.getSsid();
            if (ssid != null && ssid.startsWith("___SSID-PREFIX___")) {
                String wifiName = Helper.loadNetworkPrefs(ssid);
                netList += separator + wifiName;
                separator = ", ";
            }
        }
        return netList;
    }

    /**
     * A non-empty list is shown first, followed by a line break and a blue underlined link; the
     * link reads list_add for an empty list and list_edit otherwise.
     */
    private void setListTV(TextView tv, String wifiList) {
        String separator = "";
        String buttonText;
        if (wifiList != null && wifiList.length() > 0)
            separator = "<br>\n";
        if (wifiList.length() == 0)
            buttonText = getString(R.string.list_add);
        else
            buttonText = getString(R.string.list_edit);
        tv.setText(Html.fromHtml(formatListString(wifiList)
                + separator + "<font color='blue'><u>" + buttonText + "</u></font>"));
    }

    /**
     * The network name shows only when Helper reports location requirements met and a Wi-Fi
     * connection; otherwise the not-connected text is used.
     */
    private void setCurrentConnectionTv() {
        String status = "";
        if (Helper.locationRequirementsOK() && Helper.isConnectedToWifi(this)) {
            CurrentConnectionParams ccParams = new CurrentConnectionParams();
            ccParams.read(this);
            status += ccParams.name;
            // With the MAC option on, the BSSID is looked up as a preference key to find a user
            // alias, and the raw BSSID is shown when no alias is stored.
            if (Helper.getPref(this, "showMacInNotificationBar", false) && ccParams.BSSID != null) {
                String bssid = ccParams.BSSID;
                String bssidAlias = Helper.getPref(MyApp.getAppCtx(), ccParams.BSSID, null);
                if (bssidAlias == null)
                    bssidAlias = bssid;
                status += " (" + bssidAlias + ")";
            }
        }
        else {
            status +=  getString(R.string.not_connected);
        }
        // The ConnectWifi link text is added only when own networks exist, although the view opens
        // ConnectWifi on any click.
        if (ownWifisString.length()>0)
            status += "<br>" + "<font color='blue'><u>" + getString(R.string.activity_title_connectwifi) + "</u></font>";
        connectWifiTv.setText(Html.fromHtml(status));
    }

    /**
     * The bold label shows the current state from "pauseScans", and the link offers the opposite
     * action; the tap handler flips that preference and then calls this method.
     */
    private void setAutoSwitchStatus() {
        boolean pauseScans = Helper.getPref(MainActivity.this, "pauseScans", false);
        String statusStr = "<b>" + getString(R.string.autoSwitching) + "</b> ";
        String buttonText;
        if (pauseScans) {
            statusStr += getString(R.string.statusDisabled);
            buttonText = getString(R.string.enable);
        }
        else {
            statusStr += getString(R.string.statusEnabled);
            buttonText = getString(R.string.disable);
        }
        TextView autoSwitch1Tv = (TextView)findViewById(R.id.autoSwitch1Tv);
        autoSwitch1Tv.setText(Html.fromHtml(statusStr));
        autoSwitchStatusTv.setText(Html.fromHtml("<font color='blue'><u>" + buttonText + "</u></font>"));
    }

    /**
     * Turning on while the service is stopped clears the restart status so no notice is shown,
     * starts the service, and checks after 2000 ms; on failure the switch is unchecked and the
     * settings area hidden. Turning off stops a running service at once. Either way serviceEnabled
     * is stored immediately, not at save time.
     */
    private void setServiceState() {
        final LinearLayout baseLl = (LinearLayout)findViewById(R.id.baseLl);
        if (onOffSwitch.isChecked()) {
            if (!WifiService.isRunning()) {
                Helper.savePref(MainActivity.this, "service_restart_status", 0);
                Helper.startWifiService(MyApp.getAppCtx(), false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        String msgStr;
                        if (WifiService.isRunning()) {
                            serviceEnabled = true;
                            msgStr = getString(R.string.service_started);
                            baseLl.setVisibility(View.VISIBLE);
                        } else {
                            serviceEnabled = false;
                            msgStr = getString(R.string.service_failed);
                            onOffSwitch.setChecked(false);
                            baseLl.setVisibility(View.GONE);
                        }
                        // Stores the outcome of the delayed check, so a service that failed to
                        // start is recorded as disabled even if the user never saves.
                        Helper.savePref(getApplicationContext(), "serviceEnabled", serviceEnabled);
                        Toast toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }, SERVICE_STATE_CHECK_DELAY_MS);
            }
        }
        else {
            if (WifiService.isRunning()) {
                serviceEnabled = false;
                Helper.savePref(getApplicationContext(), "serviceEnabled", serviceEnabled);
                stopService(new Intent(MainActivity.this, WifiService.class));
                baseLl.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.toast_inactiv), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Syncs the switch and the settings area with the running service. A 1 ms delay still posts
     * the check to run after the current work, while showDelay waits 2000 ms for a service that
     * was just started.
     */
    private void setServiceSwitchState(final boolean showDelay) {
        final LinearLayout baseLl = (LinearLayout)findViewById(R.id.baseLl);
        int delay = 1;
        if (showDelay)
            delay = SERVICE_STATE_CHECK_DELAY_MS;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (WifiService.isRunning()) {
                    serviceEnabled = true;
                    onOffSwitch.setChecked(true);
                    baseLl.setVisibility(View.VISIBLE);
                } else {
                    serviceEnabled = false;
                    onOffSwitch.setChecked(false);
                    baseLl.setVisibility(View.GONE);
                }
            }
        }, delay);
    }

    /**
     * Refuses to save with no own networks. When the service is enabled, status 4 is stored before
     * the restart, so the next onCreate restarts it without a notice, and the check alarm is set;
     * otherwise the service is stopped. The widget is updated in both cases.
     */
    private boolean saveAndExit() {
        if (ownWifisString.length() == 0) {
            showMessageDialog(this, getString(R.string.noWifis_warning), false);
            return false;
        }
        Helper.writeDebug("SAVING SETTINGS");
        savePrefs();
        if (serviceEnabled) {
            finish();
            Helper.savePref(this, "service_restart_status", 4);
            Helper.startWifiService(MyApp.getAppCtx(), true);
            MyApp.setServiceCheckAlarm();
            if (!isLocationEnabled())
                Helper.writeDebug("LOCATION SERVICE DISABLED!");
            Toast.makeText(MainActivity.this, getString(R.string.toast_running), Toast.LENGTH_SHORT).show();
        }
        else {
            stopService(new Intent(MainActivity.this, WifiService.class));
            Toast.makeText(MainActivity.this, getString(R.string.toast_inactiv), Toast.LENGTH_SHORT).show();
            finish();
        }
        Helper.updateWidget(this);
        return true;
    }
}
