/*
 * Runs the Wi-Fi service and its switching decisions under Robolectric. Most tests build the
 * phone's state through PhoneSetup helpers (saved networks, the connected access point, scan
 * results, sometimes a mobile cell) and then either broadcast scan results or advance the main
 * looper. They then check which suggestions the app left live. Static fields on Helper and
 * WifiTrafficChecker are both set before a broadcast and read after it, so a flag must be set
 * before the broadcast it is meant to affect. Preferences saved in the middle of a test take
 * effect on the next scan result, without restarting the service.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;

/** The service, its scan loop and the switching decisions. */
public class SwitchingTest extends PhoneSetup {
    /**
     * Capabilities string in scan-result form, passed to every ap(...) here, so each access point
     * in range is a secured network.
     */
    static final String WPA2 = "[WPA2-PSK-CCMP][ESS]";
    /**
     * HOME_AP and HOME_AP2 share the SSID Home, so a test can offer two access points of one
     * network.
     */
    static final String HOME_AP = "aa:bb:cc:dd:ee:01", HOME_AP2 = "aa:bb:cc:dd:ee:02", OFFICE_AP = "aa:bb:cc:dd:ee:03";

    /** Scan results are acted on at once; the traffic check before a switch has tests of its own. */
    @Before
    public void noTrafficCheck() {
        // A test that wants the traffic check saves its own level ("10", "1"); that overrides this
        // value because @Before runs first.
        Helper.savePref(app, "keepConnectionActivity", "none");
    }

