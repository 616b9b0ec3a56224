/*
 * Runs as a foreground service that keeps the periodic Wi-Fi scan loop going and shows its status
 * notification. onStartCommand handles the pause, resume and scan actions sent by the notification
 * buttons. A start without an action enters foreground mode and advances the restart status stored
 * in service_restart_status. checkSignal runs the scan loop as a self-reposting Runnable on a
 * static Handler, using Helper.lastScanMs and WifiTrafficChecker flags to decide when to scan, and
 * stopCheckSignal ends it. Much of the state is static and shared with Helper and the receivers.
 */
package com.garbenia.strongestwifi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class WifiService extends Service {
/**
 * Used twice: as the lead by which the first scan comes early on intervals of 60 s or more, and as
 * the window passed to the traffic check.
 */
private static final int SCAN_ACTIVITY_SECONDS = 5;
public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 8466504;
/**
 * Handler of the running scan loop; it is null when no loop is active and is replaced on each
 * checkSignal call.
 */
private static Handler checkSignalHandler = null;
public static Handler scanStartedHandler = new Handler();
/**
 * False on a loop's first pass, so that pass never scans by interval; it is set true at the end of
 * every pass and cleared again by stopCheckSignal.
 */
private static boolean checkSignalExecution = false;
/**
 * Stays false until the loop's first interval scan; while it is false, intervals of 60 s or more
 * trigger 5 s early.
 */
private static boolean firstPeriodicScan = false;
private static boolean wifiActivity = false;
private static long startRxBytes, startMobileRxBytes;

public static final String ACTION_PAUSE = "ACTION_PAUSE";
public static final String ACTION_RESUME = "ACTION_RESUME";
public static final String ACTION_SCAN = "ACTION_SCAN";
public static final String FOREGROUND_CHANNEL_ID = "SWS_foreground_channel_id";
/**
 * Resolved when the class is first loaded, so MyApp's application context must already exist at
 * that point.
 */
public static final String FOREGROUND_CHANNEL_TITLE = MyApp.getAppCtx().getString(R.string.foregroundChannelTitle);
public static NotificationManager mNotificationManager;

@Override
public IBinder onBind(Intent intent) {
    return null;
}

@Override
public void onCreate() {
    super.onCreate();

    initNotificationManager();
}

@Override
public void onDestroy() {
    saveRunningState(false);
    Helper.writeDebug("Service onDestroy");

    // The alarms are cancelled only when the service is disabled in preferences; a destroy while
    // it is still enabled leaves them scheduled.
    if (!Helper.isServiceEnabled()) {
        MyApp.cancelServiceCheckAlarm();
        Helper.cancelSleepAlarm(getApplicationContext());
    }

    stopCheckSignal();
    Helper.cancelStartScanHandler();
    Helper.updateWidget(this);

    // Unless the restart status is 4, unconnected suggestions are added back; onStartCommand
    // removes them again when it sees status 0 on the next start without an action.
    if (Helper.getPref(MyApp.getAppCtx(), "service_restart_status", Helper.DEFAULT_SERVICE_RESTART_STATUS) != 4)
        Helper.addUnconnectedSuggestions();

    super.onDestroy();
}

public int onStartCommand(Intent intent, int flags, int startId) {
    saveRunningState(true);

    initNotificationManager();

    if (intent != null) {
        String action = intent.getAction();

        if (action != null) {
            Intent iHelper = new Intent();
            iHelper.setAction("autoswitch_status_changed");

            switch (action) {
                case ACTION_RESUME:
                    Helper.savePref(this, "pauseScans", false);
                    Helper.savePref(this, "scansPausedAuto", false);

                    // Clearing lastScanMs makes the interval test in checkSignal pass on its next
                    // eligible pass.
                    Helper.lastScanMs = 0;
                    Helper.startRepeatedScan(this, true);
                    Helper.writeDebug("SCANS RESUMED");
                    Helper.setNotification(this, false);
                    MyApp.getAppCtx().sendBroadcast(iHelper);

                    break;
                case ACTION_SCAN:
                    scanNow();
                    break;
                case ACTION_PAUSE:
                    Helper.savePref(this, "pauseScans", true);
                    Helper.startRepeatedScan(this, false);
                    Helper.writeDebug("SCANS PAUSED");
                    Helper.setNotification(this, false);
                    MyApp.getAppCtx().sendBroadcast(iHelper);

                    break;

                default:
                    startForegroundService(this);
                    break;
            }

        } else {
            startForegroundService(this);

            // Transitions as coded: -1 becomes 3 if the app is not in the foreground, otherwise it
            // stays -1; 0 and 4 become -1, and only 0 also removes unconnected suggestions; other
            // values are kept. For example, -1 with the app in the background saves 3, which
            // prepareNotification shows as a restarted service with the expired icon.
            int restartStatus = Helper.getPref(this, "service_restart_status", Helper.DEFAULT_SERVICE_RESTART_STATUS);
            if (restartStatus == -1) {
                if (!Helper.getPref(this, "app_in_foreground", false))
                    restartStatus = 3;

                Helper.savePref(this, "service_restart_status", restartStatus);
            } else if (restartStatus == 0 || restartStatus == 4)
            {
                Helper.savePref(this, "service_restart_status", -1);

                if (restartStatus != 4)
                    Helper.removeUnconnectedSuggestions(); // restart succesful, remove forced connection
            }

            Helper.writeDebug("Service onStartCommand, restartStatus=" + restartStatus);
        }
    } else {
        // A null intent, which the system passes when it re-creates a START_STICKY service, makes
        // the service leave foreground mode and stop itself.
        stopForeground(true);
        stopSelf();
        Helper.updateWidget(this);
    }

    return Service.START_STICKY;
}

public void startForegroundService(Context context) {
    startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, WifiService.prepareNotification(this, false));
    Helper.serviceIsStarting = false;
    Helper.serviceWasRunning = true;
    Helper.prefsConversions();

    // start scan
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Traffic reset, scanning and the sleep alarm start only while Wi-Fi is on;
    // WifiStateChangedReceiver starts scanning later when Wi-Fi is switched on.
    if (wifiManager != null && wifiManager.isWifiEnabled()) {
        WifiTrafficChecker.resetTrafficType();
        Helper.lastScanMs = 0; // to start scan now in WifiService.checkSignal
        Helper.startRepeatedScan(this, true);

        Helper.setSleepAlarm(getApplicationContext());
    }

    Helper.updateWidget(context);
}

