/*
 * Robolectric tests of MainActivity, run against the phone parts that PhoneSetup provides. Each
 * test launches the screen, usually through launchAgain, which stores the current app version so
 * that the first-run and update screens stay closed. The test then drives views, menus and
 * activity results, and checks prefs, started intents, the latest dialog, planned alarms and the
 * service. Spinners are read and set by position and then mapped through their value arrays. The
 * main looper is idled after each change so the screen's listeners have run before the asserts.
 * Any action that asks for a service start or stop is followed by phoneRunsServiceRequests.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * PhoneSetup resets static state before each test and supplies the helpers for the service, alarms
 * and dialogs.
 */
public class MainScreenTest extends PhoneSetup {
    /**
     * A new folder is made for each test and deleted afterwards. It serves as the folder picked
     * for the debug log.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Not the first run: no Help or About opens over the main screen. */
    private MainActivity launchAgain() {
        // Without this stored version, the launch counts as a first run or an update and opens
        // Help or About (see firstRunOpensHelpAndUpdateOpensAboutWithChanges).
        Helper.savePref(app, "appVersion", Helper.getAppVersion(app));
        return launch();
    }

    private String text(Activity activity, int id) {
        // The view with the given id must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int selected(Activity activity, int spinnerId, int valuesId) {
        // Maps the selected position to its value. The values array has the same length as the
        // adapter (checked in everySpinnerShowsItsEntriesAndSelectsTheDefaultSetting), so position
        // n is value n.
        return activity.getResources().getIntArray(valuesId)[((Spinner) activity.findViewById(spinnerId)).getSelectedItemPosition()];
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // The 100 ms idle lets the selection callbacks on the main looper run, including the rules
        // that move linked spinners.
        idle(100);
    }

