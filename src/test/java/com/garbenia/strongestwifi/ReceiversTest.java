/*
 * Drives the app's broadcast, alarm and widget receivers through Robolectric, then checks the
 * shared Helper statics, stored preferences, scheduled alarms and sent broadcasts they leave
 * behind. Private helpers build the inputs: connectivity fakes a Wi-Fi NetworkInfo, toReceiver and
 * alarm address one receiver class explicitly, and cellIs sets the reported GSM cell. Each intent
 * is delivered through broadcast, which sends it and then idles the looper so the receiver has
 * finished before any assertion runs. Most tests start with homeConnected, so a saved "Home"
 * network is both connected and in the scan results.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Receivers started by the phone: broadcasts, alarms and the widget. */
public class ReceiversTest extends PhoneSetup {
    /**
     * WPA2 is the capability string given to every scanned access point here; HOME_AP is reused
     * for the connection and the scan entry so that the two match.
     */
    static final String WPA2 = "[WPA2-PSK-CCMP][ESS]", HOME_AP = "aa:bb:cc:dd:ee:01";

    /**
     * Sending only queues the intent; idle(0) runs the pending looper work, so the receiver's
     * effects are visible to the next line of the test.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    /**
     * Both the detailed and the coarse state follow the flag, e.g. true gives CONNECTED and
     * CONNECTED for TYPE_WIFI; the receiver finds this object under EXTRA_NETWORK_INFO.
     */
    private static Intent connectivity(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    /**
     * Matches on action alone against every intent the app has broadcast so far, so a test that
     * needs to see only later broadcasts must clear the list first.
     */
    private boolean broadcastSent(String action) {
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (action.equals(sent.getAction()))
                return true;
        return false;
    }

    /**
     * The same SSID, BSSID and -60 dBm are used for the connection and the scan result, which puts
     * the connected network in range on 2412 MHz.
     */
    private void homeConnected() {
        addOwnNetwork("Home", "home-pass");
        connectedTo("Home", HOME_AP, -60);
        inRange(ap("Home", HOME_AP, -60, 2412, WPA2));
    }

    /** An intent for one of the app's receivers, which the manifest must declare. */
    private Intent toReceiver(Class<?> receiver) {
        // queryBroadcastReceivers finds exactly one match only if the manifest declares this
        // class, so an undeclared receiver fails here instead of the intent going nowhere.
        Intent intent = new Intent().setClassName(app, receiver.getName());
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        return intent;
    }

    /**
     * In these tests alarmId 999 leads to the signal-dependent scan and 8888 to the cell check.
     */
    private Intent alarm(int alarmId) {
        return toReceiver(ScanAlarmReceiver.class).putExtra("alarmId", alarmId);
    }

    /**
     * The location area code stays 1; only the cell id changes between calls.
     */
    private void cellIs(int cellId) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1, cellId);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
    }

    /**
     * Connecting must set wifiConnected, end the switch in progress and reset "noWifisAvailable"
     * from 3 to 0, and a "connectivity_changed" broadcast must have been sent by the time 3000 ms
     * have passed.
     */
    @Test
    public void connectivityChangeKeepsConnectionStateAndLiftsAutomaticPause() {
        homeConnected();
        Helper.savePref(app, "noWifisAvailable", 3);
        Helper.wifiConnected = false;
        Helper.wifiSwitchInProgress = true;
        broadcast(connectivity(true));
        assertTrue(Helper.wifiConnected);
        assertFalse(Helper.wifiSwitchInProgress);
        assertEquals(0, Helper.getPref(app, "noWifisAvailable", -1));
        idle(3000);
        assertTrue(broadcastSent("connectivity_changed"));

        // Because the pause is flagged as automatic via "scansPausedAuto", the disconnect lifts it
        // and "pauseScans" ends up false.
        Helper.savePref(app, "pauseScans", true);
        Helper.savePref(app, "scansPausedAuto", true);
        // The phone is set to disconnected as well, so its own state agrees with the NetworkInfo
        // in the intent.
        disconnected();
        broadcast(connectivity(false));
        assertFalse(Helper.wifiConnected);
        assertFalse(Helper.getPref(app, "pauseScans", true));
    }

    /**
     * With sleep mode on, starting the service schedules a SleepAlarmReceiver alarm; Wi-Fi
     * disabled must cancel it and drop the scan interval to 0, and Wi-Fi enabled must bring back
     * both, the interval as 60 s.
     */
    @Test
    public void wifiOffStopsScanLoopAndSleepAlarmAndWifiOnStartsThem() {
        homeConnected();
        Helper.savePref(app, "sleepModeEnabled", true);
        userStartsService();
        assertNotNull(alarmFor(SleepAlarmReceiver.class));

        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertNull(alarmFor(SleepAlarmReceiver.class));
        assertEquals(0, Helper.currentScanIntervalSec);

        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertNotNull(alarmFor(SleepAlarmReceiver.class));
        assertEquals(60, Helper.currentScanIntervalSec);
    }

    /**
     * Screen off cancels the ServiceRunningAlarmReceiver alarm and sets the interval to 0; screen
     * on reschedules it, restores 60 s and sets forceSwitching.
     */
    @Test
    public void screenOffStopsChecksAndScreenOnStartsThemAgain() {
        homeConnected();
        userStartsService();
        screenOn(false);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(alarmFor(ServiceRunningAlarmReceiver.class));
        assertEquals(0, Helper.currentScanIntervalSec);

        // The screen state is changed before the broadcast so the receiver reads the same state as
        // the intent announces.
        screenOn(true);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(alarmFor(ServiceRunningAlarmReceiver.class));
        assertEquals(60, Helper.currentScanIntervalSec);
        assertTrue(Helper.forceSwitching);
    }

    @Test
    public void bootRestoresSuggestionsAndStartsService() {
        addOwnNetwork("Home", "home-pass");
        addOwnNetwork("Office", "office-pass");
        addOwnNetwork("Cafe", null);
        wifi.addNetworkSuggestions(List.of( // as ConnectWifi leaves them, with Wi-Fi turned off since
                new WifiNetworkSuggestion.Builder().setSsid("Office").setBssid(MacAddress.fromString("aa:bb:cc:dd:ee:03")).build(),
                new WifiNetworkSuggestion.Builder().setSsid("Home").build()));
        wifi.setWifiEnabled(false);
        // After boot the status is 1 and the live suggestions are exactly the three own networks
        // in the order added; the Office entry pinned to a BSSID is replaced by a plain one
        // although Wi-Fi is off.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, Helper.getPref(app, "service_restart_status", -1));
        assertEquals("Home;Office;Cafe;", liveSuggestions());
        assertNotNull(phoneRunsServiceRequests());
    }

    @Test
    public void appUpdateRestoresSuggestionsButLeavesServiceOffWithoutAutostart() {
        addOwnNetwork("Home", "home-pass");
        Helper.savePref(app, "disableAutostart", true);
        // A package update records status 2 instead of 1 and still restores suggestions, but
        // "disableAutostart" keeps the service from being started.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(2, Helper.getPref(app, "service_restart_status", -1));
        assertEquals("Home;", liveSuggestions());
        assertNull(phoneRunsServiceRequests());
    }

    @Test
    public void serviceWatchdogRestartsAnEnabledServiceThatIsDown() {
        // Only the manifest check is wanted here; the returned intent is not used.
        toReceiver(ServiceRunningAlarmReceiver.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        alarms.fireAlarm(alarmFor(ServiceRunningAlarmReceiver.class));
        idle(0);
        assertNotNull(phoneRunsServiceRequests());

        // Once the first firing has started the service, a second firing queues no further start.
        alarms.fireAlarm(alarmFor(ServiceRunningAlarmReceiver.class));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sleepAlarmPlansTheNextOneAndScanIntervalFollows() {
        homeConnected();
        Helper.savePref(app, "screenOnInterval", 300);
        Helper.savePref(app, "sleepScreenOnInterval", 30);
        userStartsService();
        assertEquals(300, Helper.currentScanIntervalSec);

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // the sleep time starts now
        int endHour = (hour + 2) % 24;
        Helper.savePref(app, "sleepModeEnabled", true);
        Helper.savePref(app, "sleepStartHour", hour);
        Helper.savePref(app, "sleepEndHour", endHour);
        // Inside the window the receiver plans the next alarm at the end hour, e.g. at 22:xx the
        // start is 22 and the alarm falls at 0:00 because (22 + 2) % 24 = 0, and the interval
        // drops from 300 to the sleep value 30.
        broadcast(toReceiver(SleepAlarmReceiver.class));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarmFor(SleepAlarmReceiver.class).triggerAtTime);
        assertEquals(endHour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, Helper.currentScanIntervalSec);
    }

    @Test
    public void scanAlarmScansOnlyWhileTheSignalIsWeak() {
        homeConnected();
        broadcast(alarm(999));
        // With the default "noScanSignalLevel" a -60 dBm connection counts as weak, so the alarm
        // leads to a scan, seen as a SCAN_RESULTS_AVAILABLE_ACTION broadcast.
        assertTrue(broadcastSent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Cleared so the next check sees only what the second alarm sends.
        shadowOf(app).clearBroadcastIntents();
        Helper.savePref(app, "noScanSignalLevel", 3); // -60 dBm is 50 %: strong enough
        broadcast(alarm(999));
        assertFalse(broadcastSent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void cellCheckLearnsCellsAndSwitchesWifiByThem() {
        homeConnected();
        cellIs(4711);                  // unknown cell while connected: learned under the network
        broadcast(alarm(8888));
        // Index 0 in both lookups means cell 4711 went into the first location, stored under the
        // connected SSID.
        assertEquals(0, new Locations(app).cIdsInList(new int[]{4711}));
        assertEquals(0, new Locations(app).nameInList("Home"));

        disconnected();
        cellIs(5000);                  // unknown cell, Wi-Fi on, not connected: Wi-Fi off
        broadcast(alarm(8888));
        assertFalse(wifi.isWifiEnabled());

        // Preset to 2 so the reset to 0 after turning Wi-Fi on can be seen.
        Helper.savePref(app, "noWifisAvailable", 2);
        cellIs(4711);                  // known cell with Wi-Fi off: Wi-Fi on
        broadcast(alarm(8888));
        assertTrue(wifi.isWifiEnabled());
        assertEquals(0, Helper.getPref(app, "noWifisAvailable", -1));
    }

    @Test
    public void widgetShowsServiceAndConnectionAndItsButtonsWork() {
        homeConnected();
        toReceiver(WidgetActionReceiver.class);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(MyAppWidget.class, R.layout.widget);
        userStartsService();
        // 6000 ms gives the started service time to update the widget with the SSID and the on
        // image.
        idle(6000);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Home", ((TextView) widget.findViewById(R.id.widgetBarTv)).getText().toString());
        ImageView onOff = widget.findViewById(R.id.widgetIv);
        assertEquals(R.drawable.widget_on, shadowOf(onOff.getDrawable()).getCreatedFromResId());

        // The clock advances 1000 ms before the click, so a scan caused by the button gives a
        // strictly larger timestamp.
        long lastScan = Helper.lastScanMs;
        idle(1000);
        widget.findViewById(R.id.widgetScanBtn).performClick();
        idle(0);
        assertTrue(Helper.lastScanMs > lastScan);

        idle(1000);
        // The on/off button stops the service; phoneRunsServiceRequests carries out the stop,
        // after which the widget is drawn again with the off image.
        onOff.performClick();
        idle(0);
        phoneRunsServiceRequests();
        assertFalse(Helper.getPref(app, "serviceEnabled", true));
        assertFalse(WifiService.isRunning());
        assertEquals(R.drawable.widget_off, shadowOf(((ImageView) shadowOf(widgets).getViewFor(widgetId)
                .findViewById(R.id.widgetIv)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trialExpiredAlarmChangesNothing() {
        Intent expired = toReceiver(TrialExpiredAlarmReceiver.class);
        // Comparing the whole preference map catches any key added, removed or changed by the
        // receiver.
        Map<String, ?> before = app.getSharedPreferences("wifi.prefs", 0).getAll();
        broadcast(expired);
        assertEquals(before, app.getSharedPreferences("wifi.prefs", 0).getAll());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
