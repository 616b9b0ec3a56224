/*
 * Checks the rule functions the background jobs use: the scan interval, the sleep window,
 * weak-signal detection, the sleep alarm, the stored location list, the preference conversion and
 * the service restart status. Sleep windows are set relative to the current hour kept in a field,
 * so each case behaves the same at any time of day. Service and main-screen cases seed
 * "service_restart_status", build WifiService or MainActivity with Robolectric and read back how
 * the status and the live suggestions changed.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiNetworkSuggestion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules of Helper, Locations and the restart status that the jobs rest on. */
public class RulesTest extends PhoneSetup {
    /**
     * Read once per test instance; the tests assume the hour does not change while they run.
     */
    private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    /**
     * Adding 24 before the modulo lets offsets below zero wrap, e.g. hour 0 with start -1 stores
     * 23.
     */
    private void sleepHours(int start, int end) {
        Helper.savePref(app, "sleepModeEnabled", true);
        Helper.savePref(app, "sleepStartHour", (start + 24) % 24);
        Helper.savePref(app, "sleepEndHour", (end + 24) % 24);
    }

    @Test
    public void scanIntervalFollowsScreenConnectionSleepTimeAndSleepNetworks() {
        addOwnNetwork("Home", "home-pass");
        Helper.savePref(app, "screenOnInterval", 300);
        Helper.savePref(app, "sleepScreenOnInterval", 30);
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -60);
        assertEquals(300, Helper.getScanInterval(app));
        disconnected();
        assertEquals(60, Helper.getScanInterval(app)); // not connected: at least every minute
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -60);
        // The window begins two hours from now, so it is not sleep time yet; the 30 s still
        // applies because the connected "Home" is named in "sleepWifis", whose names are joined by
        // "<__>".
        sleepHours(hour + 2, hour + 4);
        Helper.savePref(app, "sleepWifis", "Work<__>Home");
        assertEquals(30, Helper.getScanInterval(app));
        Helper.savePref(app, "sleepWifis", "");
        assertEquals(300, Helper.getScanInterval(app));
        // A window covering the current hour gives 30 s with no sleep networks listed; screen off
        // then overrides everything with 0.
        sleepHours(hour, hour + 1);
        assertEquals(30, Helper.getScanInterval(app));
        screenOn(false);
        assertEquals(0, Helper.getScanInterval(app));
    }

    @Test
    public void sleepTimeWindowsWrapPastMidnight() {
        sleepHours(hour, hour + 1);
        assertTrue(Helper.isSleepTime(app));
        sleepHours(hour + 1, hour);   // the whole day but this hour
        assertFalse(Helper.isSleepTime(app));
        // At 10:00 this is 9 to 8, a window wrapping past midnight that contains 10.
        sleepHours(hour - 1, hour - 2);
        assertTrue(Helper.isSleepTime(app));
        // Equal start and end hours count as sleep time, until "sleepTimeEnabled" is set false.
        sleepHours(hour, hour);
        assertTrue(Helper.isSleepTime(app));
        Helper.savePref(app, "sleepTimeEnabled", false);
        assertFalse(Helper.isSleepTime(app));
    }

    @Test
    public void signalCountsAsStrongFromItsLevelAndLevelEightAlwaysScans() {
        Helper.savePref(app, "noScanSignalLevel", 3); // 50 % = -60 dBm
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -60);
        assertFalse(Helper.isCurrentSignalWeak(app));
        // One dBm below -60 already counts as weak; level 8 makes even -30 dBm weak, and with the
        // screen off the signal counts as weak as well.
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -61);
        assertTrue(Helper.isCurrentSignalWeak(app));
        Helper.savePref(app, "noScanSignalLevel", 8);
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -30);
        assertTrue(Helper.isCurrentSignalWeak(app));
        Helper.savePref(app, "noScanSignalLevel", 3);
        screenOn(false);
        assertTrue(Helper.isCurrentSignalWeak(app));
    }

    @Test
    public void sleepAlarmGoesToTheNextStartHourAndIsCancelledWithoutSleepMode() {
        sleepHours(hour + 2, hour + 4);
        Helper.setSleepAlarm(app);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarmFor(SleepAlarmReceiver.class).triggerAtTime);
        // The alarm lands on the start hour at minute 0 and lies in the future.
        assertEquals((hour + 2) % 24, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        assertTrue(alarm.getTimeInMillis() > System.currentTimeMillis());

        Helper.savePref(app, "sleepModeEnabled", false);
        Helper.setSleepAlarm(app);
        assertNull(alarmFor(SleepAlarmReceiver.class));
    }

    @Test
    public void locationsSurviveTheirStoredString() {
        Locations locations = new Locations(app);
        locations.addCurrentLocation("Home", new int[]{12, 34});
        locations.addCurrentLocation("Work", new int[]{56});
        locations.addCellIdToLocation(new int[]{78}, 1);
        locations.addCellIdToLocation(new int[]{99}, 5); // no such location: ignored
        // Records are separated by "b___b" and fields by "i_-_i": index, name and comma-joined
        // cell ids; Work gained 78 because index 1 is Work.
        assertEquals("0i_-_iHomei_-_i12,34b___b1i_-_iWorki_-_i56,78", Helper.getPref(app, "cellLocations", ""));

        Locations reloaded = new Locations(app);
        // Returns the index of the first location holding any of the ids: 1 is stored nowhere, 78
        // is in Work, giving 1; 99 gives -1.
        assertEquals(1, reloaded.cIdsInList(new int[]{1, 78}));
        assertEquals(-1, reloaded.cIdsInList(new int[]{99}));
        assertEquals(0, reloaded.nameInList("Home"));
        // The removal is stored, so a fresh Locations finds Work first.
        reloaded.removeLocation(0);
        assertEquals(0, new Locations(app).nameInList("Work"));

        Location cafe = new Location();
        // The non-numeric cell id "x" is skipped while the index and name are parsed.
        cafe.setLocationParams("3i_-_iCafei_-_i12,x,34");
        assertEquals(3, cafe.index);
        assertEquals("Cafe", cafe.name);
        assertEquals(Arrays.asList(12, 34), cafe.cIds);
    }

    @Test
    public void prefsConversionShiftsOldNoScanLevelsOnce() {
        Helper.savePref(app, "noScanSignalLevel", 3);
        // Level 3 becomes 4 and prefsVersion becomes 48; the second call leaves 4 alone because
        // the version is already 48.
        Helper.prefsConversions();
        assertEquals(4, Helper.getPref(app, "noScanSignalLevel", 0));
        assertEquals(48, Helper.getPref(app, "prefsVersion", 0));
        Helper.prefsConversions();
        assertEquals(4, Helper.getPref(app, "noScanSignalLevel", 0));

        // From version 25 a stored level 0 is converted to 8.
        Helper.savePref(app, "prefsVersion", 25);
        Helper.savePref(app, "noScanSignalLevel", 0);
        Helper.prefsConversions();
        assertEquals(8, Helper.getPref(app, "noScanSignalLevel", 0));
    }

    /**
     * Seeds the status, lists the service as running, creates and starts it once, and reads the
     * status back with -9 as the default so a removed key is told apart.
     */
    private int statusAfterServiceStart(int status) {
        Helper.savePref(app, "service_restart_status", status);
        serviceListedAsRunning(true);
        Robolectric.buildService(WifiService.class, new Intent()).create().startCommand(0, 1);
        return Helper.getPref(app, "service_restart_status", -9);
    }

    @Test
    public void serviceStartMovesTheRestartStatus() {
        addOwnNetwork("Home", "home-pass");
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -60);
        assertEquals(3, statusAfterServiceStart(-1));          // started while the app is away: killed
        Helper.savePref(app, "app_in_foreground", true);
        // With the app in the foreground -1 stays -1, and 1 stays 1.
        assertEquals(-1, statusAfterServiceStart(-1));
        assertEquals(1, statusAfterServiceStart(1));

        List<WifiNetworkSuggestion> live = List.of(new WifiNetworkSuggestion.Builder().setSsid("Home").build(),
                new WifiNetworkSuggestion.Builder().setSsid("Office").build());
        wifi.addNetworkSuggestions(live);
        // Status 4 is reset to -1 while the suggestion for the non-own "Office" is kept.
        assertEquals(-1, statusAfterServiceStart(4));
        assertEquals("Home;Office;", liveSuggestions());
        assertEquals(-1, statusAfterServiceStart(0));          // restart done: forced suggestions go
        assertEquals("Home;", liveSuggestions());
    }

    @Test
    public void serviceDestroyCleansUp() {
        addOwnNetwork("Home", "home-pass");
        Helper.savePref(app, "sleepModeEnabled", true);
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -60);
        inRange(ap("Home", "aa:bb:cc:dd:ee:01", -60, 2412, "[WPA2-PSK-CCMP][ESS]"));
        ServiceController<WifiService> service = Robolectric.buildService(WifiService.class, new Intent());
        serviceListedAsRunning(true);
        service.create().startCommand(0, 1);
        assertNotNull(alarmFor(SleepAlarmReceiver.class));

        Helper.savePref(app, "serviceEnabled", false);
        serviceListedAsRunning(false);
        // Destroying with "serviceEnabled" false must clear "serviceRunning", cancel both alarms
        // and restore the suggestions.
        service.destroy();
        assertFalse(Helper.getPref(app, "serviceRunning", true));
        assertNull(alarmFor(SleepAlarmReceiver.class));
        assertNull(alarmFor(ServiceRunningAlarmReceiver.class));
        assertEquals("Home;", liveSuggestions()); // own networks suggested again for the phone
    }

    /**
     * The dialog shadow is reset so only a dialog from this launch is read; the screen must set
     * the status to 0 after reading it, and null means no dialog appeared.
     */
    private String restartMessage(int status) {
        Helper.savePref(app, "appVersion", 48);
        Helper.savePref(app, "service_restart_status", status);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, Helper.getPref(app, "service_restart_status", -1));
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void mainScreenTellsWhyTheServiceRestarted() {
        // Status 2 shows the update message, 3 the killed message, and 4 no dialog.
        assertEquals(app.getString(R.string.service_restarted_message_updated), restartMessage(2));
        assertEquals(app.getString(R.string.service_restarted_message_killed), restartMessage(3));
        assertNull(restartMessage(4));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Helper.mainActivityInBackground = true; // no permission prompt over it
        assertNull(restartMessage(1));
    }
}
