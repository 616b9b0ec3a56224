/*
 * Base class for the Robolectric tests, run with three custom shadows. Before each test,
 * phoneStarts resets the static fields of Helper, WifiService, WifiTrafficChecker and
 * MainActivity, grants location and notification permissions, enables GPS and turns the screen on.
 * The helpers play the phone's part: they add network suggestions, set scan results and connection
 * info, and carry out queued service starts and stops through one ServiceController. They also
 * find planned alarms and the latest dialog, and advance the main looper. Tests call
 * phoneRunsServiceRequests after anything that asks for a service start or stop, because
 * Robolectric only queues those requests.
 */
package com.garbenia.strongestwifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * Test-only: the phone's part that Robolectric lacks, shared by the tests. The app itself is
 * created by Robolectric from the manifest before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSuggestionWifiManager.class, ShadowDocumentsProviderQuery.class, ShadowPhoneSpinner.class},
        instrumentedPackages = "com.garbenia.strongestwifi")
public abstract class PhoneSetup {
    // The application that Robolectric creates from the manifest for this test.
    protected Application app;
    protected WifiManager wifi;
    // Set while a service created by phoneRunsServiceRequests is alive, and null otherwise.
    private ServiceController<WifiService> runningService;

    @Before
    public void phoneStarts() {
        app = RuntimeEnvironment.getApplication();
        wifi = app.getSystemService(WifiManager.class);
        // The suggestions sit in a static list on the shadow and would otherwise carry over from
        // earlier tests.
        ShadowSuggestionWifiManager.suggestions.clear();
        // the app's static state lives as long as its process: a new process for every test
        Helper.wifiConnected = true;
        Helper.lastScanMs = 0;
        Helper.scanInProgress = Helper.manuallyScanInProgress = Helper.forceSwitching = false;
        Helper.scanHandlerActive = Helper.wifiSwitchInProgress = Helper.manualSwitchInProgress = false;
        Helper.mainActivityInBackground = Helper.switchedToMobileManually = false;
        Helper.serviceIsStarting = Helper.serviceWasRunning = false;
        WifiService.mNotificationManager = null;
        WifiService.stopCheckSignal();
        WifiService.scanStartedHandler = null;
        WifiTrafficChecker.resetTrafficType();
        // These private static flags of MainActivity are set by reflection, so the names must
        // match the fields exactly.
        for (String flag : new String[]{"locationPermissionAlreadyRequested", "notificationPermissionAlreadyRequested", "permissionCheckInProgress"})
            ReflectionHelpers.setStaticField(MainActivity.class, flag, false);

        // Both permissions are granted by default. Tests that need a denial call denyPermissions
        // after this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screenOn(true);
    }

    protected void screenOn(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
    }

    /** Adds an own network as PickWifi does: a suggestion under a new generated name. */
    protected String addOwnNetwork(String ssid, String passphrase) {
        // The suggestion is stored under the generated id, not the real SSID, and the real SSID is
        // kept through saveNetworkPrefs.
        String netId = Helper.getNewNetID();
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder().setSsid(netId);
        // A null passphrase gives an open network suggestion.
        if (passphrase != null)
            builder.setWpa2Passphrase(passphrase);
        wifi.addNetworkSuggestions(Collections.singletonList(builder.build()));
        Helper.saveNetworkPrefs(netId, ssid);
        return netId;
    }

    protected static ScanResult ap(String ssid, String bssid, int dBm, int mhz, String capabilities) {
        // newInstance takes capabilities before level and frequency, unlike the order of ap's
        // parameters.
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, dBm, mhz);
    }

    protected void inRange(ScanResult... aps) {
        // Replaces the whole list of access points in range.
        shadowOf(wifi).setScanResults(Arrays.asList(aps));
    }

    protected void connectedTo(String ssid, String bssid, int rssi) {
        // A blank WifiInfo is filled with the SSID, BSSID and signal level.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
    }

    protected void disconnected() {
        // A blank WifiInfo has none of the values set by connectedTo.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
    }

    /** Live suggestions (real SSIDs), as the phone would try to join them. */
    protected String liveSuggestions() {
        StringBuilder live = new StringBuilder();
        // Suggestions whose SSID starts with Helper.SSID_PREFIX are left out. The others appear as
        // "ssid;" or "ssid/bssid;".
        for (WifiNetworkSuggestion s : wifi.getNetworkSuggestions())
            if (!s.getSsid().startsWith(Helper.SSID_PREFIX))
                live.append(s.getSsid()).append(s.getBssid() != null ? "/" + s.getBssid() : "").append(";");
        return live.toString();
    }

    /**
     * The phone carries out the service requests of the app: a stop destroys the running service,
     * a start creates the service, lists it as running and delivers the start command.
     */
    protected WifiService phoneRunsServiceRequests() {
        boolean stopRequested = false;
        // Drains every queued stop request, and any number of them counts as one stop.
        while (shadowOf(app).getNextStoppedService() != null)
            stopRequested = true;
        // Stops are handled before starts, so a stop followed by a start within one call leaves a
        // fresh service running.
        if (stopRequested && runningService != null) {
            serviceListedAsRunning(false);
            runningService.destroy();
            runningService = null;
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Each start lists the service as running. The service is created only once, and later
            // starts only deliver another command to it.
            serviceListedAsRunning(true);
            if (runningService == null)
                runningService = Robolectric.buildService(WifiService.class, started).create();
            // Every start command uses flags 0 and start id 1.
            runningService.withIntent(started).startCommand(0, 1);
        }
        // Returns null when no service was ever started or the last one was stopped.
        return runningService == null ? null : runningService.get();
    }

    /** As the main screen's switch does: the service is asked to start and the phone runs it. */
    protected WifiService userStartsService() {
        // Resets the restart status to 0 before the start, as the main screen's switch does.
        Helper.savePref(app, "service_restart_status", 0);
        Helper.startWifiService(app, false);
        return phoneRunsServiceRequests();
    }

    /** The alarm planned for the given receiver, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first planned alarm whose saved intent targets the given receiver class.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    protected void serviceListedAsRunning(boolean running) {
        // The running-services list holds either exactly one WifiService entry or nothing.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, WifiService.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    protected static String dialogMessage() {
        // Reads the message of the most recently shown dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses OK on the latest dialog; its button handler runs on the main looper. */
    protected static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs only the tasks that are due now.
        idle(0);
    }

    protected static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task due by then.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