    /**
     * Reads what is posted under the foreground-service id when called, so calling it again after
     * a button press sees the updated notification.
     */
    private Notification statusNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(WifiService.NOTIFICATION_ID_FOREGROUND_SERVICE);
    }

    /** Scan results arrive for a scan that the app started. */
    private void ownScanResultsArrive() {
        // Results count as the app's own only with scanInProgress set; for a scan the app did not
        // start, a test sets forceSwitching instead. idle(0) runs the broadcast and anything it
        // posted without delay, so the decision is visible to the next assertion.
        Helper.scanInProgress = true;
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(0);
    }

    /**
     * Home is connected and already suggested, and Office is saved and in range. Stranger is not
     * saved, so its -30 dBm must never win. With no switch, the live suggestions read "Home;".
     */
    private void homeConnectedAndOfficeInRange(int homeDbm, int officeDbm) {
        addOwnNetwork("Home", "home-pass");
        addOwnNetwork("Office", "office-pass");
        wifi.addNetworkSuggestions(List.of(new WifiNetworkSuggestion.Builder().setSsid("Home").build()));
        connectedTo("Home", HOME_AP, homeDbm);
        inRange(ap("Home", HOME_AP, homeDbm, 2412, WPA2), ap("Office", OFFICE_AP, officeDbm, 2437, WPA2),
                ap("Stranger", "aa:bb:cc:dd:ee:09", -30, 2412, WPA2));
    }

    /**
     * Points the default data subscription at id 1 and maps it to this same TelephonyManager, so a
     * lookup by data subscription sees this data flag and this single cell. Calling it again
     * replaces the cell.
     */
    private void mobile(boolean dataOn, CellInfo cell) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setDataEnabled(dataOn);
        shadowOf(tm).setAllCellInfo(List.of(cell));
    }

    /**
     * A registered LTE cell with only RSRP set; -90 is usable and -120 falls below the LTE minimum
     * in the tests below.
     */
    private static CellInfo lteCell(int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
    }

    @Test
    public void serviceNotificationShowsConnectionAndItsButtonsPauseResumeAndScan() throws Exception {
        addOwnNetwork("Home", "home-pass");
        connectedTo("Home", HOME_AP, -55);
        inRange(ap("Home", HOME_AP, -55, 2412, WPA2));
        userStartsService();
        idle(6000); // the first scan has run and its results came back

        Notification shown = statusNotification();
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Home", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.statusbar, shown.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.action_pause), shown.actions[0].title.toString());
        assertEquals(app.getString(R.string.action_scan), shown.actions[1].title.toString());

        // While scans run, action 0 is Pause. Its PendingIntent only queues a service request,
        // which phoneRunsServiceRequests then runs.
        shown.actions[0].actionIntent.send();
        phoneRunsServiceRequests();
        assertTrue(Helper.getPref(app, "pauseScans", false));
        Notification paused = statusNotification();
        assertEquals(R.drawable.statusbar_disabled, paused.getSmallIcon().getResId());
        assertTrue(paused.extras.getString(Notification.EXTRA_TITLE).endsWith(app.getString(R.string.status_paused)));
        assertEquals(WifiService.ACTION_RESUME, shadowOf(paused.actions[0].actionIntent).getSavedIntent().getAction());

        paused.actions[0].actionIntent.send();
        phoneRunsServiceRequests();
        assertFalse(Helper.getPref(app, "pauseScans", true));
        idle(6000); // resuming scans at once

        // A second passes after the resumed scan, so a scan started by the Scan button must leave
        // a later lastScanMs.
        long lastScan = Helper.lastScanMs;
        idle(1000);
        statusNotification().actions[1].actionIntent.send();
        phoneRunsServiceRequests();
        assertTrue(Helper.lastScanMs > lastScan);
    }

    @Test
    public void scanLoopScansAtItsIntervalUntilPaused() {
        addOwnNetwork("Home", "home-pass");
        connectedTo("Home", HOME_AP, -80);
        inRange(ap("Home", HOME_AP, -80, 2412, WPA2));
        // This interval makes the loop repeat within the 60 000 ms idled below; idle advances the
        // looper clock, so delayed scans run.
        Helper.savePref(app, "screenOnInterval", 30);
        userStartsService();
        idle(6000);
        long firstScan = Helper.lastScanMs;
        assertTrue(firstScan > 0);
        idle(60000);
        assertTrue(Helper.lastScanMs > firstScan);

        // Saved while the loop runs; the next turn of the loop reads it and no longer scans.
        Helper.savePref(app, "pauseScans", true);
        long lastScan = Helper.lastScanMs;
        idle(120000);
        assertEquals(lastScan, Helper.lastScanMs);
    }

    @Test
    public void strongerOwnNetworkIsSuggestedAloneWithItsPassphrase() {
        homeConnectedAndOfficeInRange(-80, -50);
        ownScanResultsArrive();
        // The Home suggestion is gone, and Office stands alone pinned to its BSSID, so the phone
        // can join only that access point.
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());
        assertEquals("office-pass", wifi.getNetworkSuggestions().get(2).getPassphrase());
        assertTrue(Helper.wifiSwitchInProgress);
    }

    @Test
    public void weakWifiSwitchesToMobileUnlessMobileIsPoor() {
        Helper.savePref(app, "switchToMobile", true);
        // Both Wi-Fi networks are weak, so the switch to mobile depends only on the cell.
        homeConnectedAndOfficeInRange(-85, -95);
        // A registered GSM cell at -70 dBm.
        mobile(true, CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build());
        ownScanResultsArrive();
        assertEquals("Home;", liveSuggestions()); // 2G: stays on Wi-Fi

        // A usable LTE cell: every suggestion is removed and the switch is recorded as manual.
        mobile(true, lteCell(-90));
        ownScanResultsArrive();
        assertEquals("", liveSuggestions());
        assertTrue(Helper.switchedToMobileManually);
    }

    @Test
    public void mobileIsLeftForWifiAboveTheCancelLevel() {
        Helper.savePref(app, "switchToMobile", true);
        homeConnectedAndOfficeInRange(-80, -70);
        // Disconnected from Wi-Fi while mobile data is on, the app is choosing which Wi-Fi to
        // leave mobile for.
        disconnected();
        mobile(true, lteCell(-90));
        ownScanResultsArrive();
        assertEquals("Home;", liveSuggestions()); // Office at -70 is below the cancel level (40 %, -66 dBm)

        // At -60, Office is above the -66 dBm cancel level, so it is suggested alone.
        inRange(ap("Office", OFFICE_AP, -60, 2437, WPA2));
        ownScanResultsArrive();
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());
    }

    @Test
    public void wifiTrafficAboveTheActivityLevelSkipsTheSwitch() {
        Helper.savePref(app, "keepConnectionActivity", "10");
        homeConnectedAndOfficeInRange(-80, -50);
        Helper.forceSwitching = true; // a scan that the app did not start, e.g. after the screen came on
        ShadowTrafficStats.setTotalRxBytes(1000);
        // The counter jumps a second into the check window, so the checker sees 60 000 received
        // bytes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> ShadowTrafficStats.setTotalRxBytes(1000 + 60_000), 1000);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(3000);
        // Traffic above level "10" keeps Home and skips the switch to the stronger Office.
        assertEquals("Home;", liveSuggestions());
        assertFalse(WifiTrafficChecker.trafficType.get("trafficSwitch"));

        Helper.forceSwitching = true; // no traffic now: 30 KB/s over 2 s is below 10 KB/s
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(3000);
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());
    }

    // --- the rules that the switch rests on ---

    @Test
    public void switchNeedsTheSignalPercentMarginAndSkipsExcludedNetworks() {
        homeConnectedAndOfficeInRange(-60, -50); // 50 is not 20 % below 60 (48): the current one stays best
        ownScanResultsArrive();
        assertEquals("Home;", liveSuggestions());
        assertFalse(Helper.wifiSwitchInProgress);

        // With a 10 % margin Office at -50 would now pass, so only the exclusion keeps Home.
        Helper.savePref(app, "signalPercent", 10); // 54
        Helper.savePref(app, "excludedWifis", "Office");
        ownScanResultsArrive();
        assertEquals("Home;", liveSuggestions());
        // Excluded names are joined by "<__>"; Office is not among Work and Gym, so the switch
        // goes through.
        Helper.savePref(app, "excludedWifis", "Work<__>Gym");
        ownScanResultsArrive();
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());
    }

    @Test
    public void strongerAccessPointOfTheSameNetworkAndScansWithoutBssidCount() {
        homeConnectedAndOfficeInRange(-80, -95);
        // This replaces the scan list. Home at -50 on HOME_AP2 beats the connected HOME_AP at -80,
        // so Home is suggested again but pinned to HOME_AP2.
        inRange(ap("Home", HOME_AP, -80, 2412, WPA2), ap("Home", HOME_AP2, -50, 2412, WPA2));
        ownScanResultsArrive();
        assertEquals("Home/" + HOME_AP2 + ";", liveSuggestions());

        disconnected();
        // A result without BSSID gives a suggestion without BSSID, which is why the expected text
        // is "Office;".
        inRange(ap("Office", null, -60, 2437, WPA2));
        ownScanResultsArrive();
        assertEquals("Office;", liveSuggestions());
    }

    @Test
    public void fiveGhzAddModeCountsItsBonus() {
        homeConnectedAndOfficeInRange(-58, -62);
        inRange(ap("Home", HOME_AP, -58, 2412, WPA2), ap("Office", OFFICE_AP, -62, 5180, WPA2));
        ownScanResultsArrive();
        // Without the 5 GHz bonus, Office at -62 is weaker than Home at -58.
        assertEquals("Home;", liveSuggestions());

        Helper.savePref(app, "prefer5Ghz", true);
        Helper.savePref(app, "prefer5GhzMode", "add"); // 62 * 0.6 = 37 beats 58 * 0.8 = 46
        ownScanResultsArrive();
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());
    }

    @Test
    public void fiveGhzMinModeForcesFiveGhzAndHoldsItDownToTheCancelLevel() {
        Helper.savePref(app, "prefer5Ghz", true);
        Helper.savePref(app, "prefer5GhzMode", "min"); // min 50 % = -60 dBm, cancel 40 % = -66 dBm
        homeConnectedAndOfficeInRange(-50, -60);
        inRange(ap("Home", HOME_AP, -50, 2412, WPA2), ap("Office", OFFICE_AP, -60, 5180, WPA2));
        ownScanResultsArrive();
        // Office on 5 GHz meets the -60 dBm minimum, so it is chosen although Home is stronger at
        // -50.
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());

        connectedTo("Office", OFFICE_AP, -65);
        // At -65, Office is still above the -66 cancel level and holds, even against Home at -40.
        inRange(ap("Home", HOME_AP, -40, 2412, WPA2), ap("Office", OFFICE_AP, -65, 5180, WPA2));
        ownScanResultsArrive();
        assertEquals("Office/" + OFFICE_AP + ";", liveSuggestions());

        // At -70, Office falls below the cancel level, and Home takes over pinned to HOME_AP.
        inRange(ap("Home", HOME_AP, -40, 2412, WPA2), ap("Office", OFFICE_AP, -70, 5180, WPA2));
        ownScanResultsArrive();
        assertEquals("Home/" + HOME_AP + ";", liveSuggestions());
    }

    @Test
    public void scansWithoutOwnNetworkAreCountedAndStopTheLoopWhenSetTo() {
        addOwnNetwork("Home", "home-pass");
        // The phone is connected to an unsaved network, and no saved one is in range.
        connectedTo("Stranger", "aa:bb:cc:dd:ee:09", -50);
        inRange(ap("Stranger", "aa:bb:cc:dd:ee:09", -50, 2412, WPA2));
        userStartsService();
        idle(65000); // the first scan and the first periodic one: only counted
        // Each scan without an own network raises the count by one: the first scan and one
        // periodic scan give 2.
        assertEquals(2, Helper.getPref(app, "noWifisAvailable", 0));

        // With this set, the next results without an own network end the loop, and 120 s pass with
        // no scan.
        Helper.savePref(app, "stopScannoWifis", true);
        ownScanResultsArrive();
        long lastScan = Helper.lastScanMs;
        idle(120000);
        assertEquals(lastScan, Helper.lastScanMs);
    }

    @Test
    public void mobileIsNotUsedWhenOffOrPoor() {
        Helper.savePref(app, "switchToMobile", true);
        homeConnectedAndOfficeInRange(-85, -95);
        // Mobile data is off, so the LTE cell is ignored and Home stays.
        mobile(false, lteCell(-90));
        ownScanResultsArrive();
        assertEquals("Home;", liveSuggestions());
        mobile(true, lteCell(-120)); // below the LTE minimum
        ownScanResultsArrive();
        assertEquals("Home;", liveSuggestions());

        // With the poor-mobile guard off, even the -120 cell is used and every suggestion is
        // dropped.
        Helper.savePref(app, "avoidPoorMobile", false);
        ownScanResultsArrive();
        assertEquals("", liveSuggestions());
    }

    @Test
    public void trafficCheckerMarksOnlyAboveItsLevelAndNeverForNone() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(0);
        // Three checks start together over the same 2 s window, with levels "1", "10" and "none".
        new WifiTrafficChecker().checkTraffic("1", 2, "trafficScanPeriodic", 0);
        new WifiTrafficChecker().checkTraffic("10", 2, "trafficSwitch", 0);
        new WifiTrafficChecker().checkTraffic("none", 2, "trafficScanImmediate", 0);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ShadowTrafficStats.setTotalRxBytes(1000 + 500_000);
            // Wi-Fi bytes are total minus mobile: 500 000 - 490 000 = 10 000 in 2 s, or 5 000 per
            // second, enough for level "1" but not for "10".
            ShadowTrafficStats.setMobileRxBytes(490_000); // Wi-Fi: 10 000 bytes in 2 s
        }, 1000);
        idle(3000);
        assertTrue(WifiTrafficChecker.trafficType.get("trafficScanPeriodic"));
        assertFalse(WifiTrafficChecker.trafficType.get("trafficSwitch"));
        assertFalse(WifiTrafficChecker.trafficType.get("trafficScanImmediate"));
    }

    @Test
    public void scansAreSkippedWhileWifiIsBusy() {
        addOwnNetwork("Home", "home-pass");
        connectedTo("Home", HOME_AP, -80);
        inRange(ap("Home", HOME_AP, -80, 2412, WPA2));
        Helper.savePref(app, "screenOnInterval", 30);
        Helper.savePref(app, "keepConnectionActivity", "1");
        Handler main = new Handler(Looper.getMainLooper());
        // Reposts itself every second, adding 100 000 received bytes each time, so Wi-Fi stays
        // busy above level "1" and every scan is skipped.
        Runnable download = new Runnable() {
            int rx = 0;
            public void run() {
                ShadowTrafficStats.setTotalRxBytes(rx += 100_000);
                main.postDelayed(this, 1000);
            }
        };
        main.post(download);
        userStartsService();
        idle(120000);
        assertEquals(0, Helper.lastScanMs);

        // Once the download stops, the counter stays flat and the next turn of the loop scans.
        main.removeCallbacks(download);
        idle(60000);
        assertTrue(Helper.lastScanMs > 0);
    }
}