@Override
public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
}

/**
 * Static, so receivers can call it without a service instance; it looks for this class among the
 * services ActivityManager reports as running and returns false if the manager is unavailable.
 */
public static boolean isRunning() {
    ActivityManager manager = (ActivityManager) MyApp.getAppCtx().getSystemService(
            Context.ACTIVITY_SERVICE);

    if (manager != null) {
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WifiService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
    }

    return false;
}

private void saveRunningState(boolean isRunning) {
    // commit() writes synchronously, so the flag is stored before the caller continues, for
    // example before onDestroy carries on.
    SharedPreferences settings = getSharedPreferences("wifi.prefs", MODE_PRIVATE);
    SharedPreferences.Editor prefEditor = settings.edit();
    prefEditor.putBoolean("serviceRunning", isRunning);
    prefEditor.commit();
}

public static void checkSignal() {
    // Stopping first keeps only one Runnable chain alive, since each call replaces the previous
    // loop and its handler.
    stopCheckSignal();

    final Context context = MyApp.getAppCtx();

    // No loop runs while the service is disabled or the screen is off; the previous loop has
    // already been stopped above.
    if (!Helper.isServiceEnabled() || !Helper.isScreenOn(context))
        return;

    final int scanInterval = Helper.getScanInterval(context);
    // Passes come every 17 s for scan intervals under 60 s, and every 30.5 s otherwise.
    final int checkInterval = scanInterval < 60 ? 17000 : 30500;
    final String prefsActivityThreshold = Helper.getPref(context, "keepConnectionActivity",
            context.getString(R.string.prefvalue_activity_default));

    checkSignalExecution = false;
    firstPeriodicScan = false;

    // The Handler binds to the calling thread's looper, so checkSignal has to be called on a
    // thread that has one.
    checkSignalHandler = new Handler();
    final Runnable checkSignalRunnable = new Runnable() {

        @Override
        public void run() {

            // A scan is due once the time since Helper.lastScanMs reaches the interval minus the
            // early lead minus 200 ms, so a pass landing just short still counts. For example, a
            // 120 s interval needs 114800 ms before the first periodic scan and 119800 ms after
            // it, and a 30 s interval needs 29800 ms.
            long now = System.currentTimeMillis();

            // before the first periodic scan with long intervals, scan a few seconds earlier
            int scanDelayed = !firstPeriodicScan && scanInterval >= 60 ? SCAN_ACTIVITY_SECONDS : 0;
            WifiTrafficChecker trafficChecker = new WifiTrafficChecker();

            // scan interval reached ?
            if (now - Helper.lastScanMs >= scanInterval * 1000 - scanDelayed * 1000 - 200 && checkSignalExecution) {

                // scan
                if (WifiTrafficChecker.trafficType.get("trafficScanPeriodic") && !prefsActivityThreshold.equals(context.getString(R.string.prefvalue_activity_none))) {
                    // The scan is skipped because the traffic check flagged activity on an earlier
                    // pass and the activity setting is not its none value.
                    Helper.writeDebug("Wifi activity (periodic) detected, SCIPPING SCAN!");
                } else {
                    Helper.scanWifi(context);
                }

                // The flag is cleared after every due scan, whether it ran or was skipped, so one
                // burst of traffic postpones only one scan.
                WifiTrafficChecker.trafficType.put("trafficScanPeriodic", false);

                firstPeriodicScan = true;
            }


            checkSignalExecution = true;

            // wifi activity check
            if (prefsActivityThreshold != null && !prefsActivityThreshold.equals(context.getString(R.string.prefvalue_activity_none))) {
                // The last argument is checkInterval / 1000 - 6 in integer seconds: 11 for 17 s
                // passes and 24 for 30.5 s passes.
                trafficChecker.checkTraffic(prefsActivityThreshold, SCAN_ACTIVITY_SECONDS, "trafficScanPeriodic", checkInterval / 1000 - (1 + SCAN_ACTIVITY_SECONDS));
            }

            // Re-posting at the end keeps the loop going until stopCheckSignal removes the pending
            // callback.
            checkSignalHandler.postDelayed(this, checkInterval);
        }
    };
    checkSignalHandler.post(checkSignalRunnable);
}