    private Intent nextActivity(Activity activity) {
        // Each call removes the intent it returns, so consecutive calls see the starts in the
        // order they happened.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appStartRegistersFourReceiversAndPlansServiceCheck() {
        // Receivers are collected by class, so order and any duplicates are ignored.
        Set<Class<?>> receivers = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            receivers.add(w.getBroadcastReceiver().getClass());
        assertTrue(receivers.contains(ConnectivityActionReceiver.class));
        assertTrue(receivers.contains(WifiStateChangedReceiver.class));
        assertTrue(receivers.contains(ScreenStateChangedReceiver.class));
        assertTrue(receivers.contains(WifiReceiver.class));

        // peek does not remove the alarm. The interval of 120000 ms is two minutes.
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(120000, check.interval);
        assertEquals(ServiceRunningAlarmReceiver.class.getName(),
                shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firstRunOpensHelpAndUpdateOpensAboutWithChanges() {
        // With empty prefs this is a first run. Help opens with the "help" page, and the version
        // asserted here is stored.
        Intent help = nextActivity(launch());
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals("help", help.getStringExtra("helpContent"));
        assertEquals(48, Helper.getPref(app, "appVersion", 0));

        // A lower stored version, 32, makes the launch count as an update. About opens, the
        // changes dialog appears, and the stored version is raised again.
        Helper.savePref(app, "appVersion", 32);
        assertEquals(About.class.getName(), nextActivity(launch()).getComponent().getClassName());
        assertEquals(app.getString(R.string.changes2_5_message), dialogMessage());
        assertEquals(48, Helper.getPref(app, "appVersion", 0));
    }

    @Test
    public void mainScreenShowsSettingsNetworksConnectionAndStartsService() {
        // With an own network and a connection to it at -55 dBm, both the network list and the
        // connection label start with "Home".
        addOwnNetwork("Home", "secret123");
        Helper.savePref(app, "signalPercent", 30);
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -55);
        MainActivity main = launchAgain();

        // The stored value 30 selects the position whose value is 30.
        assertEquals(30, selected(main, R.id.signalPercentSp, R.array.signalPercent_values));
        assertTrue(text(main, R.id.ownWifisTv).startsWith("Home"));
        assertTrue(text(main, R.id.connectWifiTv).startsWith("Home"));
        assertTrue(text(main, R.id.autoSwitch1Tv).contains(app.getString(R.string.statusEnabled)));
        // The launch asked for a service start. The helper returns non-null only if a start was
        // requested and carried out.
        assertNotNull(phoneRunsServiceRequests());
    }

    @Test
    public void everySpinnerShowsItsEntriesAndSelectsTheDefaultSetting() {
        MainActivity main = launchAgain();
        // Each row holds a spinner id, its values array and the value expected when nothing is
        // stored.
        int[][] defaults = {{R.id.signalPercentSp, R.array.signalPercent_values, 20},
                {R.id.prefer5GHzPercentSp, R.array.prefer5GHz_values, 40}, {R.id.prefer5GHzMinPercentSp, R.array.prefer5GHz_minlevel_values, 50},
                {R.id.prefer5GHzCancelPercentSp, R.array.prefer5GHz_cancellevel_values, 50}, // no stored cancel level: the min level
                {R.id.intervalScreenOnSp, R.array.intervalScreenOn_values, 60}, {R.id.intervalSleepScreenOnSp, R.array.intervalScreenOn_values, 0},
                {R.id.sleepModeBeginSp, R.array.sleepModeHour_values, 23}, {R.id.sleepModeEndSp, R.array.sleepModeHour_values, 7},
                {R.id.noScanSignalLevelSp, R.array.strongSignalLevel_values, 8},
                {R.id.switchToMobileWifiPercentSp, R.array.switchToMobileWifiPercent_values, 30},
                {R.id.cancelMobileWifiPercentSp, R.array.cancelMobileWifiPercent_values, 40}};
        for (int[] spinner : defaults) {
            // The entry count must equal the values length, or selected() would index past the
            // array.
            assertEquals(main.getResources().getIntArray(spinner[1]).length, ((Spinner) main.findViewById(spinner[0])).getAdapter().getCount());
            assertEquals(spinner[2], selected(main, spinner[0], spinner[1]));
        }
        // This spinner has string values, so its default is compared as a string.
        Spinner activity = main.findViewById(R.id.keepConnectionActivitySp);
        String[] activities = main.getResources().getStringArray(R.array.keepConnectionActivity_values);
        assertEquals(activities.length, activity.getAdapter().getCount());
        assertEquals(app.getString(R.string.prefvalue_activity_default), activities[activity.getSelectedItemPosition()]);
    }

    @Test
    public void restartStatusShowsItsMessageAndRestartsService() {
        // A stored status of 1 shows the rebooted message, resets the status to 0 and starts the
        // service.
        Helper.savePref(app, "service_restart_status", 1);
        launchAgain();
        assertEquals(app.getString(R.string.service_restarted_message_rebooted), dialogMessage());
        assertEquals(0, Helper.getPref(app, "service_restart_status", -1));
        assertNotNull(phoneRunsServiceRequests());
    }

    @Test
    public void onOffSwitchStopsAndStartsServiceAndHidesSettings() {
        MainActivity main = launchAgain();
        // The start requested at launch is carried out, then 2 s of delayed main-looper work is
        // allowed to run before the switch is toggled.
        phoneRunsServiceRequests();
        idle(2000);
        Switch onOff = main.findViewById(R.id.onOffSw);
        assertTrue(onOff.isChecked());

        // Unchecking requests a stop, which the helper carries out by destroying the service. The
        // pref is cleared and the settings block is hidden.
        onOff.setChecked(false);
        phoneRunsServiceRequests();
        assertFalse(WifiService.isRunning());
        assertFalse(Helper.getPref(app, "serviceEnabled", true));
        assertEquals(View.GONE, main.findViewById(R.id.baseLl).getVisibility());

        // Checking again requests a start. The 2 s idle runs before the running check.
        onOff.setChecked(true);
        phoneRunsServiceRequests();
        idle(2000);
        assertTrue(WifiService.isRunning());
        assertTrue(Helper.getPref(app, "serviceEnabled", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.baseLl).getVisibility());
    }

    @Test
    public void saveWritesEverySettingStartsServiceAndPlansCheck() {
        addOwnNetwork("Home", "secret123");
        MainActivity main = launchAgain();
        // The launch start is carried out and its alarm is removed with getNextScheduledAlarm, so
        // the peek after saving sees the alarm that the save plans.
        phoneRunsServiceRequests();
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        int[] spinners = {R.id.signalPercentSp, R.id.prefer5GHzPercentSp, R.id.prefer5GHzMinPercentSp, R.id.prefer5GHzCancelPercentSp,
                R.id.intervalScreenOnSp, R.id.intervalSleepScreenOnSp, R.id.sleepModeBeginSp, R.id.sleepModeEndSp,
                R.id.noScanSignalLevelSp, R.id.switchToMobileWifiPercentSp, R.id.cancelMobileWifiPercentSp, R.id.keepConnectionActivitySp};
        // All four option boxes are ticked before saving.
        for (int cb : new int[]{R.id.sleepModeCb, R.id.prefer5GHzCb, R.id.switchToMobileCb, R.id.stopScanNoWifisCb})
            ((CheckBox) main.findViewById(cb)).setChecked(true);
        // Every spinner moves to position 1, except sleep end, which goes to 2 so that it differs
        // from the start hour 1.
        for (int sp : spinners)
            select(main, sp, sp == R.id.sleepModeEndSp ? 2 : 1);

        main.findViewById(R.id.saveBtn).performClick();
        // Each expected value is the one at the chosen position of that spinner's values array.
        assertEquals(15, Helper.getPref(app, "signalPercent", 0));
        assertEquals(20, Helper.getPref(app, "prefer5GhzPercent", 0));
        assertEquals(40, Helper.getPref(app, "prefer5GhzMinPercent", 0));
        assertEquals(40, Helper.getPref(app, "prefer5GhzCancelPercent", 0));
        assertEquals(600, Helper.getPref(app, "screenOnInterval", 0));
        assertEquals(600, Helper.getPref(app, "sleepScreenOnInterval", 0));
        assertEquals(1, Helper.getPref(app, "sleepStartHour", 0));
        assertEquals(2, Helper.getPref(app, "sleepEndHour", 0));
        assertEquals(2, Helper.getPref(app, "noScanSignalLevel", 0));
        assertEquals(20, Helper.getPref(app, "switchToMobileWifiPercent", 0));
        assertEquals(20, Helper.getPref(app, "cancelMobileWifiPercent", 0));
        assertEquals("1", Helper.getPref(app, "keepConnectionActivity", ""));
        assertTrue(Helper.getPref(app, "stopScannoWifis", false));
        // Saving stores restart status 4, closes the screen and asks for a service start.
        assertEquals(4, Helper.getPref(app, "service_restart_status", -1));
        assertTrue(main.isFinishing());
        assertNotNull(phoneRunsServiceRequests());
        // The save plans the check alarm for ServiceRunningAlarmReceiver again.
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(ServiceRunningAlarmReceiver.class.getName(), shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void saveWithoutOwnNetworkIsRefused() {
        MainActivity main = launchAgain();
        // A setting is changed so that there is something to save. With no own network, saving
        // shows the warning, keeps the screen open and writes nothing.
        select(main, R.id.signalPercentSp, 0);
        main.findViewById(R.id.saveBtn).performClick();
        assertEquals(app.getString(R.string.noWifis_warning), dialogMessage());
        assertFalse(main.isFinishing());
        assertFalse(Helper.prefContains(app, "signalPercent"));
    }

    @Test
    public void statusLinkPausesAndResumesAutoSwitching() {
        MainActivity main = launchAgain();
        // The link toggles scanning. The first click pauses it and the second resumes it, and the
        // status line follows each time.
        View link = main.findViewById(R.id.autoSwitch2Tv);
        link.performClick();
        assertTrue(Helper.getPref(app, "pauseScans", false));
        assertTrue(text(main, R.id.autoSwitch1Tv).contains(app.getString(R.string.statusDisabled)));
        link.performClick();
        assertFalse(Helper.getPref(app, "pauseScans", true));
        assertTrue(text(main, R.id.autoSwitch1Tv).contains(app.getString(R.string.statusEnabled)));
    }

    @Test
    public void spinnerRulesKeepSettingsConsistent() {
        MainActivity main = launchAgain();
        for (int cb : new int[]{R.id.sleepModeCb, R.id.prefer5GHzCb, R.id.switchToMobileCb})
            ((CheckBox) main.findViewById(cb)).setChecked(true);
        // Lets the box listeners run before the linked spinners are exercised.
        idle(100);
        // sleep start 23 / end 7: a start of 7 moves the end on to 8
        select(main, R.id.sleepModeBeginSp, 7);
        assertEquals(8, selected(main, R.id.sleepModeEndSp, R.array.sleepModeHour_values));
        // 5 GHz min 50: a cancel level above it is pulled back to it
        select(main, R.id.prefer5GHzCancelPercentSp, 4);
        assertEquals(50, selected(main, R.id.prefer5GHzCancelPercentSp, R.array.prefer5GHz_cancellevel_values));
        // mobile switch 30 / cancel 40: a switch of 50 raises the cancel to 50
        select(main, R.id.switchToMobileWifiPercentSp, 4);
        assertEquals(50, selected(main, R.id.cancelMobileWifiPercentSp, R.array.cancelMobileWifiPercent_values));
        // interval hint: "off" shows the first text, the last interval none, the others the second
        TextView hint = main.findViewById(R.id.signalCheckIntervalTv);
        select(main, R.id.intervalScreenOnSp, 0);
        assertEquals(app.getString(R.string.signal_check_interval_text1), hint.getText().toString());
        select(main, R.id.intervalScreenOnSp, 5);
        assertEquals(View.GONE, hint.getVisibility());
        select(main, R.id.intervalScreenOnSp, 2);
        assertEquals(app.getString(R.string.signal_check_interval_text2), hint.getText().toString());
    }

    @Test
    public void debugLogFolderIsPickedAndDebugLinesAppendToIt() throws Exception {
        Helper.savePref(app, "appVersion", Helper.getAppVersion(app));
        // The controller is kept so the screen can be recreated later. The version is stored by
        // hand, as launchAgain does.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ((CheckBox) main.findViewById(R.id.debugLogCb)).setChecked(true);
        // Ticking the box starts the folder picker for a result.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        File dir = tmp.newFolder();
        // Gives a tree Uri whose root document is tmp/.../logs.
        Uri tree = FolderDocumentsProvider.pickFolder(dir, "logs");
        // The picked tree is stored under saf_dir, and the label shows the file that will be
        // written.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), Helper.getPref(app, "saf_dir", "0"));
        assertEquals("File: logs/debug.txt", text(main, R.id.debugLogFileTv));

        // After recreation the box stays ticked, and no picker is started because a folder is
        // already stored.
        screen.recreate();
        assertTrue(((CheckBox) screen.get().findViewById(R.id.debugLogCb)).isChecked());
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());

        // With debugLog on, each writeDebug appends through the provider to dir/logs/debug.txt,
        // keeping the order of the calls.
        Helper.savePref(app, "debugLog", true);
        Helper.writeDebug("first line");
        Helper.writeDebug("second line");
        String log = new String(Files.readAllBytes(new File(dir, "logs/debug.txt").toPath()));
        assertTrue(log.contains("first line") && log.indexOf("second line") > log.indexOf("first line"));
    }

    @Test
    public void debugLogFolderUnderAndroidDataIsRefused() {
        MainActivity main = launchAgain();
        CheckBox debugLog = main.findViewById(R.id.debugLogCb);
        debugLog.setChecked(true);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The document id points under Android/data. The screen shows the error, unticks the box
        // and leaves saf_dir at "0".
        Uri tree = FolderDocumentsProvider.pickFolder(tmp.getRoot(), "primary:Android/data");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(app.getString(R.string.error_saf_androiddata), dialogMessage());
        assertFalse(debugLog.isChecked());
        assertEquals("0", Helper.getPref(app, "saf_dir", "0"));
    }

    @Test
    public void locationPermissionIsExplainedRequestedAndItsDenialTold() {
        // With location denied before launch, the explanation dialog appears, and pressing OK
        // requests the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launchAgain();
        assertEquals(app.getString(R.string.permission_location_dialog_message), dialogMessage());
        pressOk();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // A denial under request code 112 shows the denial dialog.
        main.onRequestPermissionsResult(112, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_location_denied_dialog_message), dialogMessage());

        // With the permission granted but both the GPS and network providers off, the
        // location-not-enabled message is shown.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.onRequestPermissionsResult(112, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.location_not_enabled_msg), dialogMessage());
    }

    @Test
    public void notificationPermissionIsAskedOnAndroid13() {
        // POST_NOTIFICATIONS is the runtime notification permission from Android 13 on. A denial
        // under request code 114 is still recorded as requested.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = launchAgain();
        assertEquals(app.getString(R.string.permission_request_notification), dialogMessage());
        pressOk();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(114, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Helper.getPref(app, "permission_notification_requested", false));
    }

    @Test
    public void menuAndContextMenuOpenTheirScreens() {
        addOwnNetwork("Home", "secret123");
        MainActivity main = launchAgain();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        assertEquals(Help.class.getName(), nextActivity(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals(About.class.getName(), nextActivity(main).getComponent().getClassName());
        // RoboMenuItem(0) and RoboMenuItem(1) have item ids 0 and 1, which open the pick and
        // remove screens.
        main.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(PickWifi.class.getName(), nextActivity(main).getComponent().getClassName());
        main.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(RemoveWifis.class.getName(), nextActivity(main).getComponent().getClassName());

        // Cancel after a change closes the screen without saving. Save then writes the value at
        // position 0, which is 10.
        select(main, R.id.signalPercentSp, 0);
        shadowOf(main).clickMenuItem(R.id.menu_cancel);
        assertTrue(main.isFinishing());
        assertFalse(Helper.prefContains(app, "signalPercent"));
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertEquals(10, Helper.getPref(app, "signalPercent", 0));
    }
}