public static void stopCheckSignal() {
    if (checkSignalHandler != null) {
        checkSignalHandler.removeCallbacksAndMessages(null);
    }

    checkSignalExecution = false;
    Helper.currentScanIntervalSec = 0;

    checkSignalHandler = null;
}

public static void initNotificationManager() {
    if (mNotificationManager == null) {
        mNotificationManager = (NotificationManager) MyApp.getAppCtx().getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    }
}

/**
 * Content text is chosen in this order: no suggestions, then an unhandled restart status (above 0
 * and not 4), then reconnecting, then the current SSID (with an optional BSSID) when location is
 * OK, else a location hint. Apart from the disabled message below, it is only set while the
 * service runs.
 */
public static Notification prepareNotification(Context context, boolean isReconnecting) {
    Context appContext = context.getApplicationContext();
    int icon;

    boolean isServiceRunning = isRunning();
    boolean scansPaused = Helper.getPref(appContext, "pauseScans", false);
    boolean isWifiOn = Helper.isWifiEnabled(appContext);
    boolean locationOK = Helper.locationRequirementsOK();
    boolean canShowNotification = locationOK;
    boolean showAnimation = Helper.getPref(appContext, "showAnimation", true);
    String connectedSSID = null;

    int updateStatus = Helper.getPref(appContext, "service_restart_status", Helper.DEFAULT_SERVICE_RESTART_STATUS);
    boolean hasSuggestions;
    WifiManager wifiManager = (WifiManager) MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // If reading the suggestions fails, they are treated as present, so the no-network error and
    // the expired icon are not shown.
    try {
        hasSuggestions = wifiManager.getNetworkSuggestions().size() != 0;
    } catch (Exception e) {
        Log.e("ERROR PREPARE NOTIFICATION", e.toString());
        hasSuggestions = true;
    }


    if (isServiceRunning) {
        if (!hasSuggestions)
            connectedSSID = appContext.getString(R.string.error_no_networks);
        else if (updateStatus > 0 && updateStatus != 4)
            connectedSSID = appContext.getString(R.string.service_restarted_notification);
        else if (isReconnecting)
            connectedSSID = appContext.getString(R.string.not_connected);
        else if (locationOK) {
            CurrentConnectionParams mCcp = new CurrentConnectionParams();
            mCcp.read(appContext);
            connectedSSID = mCcp.name;

            if (Helper.getPref(appContext, "showMacInNotificationBar", false) && mCcp.BSSID != null)
                connectedSSID += " (" + mCcp.BSSID + ")";
        } else
            connectedSSID = appContext.getString(R.string.status_location_missing_1);
    }

    String title = appContext.getString(R.string.app_name);

    // change icon if service has crashed or no wifi networks added
    if (updateStatus > 0 && updateStatus != 4 || !hasSuggestions) {
        // The same restart test as the content text: any status above 0 except 4, or no
        // suggestions, gives the expired icon and no state suffixes.
        title += appContext.getString(R.string.service_restarted_notification_title);
        icon = R.drawable.statusbar_expired;
    } else {
        boolean changeIcon = isWifiOn && !scansPaused;
        icon = changeIcon ? R.drawable.statusbar : R.drawable.statusbar_disabled;

        if (!isServiceRunning)
            connectedSSID = appContext.getString(R.string.service_disabled);

        if (!locationOK)
            title += (appContext.getString(R.string.status_location_missing_2));

        // Only one state suffix is shown, in this priority: a running scan, then paused, then
        // Wi-Fi off, then sleep mode. The scan suffix and animated icon also need the service
        // running, location OK, and either animation enabled or a manual scan.
        if (Helper.scanInProgress) {
            if (isServiceRunning && canShowNotification && (showAnimation || Helper.manuallyScanInProgress)) {
                title += (" | " + appContext.getString(R.string.status_scanning));
                icon = R.drawable.scanning_anmimation;
            }
        } else if (scansPaused)
            title += (" | " + appContext.getString(R.string.status_paused));
        else if (!isWifiOn)
            title += (" | " + appContext.getString(R.string.wifi_disabled));
        else if (Helper.isConnectedToSleepmodeWifi(appContext) || Helper.isSleepTime(appContext))
            title += (" | " + appContext.getString(R.string.notification_sleepmode));
    }

    Helper.writeDebug("Notification update, showing connection: " + connectedSSID);

    PendingIntent contentIntent = PendingIntent
            .getActivity(appContext, 0, new Intent(appContext, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
            appContext, FOREGROUND_CHANNEL_ID);

    initNotificationManager();

    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID);
    // The channel is created only once, with no vibration, lights or sound; later calls reuse the
    // existing channel.
    if (mChannel == null) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        mChannel = new NotificationChannel(FOREGROUND_CHANNEL_ID, FOREGROUND_CHANNEL_TITLE, importance);

        mChannel.enableVibration(false);
        mChannel.enableLights(false);
        mChannel.setSound(null, null);

        mNotificationManager.createNotificationChannel(mChannel);
    }

    notificationBuilder
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(connectedSSID)
        .setOngoing(true)
        .setContentIntent(contentIntent);

    // Buttons are left out while a scan is running, a scan handler is active, Wi-Fi is off or
    // location is missing.
    if (Helper.scanInProgress || Helper.scanHandlerActive || !Helper.isWifiEnabled(appContext) || !locationOK)
        return notificationBuilder.build();

    Intent intentButtons;
    PendingIntent pendingIntent;

    intentButtons = new Intent(appContext, WifiService.class);
    if (!scansPaused) {
        intentButtons.setAction(ACTION_PAUSE);
        // Every PendingIntent uses request code 0, but intents with different actions are not
        // treated as equal, so Pause/Resume and Scan stay separate.
        pendingIntent = PendingIntent.getService(appContext, 0, intentButtons, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(new NotificationCompat.Action(0, appContext.getString(R.string.action_pause), pendingIntent));
    } else {
        intentButtons.setAction(ACTION_RESUME);
        pendingIntent = PendingIntent.getService(appContext, 0, intentButtons, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(new NotificationCompat.Action(0, appContext.getString(R.string.action_resume), pendingIntent));
    }

    intentButtons = new Intent(appContext, WifiService.class);
    intentButtons.setAction(ACTION_SCAN);
    pendingIntent = PendingIntent.getService(appContext, 0, intentButtons, PendingIntent.FLAG_IMMUTABLE);
    notificationBuilder.addAction(new NotificationCompat.Action(0, appContext.getString(R.string.action_scan), pendingIntent));

    return notificationBuilder.build();
}

/**
 * Starts a one-off scan unless Wi-Fi is off or a scan is already running, setting the same Helper
 * flags as the widget's SCAN_NOW and also refreshing the widget.
 */
private void scanNow() {
    Context context = MyApp.getAppCtx();

    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager != null && wifiManager.isWifiEnabled() && !Helper.scanInProgress) {
        wifiManager.startScan();
        Helper.setScanStartedHandler();
        Helper.scanInProgress = true;
        Helper.lastScanMs = System.currentTimeMillis();
        Helper.manuallyScanInProgress = true;

        Helper.setNotification(context, false);
        Helper.updateWidget(context);
        Helper.writeDebug("Manual scan started");
    }
}

private void registerReceivers() {
    IntentFilter wifiReceiverFilter = new IntentFilter();
    wifiReceiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(new ConnectivityActionReceiver(), wifiReceiverFilter);

    IntentFilter wifiStateFilter = new IntentFilter();
    wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    registerReceiver(new WifiStateChangedReceiver(), wifiStateFilter);

    IntentFilter onOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    onOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
    onOffFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 100);
    registerReceiver(new ScreenStateChangedReceiver(), onOffFilter);

    IntentFilter wifiReceiverFilter2 = new IntentFilter();
    wifiReceiverFilter2.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    registerReceiver(new WifiReceiver(), wifiReceiverFilter2);
}

}
