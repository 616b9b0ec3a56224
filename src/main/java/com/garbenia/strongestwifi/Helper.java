/*
 * Gathers the preference keys, defaults and process-wide static flags of a Wi-Fi switching app,
 * and the static routines that the service, widget, notification and screens call. All settings
 * live in one private SharedPreferences file, accessed through the getPref/savePref overloads.
 * Scanning runs in steps: startRepeatedScan starts WifiService.checkSignal and may post a delayed
 * scanWifi, which calls WifiManager.startScan and sets scanInProgress, with a 15-second timeout
 * that clears it. Network suggestions come in two kinds: template entries whose SSID begins with
 * SSID_PREFIX and whose real name is stored in prefs under that SSID, and active entries with
 * plain SSIDs that are rebuilt from the templates.
 */
package com.garbenia.strongestwifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static and the class is only used through its name; the mutable fields below act
 * as shared state between the service, the widget, the notification and the activities of one
 * process.
 */
@SuppressWarnings("deprecation")
public class Helper
{
	/**
	 * Defaults passed to getPref for the boolean settings whose keys are declared further down; a
	 * key that was never saved reads as these values.
	 */
	public static final boolean DEFAULT_APP_IN_FOREGROUND 	= false;
	public static final boolean DEFAULT_AVOID_POOR_MOBILE 	= true;
	public static final boolean DEFAULT_PREFER_5GHZ 		= false;
	public static final boolean DEFAULT_SHOW_ANIMATION 		= true;
	public static final boolean DEFAULT_STOP_SCAN_NO_WIFIS	= false;
	public static final boolean DEFAULT_SHOW_MAC_NOTIFICATION_BAR = false;
	public static final boolean DEFAULT_SWITCH_TO_MOBILE 	= false;
	public static final boolean DEFAULT_USE_ONLY_OWN_WIFIS	= false;
	public static final boolean DEFAULT_DEBUG_LOG 			= false;
	public static final boolean DEFAULT_DISABLE_AUTOSTART 	= false;
	/**
	 * Defaults for the service switch and sleep mode: the service starts enabled, sleep mode
	 * starts off, and the sleep time window is on once sleep mode is enabled.
	 */
	public static final boolean SERVICE_ENABLED 			= true;
	public static final boolean SLEEPMODE_ENABLED			= false;
	public static final boolean SLEEPTIME_ENABLED			= true;
	
	public static final int ALARM_ID_WIFI_SCAN 		= 999;	
	public static final int ALARM_ID_SERVICE_CHECK 		= 888;
	/**
	 * Percent thresholds are compared with the signal percent scale used in isCurrentSignalWeak,
	 * where -30 dBm maps to 100 and -90 dBm maps to 0.
	 */
	public static final int DEFAULT_CANCEL_MOBILE_WIFI_PERCENT 	= 40;
	/**
	 * Compared with the stored no-Wi-Fis counter; with a limit of 1, any count of at least one
	 * stops scans when the stop-scan setting is on.
	 */
	public static final int NO_WIFIS_NEAR_LIMIT 		= 1;
	/**
	 * A 1-based index into the wifiLevelPercents table in isCurrentSignalWeak; the default 8
	 * selects 100, and that entry never counts as strong enough, so by default the level check
	 * never blocks a scan.
	 */
	public static final int DEFAULT_NO_SCAN_SIGNAL_LEVEL		= 8;
	public static final int DEFAULT_PREFER_5GHZ_MIN_PERCENT		= 50;
	public static final int DEFAULT_PREFER_5GHZ_PERCENT		= 40;
	public static final int DEFAULT_PREFER_5GHZ_CANCEL_PERCENT	= 40;
	/**
	 * The preferences version assumed when none is stored; prefsConversions runs its conversion
	 * only when it finds this value.
	 */
	public static final int DEFAULT_PREFS_VERSION		= 25;
	/**
	 * scanWifi does nothing while the stored restart status is above zero; the default -1 lets
	 * scans run.
	 */
	public static final int DEFAULT_SERVICE_RESTART_STATUS	= -1;
	public static final int DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT = 30;
	/**
	 * Seconds; startWifiService uses it for the retry alarm, 5 × 1000 = 5000 ms after a refused
	 * foreground start.
	 */
	public static final int SCAN_DELAY_SCREEN_ON_SEC	= 5;
	/**
	 * Scan interval in seconds while the screen is on; 0 would turn periodic scanning off (see
	 * getScanInterval).
	 */
	public static final int SCREEN_ON_INTERVAL			= 60;
	public static final int SIGNAL_PERCENT 				= 20;
	/**
	 * Default sleep window from 23:00 to 07:00, which wraps past midnight and so uses the second
	 * branch in isSleepTime.
	 */
	public static final int SLEEP_END_HOUR				= 7;
	public static final int SLEEP_SCREEN_ON_INTERVAL	= 0; //disabled
	public static final int SLEEP_START_HOUR			= 23;
	/**
	 * Trial length; saveExpirationMs turns it into 7 × 24 × 3600 × 1000 = 604,800,000 ms.
	 */
	public static final int TRIAL_DAYS			= 7;

	public static final String BROADCAST_AUTOSWITCH_STATUS_CHANGED 	= "autoswitch_status_changed";
	public static final String BROADCAST_CONNECTIVITY_CHANGED 		= "connectivity_changed";
	public static final String DEBUGLOG_FILENAME	= "debug.txt";
	/**
	 * Separator for lists of SSIDs stored as one string; isSsidInList and
	 * isConnectedToSleepmodeWifi wrap both the list and the name in it so that only whole names
	 * match.
	 */
	public static final String DELIMETER			= "<__>";
	/**
	 * Read from resources when the class loads, so MyApp.getAppCtx() must already return a context
	 * the first time Helper is touched.
	 */
	public static final String DEFAULT_PREFER_5GHZ_MODE	= MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_default);
	public static final String INTENT_HELP_CONTENT	= "helpContent";
	public static final String INTENT_HELP_SECTION	= "helpSection";
	public static final String INTENT_SELECTWIFIS_MODE	= "mode";
	/**
	 * Sentinel returned by getNetworkIdFromSSID when no stored template holds the given name.
	 */
	public static final String NA					= "___**not|available**___";
	/**
	 * Marker string used when no BSSID is available.
	 */
	public static final String NOBSSID				= "_nobssid_";
	public static final String PREFS_FILENAME		= "wifi.prefs";
	public static final String PREFKEY_APPVERSION									= "appVersion";
	public static final String PREFKEY_APP_IN_FOREGROUND							= "app_in_foreground";
	public static final String PREFKEY_AVOID_POOR_MOBILE							= "avoidPoorMobile"; 
	public static final String PREFKEY_CANCEL_MOBILE_WIFI_PERCENT					= "cancelMobileWifiPercent";
	public static final String PREFKEY_CURRENT_NETID								= "current_network_id";
	public static final String PREFKEY_DEBUG_LOG									= "debugLog";
	public static final String PREFKEY_DISABLE_AUTOSTART							= "disableAutostart";
	public static final String PREFKEY_EXCLUDED_WIFIS								= "excludedWifis";
	public static final String PREFKEY_EXPIRED_ALARM_SET							= "expiredAlarmSet";
	public static final String PREFKEY_KEEP_CONNECTION_ACTIVITY						= "keepConnectionActivity";
	public static final String PREFKEY_NO_SCAN_SIGNAL_LEVEL							= "noScanSignalLevel";
	public static final String PREFKEY_NO_WIFIS_AVAILABLE							= "noWifisAvailable";
	public static final String PREFKEY_PAUSE_SCANS									= "pauseScans";
	public static final String PREFKEY_PREFER_5GHZ_MIN_PERCENT						= "prefer5GhzMinPercent";
	public static final String PREFKEY_PREFER_5GHZ_CANCEL_PERCENT					= "prefer5GhzCancelPercent"; 
	public static final String PREFKEY_PREFER_5GHZ_MODE								= "prefer5GhzMode";
	public static final String PREFKEY_PREFER_5GHZ_PERCENT							= "prefer5GhzPercent"; 
	public static final String PREFKEY_PREFER_5GHZ									= "prefer5Ghz"; 
	public static final String PREFKEY_PREFS_VERSION		= "prefsVersion";
	public static final String PREFKEY_SCANS_PAUSED_AUTO							= "scansPausedAuto";
	public static final String PREFKEY_SCREEN_ON_INTERVAL							= "screenOnInterval";
	public static final String PREFKEY_SERVICE_ENABLED 								= "serviceEnabled";
	public static final String PREFKEY_SERVICE_RUNNING 								= "serviceRunning";
	public static final String PREFKEY_SERVICE_RESTART_STATUS 						= "service_restart_status";
	public static final String PREFKEY_SHOW_ANIMATION								= "showAnimation";
	public static final String PREFKEY_SIGNAL_PERCENT								= "signalPercent";
	public static final String PREFKEY_STOP_SCAN_NO_WIFIS							= "stopScannoWifis";
	public static final String PREFKEY_SHOW_MAC_NOTIFICATION_BAR					= "showMacInNotificationBar";
	public static final String PREFKEY_SWITCH_TO_MOBILE								= "switchToMobile";
	public static final String PREFKEY_SWITCH_TO_MOBILE_WIFI_PERCENT				= "switchToMobileWifiPercent";
	public static final String PREFKEY_SLEEPMODE_ENABLED 							= "sleepModeEnabled";
	public static final String PREFKEY_SLEEPTIME_ENABLED	 						= "sleepTimeEnabled";
	public static final String PREFKEY_SLEEP_END_HOUR 								= "sleepEndHour";
	public static final String PREFKEY_SLEEP_SCREEN_ON_INTERVAL 					= "sleepScreenOnInterval";
	public static final String PREFKEY_SLEEP_START_HOUR 							= "sleepStartHour";
	public static final String PREFKEY_SLEEP_WIFIS									= "sleepWifis";
	/**
	 * Stored as a long (the trial expiry time in ms) through getLong/putLong, unlike the other
	 * keys, which use the int, boolean and String overloads.
	 */
	public static final String PREFKEY_TIMESTAMP	= "ts"; //TRIAL timestamp
	public static final String PREFKEY_USE_ONLY_OWN_WIFIS							= "useOnlyOwnWifis";
	public static final String PREFKEY_ADDWIFI_MESSAGE_SHOWN 						= "addwifi_message_shown";
	public static final String PREFKEY_PERMISSION_NOTIFICATION_REQUESTED 			= "permission_notification_requested";
	public static final String SELECTWIFIS_SLEEP_MODE				= "sleep";
	public static final String SELECTWIFIS_EXCLUDE_MODE				= "exclude";
	/**
	 * Prefix that marks template suggestions; the same prefixed string also serves as the pref key
	 * under which the network's real SSID is stored.
	 */
	public static final String SSID_PREFIX	= "___SSID-PREFIX___";
	public static final String WIDGET_ACTION_DISABLE 				= "DISABLE_SERVICE";
	public static final String WIDGET_ACTION_ENABLE 				= "ENABLE_SERVICE";
	public static final String WIDGET_ACTION_SCAN 					= "SCAN_NOW";
	public static final String WIFI_RESULT_KEY 		= "wifis";
	
	/**
	 * Static flags are shared by every caller in the process and start over from these values
	 * whenever the process is recreated.
	 */
	public static boolean wifiConnected = true; 
	/**
	 * Wall-clock ms of the last startScan call made by scanWifi.
	 */
	public static long lastScanMs = 0;
	/**
	 * Last value returned by getScanInterval, in seconds.
	 */
	public static int  currentScanIntervalSec = 0;
	/**
	 * Set by scanWifi when a scan is started; cleared by the 15-second timeout in
	 * setScanStartedHandler or when locationRequirementsOK fails.
	 */
	public static boolean scanInProgress = false;
	public static boolean manuallyScanInProgress = false;
	public static boolean forceSwitching = false;
	/**
	 * True while the 5-second delayed scan posted by startRepeatedScan is pending, so a second
	 * call cannot post another.
	 */
	public static boolean scanHandlerActive = false;
	public static boolean wifiSwitchInProgress = false;
	public static boolean manualSwitchInProgress = false;
	
	public  static boolean mainActivityInBackground = false;
	public  static boolean switchedToMobileManually = false;
	/**
	 * Set when a foreground start is attempted; startWifiService resets it here only when the
	 * start throws.
	 */
	public  static boolean serviceIsStarting = false;
	public  static boolean serviceWasRunning = false;
	
	
	/**
	 * Restarts WifiService as a foreground service and, when debug logging is on, writes a dump of
	 * device facts and current settings to the debug file.
	 */
	public static void startWifiService(Context context, boolean withAnimation)
	{
		// Stops a second restart while a start attempt is still marked pending; the flag is not
		// reset on success in this method.
		if (serviceIsStarting)  //avoid restarting service while it's still starting
			return;
		
		// The application context keeps the service intent and the retry PendingIntent from
		// holding on to an activity.
		context = context.getApplicationContext();

		WifiService.isRunning();
		// Stopping first means the following start creates the service anew instead of just
		// redelivering a start command to a running one.
		context.stopService(new Intent(context, WifiService.class));
		
		// From Android 12 a foreground start from the background can throw
		// ForegroundServiceStartNotAllowedException; instead of giving up, an alarm retries the
		// start later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Android 12
			try {
				serviceIsStarting = true;
				
				context.startForegroundService(new Intent(context, WifiService.class));
			}
			catch (ForegroundServiceStartNotAllowedException ex)
			{
				serviceIsStarting = false;  //failed
				
				Log.e("ERROR CATCHED SDK 31+", ex.toString());
		
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending retry, so
				// repeated failures leave only one alarm.
				PendingIntent intent = PendingIntent.getForegroundService(context,
			                                                              		0,
			                                                              		new Intent(context, WifiService.class),
			                                                              		PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT );
		
				// RTC (not a wakeup alarm) fires 5000 ms later, or as soon as the device is next
				// awake if it is asleep then.
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (long)(Helper.SCAN_DELAY_SCREEN_ON_SEC * 1000), intent);				
			}
		  
		} else {
			// Before Android 12 any failure is only logged, and no retry is scheduled.
			try {
				serviceIsStarting = true;
				
				context.startForegroundService(new Intent(context, WifiService.class));
			}
			catch (Exception ex)
			{
				serviceIsStarting = false;
				Log.e("ERROR CATCHED", ex.toString());
			}
		}

		// The dump is built only with debug logging on; writeDebug checks the same preference
		// again before writing.
		if (Helper.getPref(context, Helper.PREFKEY_DEBUG_LOG, false) == true)
		{
			boolean  	pref5ghz				= Helper.getPref(context, Helper.PREFKEY_PREFER_5GHZ,	Helper.DEFAULT_PREFER_5GHZ);
			boolean		prefSwitchToMobile 		= Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_SWITCH_TO_MOBILE, Helper.DEFAULT_SWITCH_TO_MOBILE);
			int			prefSwitchToMobileWifi 	= Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_SWITCH_TO_MOBILE_WIFI_PERCENT, Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT);
			int			prefCancelMobileWifi 	= Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_CANCEL_MOBILE_WIFI_PERCENT, Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT);
			boolean		prefAvoidPoorMobile 	= Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_AVOID_POOR_MOBILE, Helper.DEFAULT_AVOID_POOR_MOBILE);
			String		networks = "";

			StringBuilder debuginfo = new StringBuilder();
			debuginfo.append("====== STARTING ======\nAPP VERSION=");
			
			String versionName = "";
			try {
		        // The version name comes from the package manager; if the package is not found, an
		        // empty name is logged.
		        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
		        versionName = packageInfo.versionName;
		    } catch (PackageManager.NameNotFoundException e) {
		    	versionName = "";
		    }
			
			debuginfo.append(versionName).append("\n");;	
			debuginfo.append("Manufacturer=").append(Build.MANUFACTURER).append("\nModel=").append(Build.MODEL).append("\n");
			debuginfo.append("SDK=" + Build.VERSION.SDK_INT + "\n");
			
			if (!isLocationPermissionGranted()) {
				debuginfo.append("Location permission NOT granted!\n");
			}
			if (!isLocationEnabled()) {
				debuginfo.append("Location disabled!\n");
			}
			
			// getNetworkList reads the suggestion list; a failure there is logged and the dump
			// goes on without the networks line.
			try {
				networks = getNetworkList();
				debuginfo.append("Networks: ").append(networks).append("\n");
			}
			catch (Exception e) {
				Log.e("ERROR STARTSERVICE", e.toString());
			}
			debuginfo.append(PREFKEY_SIGNAL_PERCENT + "=" + Helper.getPref(context, Helper.PREFKEY_SIGNAL_PERCENT, Helper.SIGNAL_PERCENT) + "\n");
			debuginfo.append(Helper.PREFKEY_SCREEN_ON_INTERVAL + "=" + Helper.getPref(context, Helper.PREFKEY_SCREEN_ON_INTERVAL, Helper.SCREEN_ON_INTERVAL) + "\n");
			debuginfo.append("Excluded WiFis: " + Helper.getPref(context, Helper.PREFKEY_EXCLUDED_WIFIS, "") + "\n" );
			debuginfo.append("noScanSignalLevel=" + Helper.getPref(context, Helper.PREFKEY_NO_SCAN_SIGNAL_LEVEL, Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL) + "\n" );
			debuginfo.append("prefer5GHz=" + pref5ghz + "\n" );
			// 5 GHz details depend on the mode: the "add" mode logs one percent, and any other
			// mode logs the minimum and cancel percents.
			if (pref5ghz)
			{
				String mode = Helper.getPref(context, PREFKEY_PREFER_5GHZ_MODE, DEFAULT_PREFER_5GHZ_MODE);
				debuginfo.append("  prefer5GHz Mode=" + mode + "\n");
			
				if (mode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_add))) {
					debuginfo.append("  5GHz add %=" + Helper.getPref(context, PREFKEY_PREFER_5GHZ_PERCENT, DEFAULT_PREFER_5GHZ_PERCENT) + "\n" );
				}
				else {
					debuginfo.append("  5GHz min %=" + Helper.getPref(context, PREFKEY_PREFER_5GHZ_MIN_PERCENT, DEFAULT_PREFER_5GHZ_MIN_PERCENT) + "\n" );
				    debuginfo.append("  5GHz cancel %=" + Helper.getPref(context, PREFKEY_PREFER_5GHZ_CANCEL_PERCENT, DEFAULT_PREFER_5GHZ_CANCEL_PERCENT) + "\n" );
				}
			}
			debuginfo.append("SwitchToMobile=" + prefSwitchToMobile + "\n");
			if (prefSwitchToMobile)
			{
				debuginfo.append("  WiFi cancel %=" + prefSwitchToMobileWifi + "\n");
				debuginfo.append("  Mobile cancel %=" + prefCancelMobileWifi + "\n");
				debuginfo.append("  Avoid poor mobile signal=" + prefAvoidPoorMobile + "\n");
			}
			debuginfo.append("stopScanNoWifis=" + Helper.getPref(context, Helper.PREFKEY_STOP_SCAN_NO_WIFIS, Helper.DEFAULT_STOP_SCAN_NO_WIFIS) + "\n");
			debuginfo.append(Helper.PREFKEY_KEEP_CONNECTION_ACTIVITY + "=" + Helper.getPref(context, Helper.PREFKEY_KEEP_CONNECTION_ACTIVITY, context.getString(R.string.prefvalue_activity_default)) + "\n");

			// Sleep details appear only with sleep mode on, and the start and end hours only when
			// the sleep time window is also on.
			if (Helper.getPref(context, Helper.PREFKEY_SLEEPMODE_ENABLED, Helper.SLEEPMODE_ENABLED))
			{
				debuginfo.append(PREFKEY_SLEEP_SCREEN_ON_INTERVAL + "=" + Helper.getPref(context, PREFKEY_SLEEP_SCREEN_ON_INTERVAL, SLEEP_SCREEN_ON_INTERVAL) + "\n");
				debuginfo.append("Sleep WiFis: " + Helper.getPref(context, PREFKEY_SLEEP_WIFIS, "") + "\n" );
				if (Helper.getPref(context, Helper.PREFKEY_SLEEPTIME_ENABLED, Helper.SLEEPTIME_ENABLED))
				{
					debuginfo.append("Start sleep hour=" + Helper.getPref(context, PREFKEY_SLEEP_START_HOUR, SLEEP_START_HOUR));
					debuginfo.append(", Stop sleep hour=" + Helper.getPref(context, PREFKEY_SLEEP_END_HOUR, SLEEP_END_HOUR) + "\n");
				}
			}
			writeDebug(debuginfo.toString());
		}
	}
	
	/**
	 * Stops any periodic signal check, then restarts it and optionally schedules one immediate
	 * scan, provided the screen is on, scans are not paused, Wi-Fi is enabled and the no-networks
	 * rule allows it.
	 */
	public static void startRepeatedScan(Context context, boolean initiateScan)
	{
		// Stopping first keeps repeated calls from stacking periodic checks; every early return
		// below therefore leaves none running.
		WifiService.stopCheckSignal();
		
		// Being on one of the app's own networks proves one is near, so the no-Wi-Fis counter
		// starts from zero again.
		if (Helper.isConnectedToOwnWifi(context)) {
			Helper.savePref(context, Helper.PREFKEY_NO_WIFIS_AVAILABLE, 0); // reset while connected to one of our own networks
		}

		if (!isScreenOn(context)) 	
			return;
		
		boolean paused 					= Helper.getPref(context, Helper.PREFKEY_PAUSE_SCANS, false);
		// Read before the early returns because getScanInterval also records the value in
		// currentScanIntervalSec and logs it.
		int 	scanInterval 			= getScanInterval(context);
		boolean wifiEnabled 			= Helper.isWifiEnabled(context);
		int     noWifisAvailable 		= Helper.getPref(context, Helper.PREFKEY_NO_WIFIS_AVAILABLE, 0);
		boolean stopScanNoWifis			= Helper.getPref(context, Helper.PREFKEY_STOP_SCAN_NO_WIFIS, Helper.DEFAULT_STOP_SCAN_NO_WIFIS);
		
		writeDebug("startRepeatedScan: wifiEnabled=" + wifiEnabled + ", scansPaused=" + paused + ", noWifisAvailable=" + noWifisAvailable);

		if (paused)
			return;
		
		// With stop-scan-when-none enabled and the counter at or above NO_WIFIS_NEAR_LIMIT (1), no
		// scanning restarts until the counter is reset.
		if (!wifiEnabled || (noWifisAvailable >= NO_WIFIS_NEAR_LIMIT && stopScanNoWifis))	
			return;
		
		// getScanInterval returns 0 when periodic scans are off, but it forces 60 while the screen
		// is on and Wi-Fi is not connected, so an unconnected device keeps checking.
		if (scanInterval > 0) 
		{
			writeDebug("startRepeatedScan: starting checkSignal()");
			WifiService.checkSignal();
		}
		else
		{
			writeDebug("periodic scan off");
		}
		
		// An immediate scan runs only when asked for and when neither a delayed scan is pending
		// nor a scan is already running.
		if (initiateScan &&
		   (!stopScanNoWifis || noWifisAvailable < NO_WIFIS_NEAR_LIMIT) &&	//according to user's preferences to stop scans when no suggestions available)
			!Helper.scanHandlerActive && 
			!Helper.scanInProgress) 
		{
			// The flag is set before posting so that a second call within the 5-second window
			// skips; the notification and widget are refreshed so they can reflect it.
			Helper.scanHandlerActive = true;
			Helper.setNotification(context, false);
			Helper.updateWidget(context);  
			
			writeDebug("Helper: initiating immediate WIFI scan");
			String activity = Helper.getPref(context, Helper.PREFKEY_KEEP_CONNECTION_ACTIVITY, context.getString(R.string.prefvalue_activity_default));
            // Starts a traffic check tagged "trafficScanImmediate"; scanWifi later reads
            // WifiTrafficChecker.trafficType under the same key to decide whether to start the
            // scan.
            WifiTrafficChecker wtc = new WifiTrafficChecker();
            // immediate scan => wtc type "trafficScanImmediate"
            wtc.checkTraffic(activity, 2, "trafficScanImmediate", 2);

            final Context ctx = context;
			// A Handler built with no arguments uses the calling thread's Looper, so this method
			// must run on a thread that has one, such as the main thread.
			final Handler scanHandler = new Handler();
			scanHandler.postDelayed(new Runnable() {
				@Override
				public void run() 	{
					// The pending flag is cleared before scanWifi runs, so the scan's own
					// notification refresh already shows the delayed phase as over.
					Helper.scanHandlerActive = false;
					Helper.setNotification(ctx, false); 
					Helper.updateWidget(ctx);  
					Helper.scanWifi(ctx);
				}}, 5000L);
		}
	}

	/**
	 * Starts one Wi-Fi scan if every condition holds, and always consumes the
	 * "trafficScanImmediate" marker unless the restart status makes it return at once.
	 */
	public static void scanWifi(Context context)
	{
		// A restart status above zero blocks scanning entirely; that early return leaves the
		// traffic marker untouched.
		int serviceRestartStatus = getPref(context, PREFKEY_SERVICE_RESTART_STATUS, DEFAULT_SERVICE_RESTART_STATUS); // values > 0: don't do anything
		if (serviceRestartStatus > 0) 
			return;

		if (Helper.isConnectedToOwnWifi(context)) {
			Helper.savePref(context, Helper.PREFKEY_NO_WIFIS_AVAILABLE, 0); // reset while connected to one of our own networks
		}

		// With the screen off or a scan already running, the marker is cleared so that a later
		// call is not held back by a stale value.
		if (!isScreenOn(context) ||
			scanInProgress) 	
		{
			WifiTrafficChecker.trafficType.put("trafficScanImmediate", false);
			return;
		}

		boolean paused 					= Helper.getPref(context, Helper.PREFKEY_PAUSE_SCANS, false);
		boolean wifiEnabled 			= Helper.isWifiEnabled(context);
		int     noWifisAvailable 		= Helper.getPref(context, Helper.PREFKEY_NO_WIFIS_AVAILABLE, 0);
		boolean stopScanNoWifis			= Helper.getPref(context, Helper.PREFKEY_STOP_SCAN_NO_WIFIS, Helper.DEFAULT_STOP_SCAN_NO_WIFIS);
		// isCurrentSignalWeak decides whether the current connection is poor enough to justify a
		// scan; a strong signal at the configured level means no scan.
		boolean signalWeak				= Helper.isCurrentSignalWeak(context);
		String activity = Helper.getPref(context, Helper.PREFKEY_KEEP_CONNECTION_ACTIVITY, context.getString(R.string.prefvalue_activity_default));
		writeDebug("scanWifi: wifiEnabled=" + wifiEnabled	+ ", scansPaused=" + paused + ", noWifisAvailable=" + noWifisAvailable + ", signalWeak=" + signalWeak + ", Wifi activity immediate=" + WifiTrafficChecker.trafficType.get("trafficScanImmediate"));
		
		if (!paused &&
			wifiEnabled && 
			(!stopScanNoWifis || noWifisAvailable < NO_WIFIS_NEAR_LIMIT) &&	//according to user's preferences to stop scans when no suggestions available)
			signalWeak)
		{
		    final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    if (wifiManager != null)
		    {
		    	// While the immediate traffic check is still marked pending, the scan is skipped,
		    	// except when the activity preference is "none".
		    	if (!WifiTrafficChecker.trafficType.get("trafficScanImmediate") ||  //skip while the immediate traffic check is pending
		    		activity.equals(context.getString(R.string.prefvalue_activity_none))) //except for activity=none, allow scans while activity check 
		    	{
		    		writeDebug("scanWifi: starting scan");
		    		// The time is recorded and the 15-second timeout is armed right after
		    		// startScan, so scanInProgress cannot stay set if no result ever clears it.
		    		lastScanMs = System.currentTimeMillis();
		    		wifiManager.startScan();
		    		Helper.setScanStartedHandler();
		    		Helper.scanInProgress = true;
		    		Helper.setNotification(context, false); 
		    		Helper.updateWidget(context);  
		    	}
		    }
		}

	    // Reached on every path past the early returns, so one immediate-traffic marker allows at
	    // most one scan attempt.
	    WifiTrafficChecker.trafficType.put("trafficScanImmediate", false);
	}

	/**
	 * Schedules the next sleep-mode boundary: the end hour while inside the sleep window,
	 * otherwise the start hour; with sleep mode off it cancels the alarm instead.
	 */
	public static void setSleepAlarm(Context context)
	{
		context = getAppContext(context);
		
		boolean enabled = Helper.getPref(context, Helper.PREFKEY_SLEEPMODE_ENABLED, Helper.SLEEPMODE_ENABLED);

		if (enabled) {
			boolean sleepTime = isSleepTime(context);
			int hour = 0;
			if (sleepTime) {
				hour = Helper.getPref(context, Helper.PREFKEY_SLEEP_END_HOUR, Helper.SLEEP_END_HOUR);
			}
			else {
				hour = Helper.getPref(context, Helper.PREFKEY_SLEEP_START_HOUR, Helper.SLEEP_START_HOUR);
			}
			
			Calendar calendar = Calendar.getInstance();
			// An hour not later than the current hour must mean tomorrow. At 23:10 inside a 23–7
			// window, 7 ≤ 23 gives tomorrow 07:00; at 02:00 it gives today 07:00; at 22:30 outside
			// the window it gives today 23:00.
			if (hour <= calendar.get(Calendar.HOUR_OF_DAY))			
				calendar.add(Calendar.DATE, 1);
	
			int year  = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day   = calendar.get(Calendar.DATE);
			// Minutes and seconds become zero; Calendar.set with these fields leaves the
			// millisecond field as it was from the current time.
			calendar.set(year, month, day, hour, 0, 0);
	
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager == null) 
				return;
			String dstr = String.format(Locale.US, "%d-%02d-%02d %02d:%02d",
					         				    year, month+1, day, hour, calendar.get(Calendar.MINUTE));
			writeDebug("setting sleep alarm " + dstr + " (sleepTime: " + sleepTime + ")");
			// The PendingIntent uses FLAG_CANCEL_CURRENT, so each call replaces the previously
			// scheduled sleep alarm rather than adding another.
			alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), getSleepAlarmIntent(context));
		}
		else {
			cancelSleepAlarm(context);
		}
	}

	/**
	 * Cancels the alarm by building the same broadcast PendingIntent (same request code and
	 * receiver) that setSleepAlarm registered.
	 */
	public static void cancelSleepAlarm(Context context)
	{
		context = getAppContext(context);

		writeDebug("Canceling sleep alarm");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) 
			alarmManager.cancel(getSleepAlarmIntent(context));
	}

	public static PendingIntent getSleepAlarmIntent(Context context)
	{
		return PendingIntent.getBroadcast(context, 999, new Intent(context, SleepAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Returns the periodic scan interval in seconds; 0 means off. With the screen off it is always
	 * 0; otherwise it uses the sleep interval (default 0) during sleep time or on a sleep Wi-Fi,
	 * and the normal interval (default 60) otherwise.
	 */
	public static int getScanInterval(Context context)
	{
		int 	interval = 0;   //off
		boolean 	screenOn = isScreenOn(context);
		boolean 	sleepTimeNow   = isSleepTime(context); 
		boolean     connectedToSleeptimeWifi = isConnectedToSleepmodeWifi(context);
		boolean	 	connected = isConnectedToWifi(context);
		
		writeDebug("Fetching scan interval; screenOn = " + screenOn + ", sleepTime = " + sleepTimeNow + ", sleepWifi = " + connectedToSleeptimeWifi
				  + ", connected = " + connected);
		
		if (screenOn)
		{
			if (sleepTimeNow || connectedToSleeptimeWifi)
				interval = Helper.getPref(context, Helper.PREFKEY_SLEEP_SCREEN_ON_INTERVAL, Helper.SLEEP_SCREEN_ON_INTERVAL);
			else
				interval = Helper.getPref(context, Helper.PREFKEY_SCREEN_ON_INTERVAL, Helper.SCREEN_ON_INTERVAL);
			
			// Unconnected devices are capped at 60 s: a sleep interval of 0 or a setting of 120
			// both become 60, while 30 stays 30.
			if (!connected && (interval == 0 || interval > 60))  //disabled interval (0) or >60 cause unconnected devices MUST be scanned regularly => 60
			{
				writeDebug("screen on/not connected, overruling interval " + interval + " to 60");
				interval = 60;
			}
		}
		currentScanIntervalSec = interval;
		return interval;
	}
	
	/**
	 * True only when sleep mode and the sleep time window are both enabled and the current hour
	 * lies in the window, where the start hour is inclusive and the end hour exclusive.
	 */
	public  static boolean isSleepTime(Context context)
	{
		Calendar 	calendar 	= Calendar.getInstance();
		int 		hour0_23 	= calendar.get(Calendar.HOUR_OF_DAY);
		boolean 	sleepTime 	= false; 
		
		if (Helper.getPref(context, Helper.PREFKEY_SLEEPMODE_ENABLED, Helper.SLEEPMODE_ENABLED) &&
			Helper.getPref(context, Helper.PREFKEY_SLEEPTIME_ENABLED, Helper.SLEEPTIME_ENABLED))
		{
			int startHour = Helper.getPref(context, Helper.PREFKEY_SLEEP_START_HOUR, Helper.SLEEP_START_HOUR);
			int endHour   = Helper.getPref(context, Helper.PREFKEY_SLEEP_END_HOUR, Helper.SLEEP_END_HOUR);
			
			// A window inside one day, e.g. 1–6, needs both bounds: 03:00 is inside and 06:00 is
			// not.
			if (startHour < endHour) {
				sleepTime = (hour0_23 >= startHour) && (hour0_23 < endHour);
			}
			else {
				// A window across midnight, e.g. 23–7, needs either bound: 02:00 and 23:00 are
				// inside and 07:00 is not. Equal start and end hours also land here, where every
				// hour counts as inside.
				sleepTime = (hour0_23 >= startHour) || (hour0_23 < endHour);
			}
		}
		return sleepTime;
	}

	/**
	 * All preference access below goes to the same private file, PREFS_FILENAME; reading a key
	 * with a getter of a different type from the one it was stored with throws ClassCastException.
	 */
	public static boolean prefContains(Context context, String key)
	{
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		return sp.contains(key);
	}

	public static boolean getPref(Context context, String key, boolean defval)
	{
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defval);
	}

	public static int getPref(Context context, String key, int defval)
	{
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		return sp.getInt(key, defval);
	}

	public static String getPref(Context context, String key, String defval)
	{
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		return sp.getString(key, defval);
	}

	/**
	 * commit writes synchronously on the calling thread; its success result is ignored.
	 */
	public static void savePref(Context context, String key, int val)
	{
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	public static void savePref(Context context, String key, String val)
	{
		// A null value is silently ignored, so this overload cannot be used to delete a key;
		// removeNetworkPrefs does that.
		if (val == null)
		  return;
		
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public static void savePref(Context context, String key, boolean val)
	{
		SharedPreferences sp = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	/**
	 * Appends a timestamped entry to debug.txt in the document tree whose URI is stored under
	 * "saf_dir", creating the file when missing; it does nothing unless debug logging is enabled.
	 */
	public static void writeDebug(String status)
	{
		String dstr;
		DocumentFile docFile;
		
		try
		{
			// Every failure while locating the directory or file, including the preference check,
			// ends the call without logging anything to the file.
			if (!Helper.getPref(MyApp.getAppCtx().getApplicationContext(), Helper.PREFKEY_DEBUG_LOG, Helper.DEFAULT_DEBUG_LOG)) return;
			
			Calendar calendar = Calendar.getInstance();
			int year  = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day   = calendar.get(Calendar.DATE);
			int hour  = calendar.get(Calendar.HOUR_OF_DAY);
			int min   = calendar.get(Calendar.MINUTE);
			int sec   = calendar.get(Calendar.SECOND);
			dstr  = String.format("%d-%02d-%02d %02d:%02d:%02d", year,month+1,day,hour,min,sec);

			String saf_uri = Helper.getPref(MyApp.getAppCtx(), "saf_dir", "0");
			Uri treeUri = Uri.parse(saf_uri);

			// If the stored URI cannot be resolved to a tree, fromTreeUri returns null and nothing
			// is written.
			DocumentFile destDir = DocumentFile.fromTreeUri(MyApp.getAppCtx().getApplicationContext(), treeUri);
			if (destDir == null) {
				Log.e("DEBUGFILE", "DestDir is NULL!");
				return;
			}

			docFile = destDir.findFile(DEBUGLOG_FILENAME);
			if (docFile == null) {
				//creating the file
				docFile = destDir.createFile("text/plain", DEBUGLOG_FILENAME);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		try
		{
			if (docFile != null) {
				// Mode "wa" opens for appending, so each call adds to the file instead of
				// overwriting it; the stream is opened and closed on every entry.
				OutputStream output = MyApp.getAppCtx().getContentResolver().openOutputStream(docFile.getUri(), "wa");
		        PrintWriter pw = new PrintWriter(new OutputStreamWriter(output));

		        // Each entry is the timestamp line, the status text, a separator line and blank
		        // lines.
		        pw.println(dstr + "   ====\n" +  status + "\n=============\n\n");
		        pw.flush();
		        pw.close();
			}
			else {
				Log.e("DEBUGFILE", "DocFile is NULL!");
			}
		}
		catch (FileNotFoundException fex) {
			try {
				Log.e("DEBUGLOG ERROR", fex.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			try {
				Log.e("DEBUGLOG ERROR", ex.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores the trial expiry (now + 7 days in ms) only once; an existing non-zero value is never
	 * moved forward.
	 */
	public static void saveExpirationMs(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		long expiredTimestamp = preferences.getLong(PREFKEY_TIMESTAMP, 0); 

		if (expiredTimestamp == 0)  //only set first time
		{
			SharedPreferences.Editor editor = preferences.edit();
			expiredTimestamp = System.currentTimeMillis() + (Helper.TRIAL_DAYS * 24L * 3600L * 1000L);
			editor.putLong(PREFKEY_TIMESTAMP, expiredTimestamp);
			editor.commit();
		}
	}

	/**
	 * Schedules the trial-expired broadcast 5000 ms after the stored expiry. Without forcestart it
	 * is scheduled on every call; with forcestart, only if it was never marked as set. Nothing
	 * happens while no expiry is stored (0).
	 */
	public static void setExpiredAlarm(Context context, boolean forcestart)
	{
		long timestamp = System.currentTimeMillis();
		SharedPreferences preferences = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		long expiredTimestamp = preferences.getLong(PREFKEY_TIMESTAMP, 0); 
		boolean expiredAlarmSet = preferences.getBoolean(PREFKEY_EXPIRED_ALARM_SET, false);
		
		if ((!forcestart || !expiredAlarmSet) && expiredTimestamp > 0)
		{
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent intent = PendingIntent.getBroadcast(context,
                                                              777,
                                                              new Intent(context, TrialExpiredAlarmReceiver.class),
                                                              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			// RTC with request code 777 and FLAG_CANCEL_CURRENT replaces any earlier expiry alarm
			// of this app.
			alarmManager.set(AlarmManager.RTC, expiredTimestamp + 5000, intent);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(Helper.PREFKEY_EXPIRED_ALARM_SET, true);
			editor.commit();
		}
	}
	
	/**
	 * Posts an ongoing notification, with sound, that opens MainActivity; it creates its own
	 * channel on first use.
	 */
	public static void setExpiredNotification(Context ctx)	
	{
		ctx = getAppContext(ctx);
		
		NotificationManager mNotificationManager =
				(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(ctx, MainActivity.class);
		PendingIntent pintent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		String channelId = "SmartWLANSelector_channel_02";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// A channel is created only if missing, so later changes here do not alter an already
		// created channel's sound or vibration.
		if (mNotificationManager.getNotificationChannel(channelId) == null)
		{
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, "Trial expired notification", importance);
		
			channel.enableVibration(true);
			channel.enableLights(false);
			channel.setSound(alarmSound, null);
			mNotificationManager.createNotificationChannel(channel);
		}
		
		builder
			.setSmallIcon(R.drawable.statusbar_expired)
			.setContentTitle(ctx.getString(R.string.app_name))
			.setContentText(ctx.getString(R.string.app_name) + " " + ctx.getString(R.string.nf_expired))
			.setOngoing(true)
			.setSound(alarmSound)
			.setContentIntent(pintent);
			
		Notification notif = builder.build();
		
		// Id 0 makes each call replace the previous expiry notification instead of stacking new
		// ones.
		mNotificationManager.notify(0, notif);
	}

	public static void setNotification(Context ctx, boolean bGray)
	{
		Context vCtx =  ctx.getApplicationContext();
		// Posts only while the screen is on and the service runs. The foreground service's id
		// replaces its earlier notification.
		if (vCtx != null && isScreenOn(vCtx) && WifiService.isRunning()) {
			// The service's static notification manager is initialised first because the next line
			// uses it directly.
			WifiService.initNotificationManager();
			WifiService.mNotificationManager.notify(WifiService.NOTIFICATION_ID_FOREGROUND_SERVICE, WifiService.prepareNotification(vCtx, bGray));
		}
	}

	/**
	 * Redraws all placed instances of MyAppWidget by calling its onUpdate directly; it does
	 * nothing when no widget is on the home screen.
	 */
	public static void updateWidget(Context context)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, MyAppWidget.class);
		int[] widgetIds = manager.getAppWidgetIds(thisWidget); 
		if (widgetIds.length > 0)
		{
			MyAppWidget widget = new MyAppWidget();
			widget.onUpdate(context, manager, widgetIds);
		}
	}

	/**
	 * False while no expiry has been stored (0); true only once the current time is past the
	 * stored expiry.
	 */
	public static boolean hasExpired(Context context)
	{		
		long timestamp = System.currentTimeMillis();
		boolean hasExpired = false;
		SharedPreferences preferences = context.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		long expiredTimestamp = preferences.getLong(PREFKEY_TIMESTAMP, 0);
		
		if (expiredTimestamp > 0 && timestamp > expiredTimestamp)
		{
			hasExpired = true;
		}			
		return hasExpired;
	}

 	/**
 	 * True when the installed versionCode is above the stored one; a missing stored value counts
 	 * as 0. The new value is not saved here.
 	 */
 	public static boolean newVersion(Context context)
	{
 		boolean isNewVersion = false;
		
		int installedVersion = getAppVersion(context);
		int stored_appversion = Helper.getPref(context, Helper.PREFKEY_APPVERSION, 0);

		if (stored_appversion < installedVersion)
		{
			isNewVersion = true;
		}

		return isNewVersion;
	}
	
	/**
	 * Returns the package's versionCode, or 0 if the package cannot be found.
	 */
	public static int getAppVersion(Context context)
	{
 		int appVersion = 0;
		PackageInfo info;
			
 		try {
 			info = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
 			appVersion = info.versionCode;
 		} catch (PackageManager.NameNotFoundException e) {
 			e.printStackTrace();
 			appVersion = 0;
 		}
 		return appVersion;
	}

 	public static void prefsConversions()
 	{
		Context ctx = MyApp.getAppCtx();
		int installedVersion = getAppVersion(ctx);
		// A missing prefsVersion reads as 25, so an install that never stored one still takes the
		// conversion below once.
		int oldPrefsVersion = Helper.getPref(ctx, Helper.PREFKEY_PREFS_VERSION, Helper.DEFAULT_PREFS_VERSION); 

		// convert noScanSignalLevel: 0 becomes the default level, other values are shifted by one
		if (installedVersion > oldPrefsVersion && oldPrefsVersion == DEFAULT_PREFS_VERSION)  
		{
			if (ctx.getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE).contains(Helper.PREFKEY_NO_SCAN_SIGNAL_LEVEL))
			{	
    			// A stored 0 becomes the default 8 and any other level is shifted up by one, e.g.
    			// 3 becomes 4.
    			int noScanSignalLevel = Helper.getPref(ctx, Helper.PREFKEY_NO_SCAN_SIGNAL_LEVEL, 0);
    			if (noScanSignalLevel == 0) {
    				noScanSignalLevel = DEFAULT_NO_SCAN_SIGNAL_LEVEL;
    			}
    			else {
    				noScanSignalLevel++;
    			}
    			Helper.savePref(ctx, Helper.PREFKEY_NO_SCAN_SIGNAL_LEVEL, noScanSignalLevel);
			}
						    			
			// The version is stored even when the level key was absent, so the conversion never
			// runs twice.
			Helper.savePref(ctx, Helper.PREFKEY_PREFS_VERSION, installedVersion);
		}
 	}
 	
 	/**
 	 * Returns the connected SSID with its quotes removed, or the localised "not connected" or
 	 * "Wi-Fi disabled" text; isConnectedToOwnWifi compares against those same texts.
 	 */
 	public static String getCurrentConnectionName(Context context)
	{
		String  connectionName = ""; 
		
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled())
		{
			WifiInfo currWifi = wifiManager.getConnectionInfo();
			if  (currWifi != null)
			{   
				if (currWifi.getSSID() != null) {
					connectionName = currWifi.getSSID().replace("\"", ""); //no trim - some people might have spaces in SSID!!! 				    
					// Any SSID containing "unknown" or starting with "0x" is reported as not
					// connected, e.g. "<unknown ssid>", which Android returns when it will not
					// reveal the name.
					if (connectionName.contains("unknown") ||  //sometimes a connection could not be established even if WiFi marked as connected => "unknown ssid"
						connectionName.startsWith("0x")		   //sometimes a connection could not be established even if WiFi marked as connected => "0x00000..."
					   )
						connectionName = context.getString(R.string.not_connected);
				}
				else {
					connectionName = context.getString(R.string.not_connected);
				}
			}
			else {  //has Wifi but not connected or connecting
				connectionName = context.getString(R.string.not_connected);
			}
		}
		else {
			connectionName = context.getString(R.string.wifi_disabled);
		}
		
		return connectionName; 
	}

 	/**
 	 * Applies the same SSID rules as getCurrentConnectionName but returns only whether a usable
 	 * connection exists; disabled Wi-Fi gives false.
 	 */
 	public static boolean isConnectedToWifi(Context context)
	{
		boolean connected = false;
		String connectionName = ""; 
		
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled())
		{
		    WifiInfo currWifi = wifiManager.getConnectionInfo();
			if (currWifi != null && currWifi.getSSID() != null)
			{
				connectionName = currWifi.getSSID().replace("\"", ""); //no trim - some people might have spaces in SSID!!! !
				if (!connectionName.contains("unknown") &&
					!connectionName.startsWith("0x"))
				{  //sometimes a connection could not be established even if WiFi marked as connected => "unknown ssid"
					   //sometimes a connection could not be established even if WiFi marked as connected => "0x000000000 ssid"
					connected = true;
				}
			}
		}

		return connected; 
	}

 	public static boolean isWifiEnabled(Context context)
	{
		boolean enabled = false;
		
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
		   enabled = wifiManager.isWifiEnabled();
		}

		return enabled; 
	}

 	/**
 	 * True when sleep mode is on and the current connection name is one of the stored sleep
 	 * Wi-Fis.
 	 */
 	public static boolean isConnectedToSleepmodeWifi(Context context)
	{
		boolean connectedToSleepWifi = false;
		if (Helper.getPref(context, Helper.PREFKEY_SLEEPMODE_ENABLED, Helper.SLEEPMODE_ENABLED))
		{
			// Wrapping both sides in the delimiter forces whole-name matches: list "A<__>B"
			// becomes "<__>A<__>B<__>", which contains "<__>B<__>" but not "<__>AB<__>".
			String sleepWifis      = Helper.DELIMETER + Helper.getPref(context, Helper.PREFKEY_SLEEP_WIFIS, "") + Helper.DELIMETER;
			String connectionName  = Helper.DELIMETER + Helper.getCurrentConnectionName(context) + Helper.DELIMETER;			

			if (sleepWifis.trim().length() > 0    &&          	 	//in case of no sleep wifis defined
				connectionName.trim().length() > 0 &&  				//no connected wifi?      
				sleepWifis.contains(connectionName)
			    )
			{
				connectedToSleepWifi = true;
			}
		}

		return connectedToSleepWifi; 
	}

 	/**
 	 * Decides whether the current signal is weak enough to scan. The stored level 1–8 selects a
 	 * threshold of 30–100 percent; any level outside 1–8 always counts as weak.
 	 */
 	public static boolean isCurrentSignalWeak(Context context)
	{
		int noScanSignalLevel = Helper.getPref(context, Helper.PREFKEY_NO_SCAN_SIGNAL_LEVEL, Helper.DEFAULT_NO_SCAN_SIGNAL_LEVEL);
		int wifiLevelPercents[] = {30, 40, 50, 60, 70, 80, 90, 100};
		boolean isSignalWeak = true;
		float 	percent = 0;
			
		// With the screen off, the signal counts as weak without being measured.
		if (!isScreenOn(context))
			return true;  //signal treated as weak when screen off
		
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (noScanSignalLevel > 0 && noScanSignalLevel <= wifiLevelPercents.length && wifiManager != null)
		{
			WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
			if (wifiConnectionInfo != null) 
			{
				int wifiRssi = wifiConnectionInfo.getRssi();
				// map -30..-90 dBm to 100..0 percent
				percent = (100F - ((wifiRssi + 30) / (60 * -1F) * 100F));
	
				// At level 3 (50%), an RSSI of -60 gives 50 ≥ 50, so no scan; the 100% threshold
				// of level 8 is never treated as strong, so that level always scans.
				if (percent >= wifiLevelPercents[noScanSignalLevel-1] && wifiLevelPercents[noScanSignalLevel-1] != 100) //signal strong enough
				{
				   Helper.writeDebug("Signal Check: Signal=" + wifiRssi + ", signal percent=" + percent + ", level percent=" + wifiLevelPercents[noScanSignalLevel-1] + " => NO SCAN"); 
				   isSignalWeak = false;
				}	
			}
		}
		
		return isSignalWeak; 
	}

 	/**
 	 * Prefers the application context, then the app's global context, and finally the given
 	 * context itself, so a non-null context is always returned when the input is non-null.
 	 */
 	public static Context getAppContext(Context context)
	{
		Context appContext = context.getApplicationContext();
		if (appContext == null) 
			appContext = MyApp.getAppCtx();
		if (appContext == null)
			appContext = context;  
		
		return appContext;
	}

 	/**
 	 * A null context falls back to the app's global context; if no PowerManager is available the
 	 * screen is assumed to be on, so callers keep working.
 	 */
 	public static boolean isScreenOn(Context context) 
 	{
	    PowerManager powerManager = (PowerManager)( (context == null) ? MyApp.getAppCtx() : context)
	    						   .getSystemService(Context.POWER_SERVICE);
	    if (powerManager == null)
	    	return true;
	    
	    return powerManager.isInteractive(); 
	}

	/**
	 * The service counts as enabled until the user turns it off, since the default is true.
	 */
	public static boolean isServiceEnabled()
	{
		return Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_SERVICE_ENABLED, Helper.SERVICE_ENABLED);
	}

	/**
	 * Searches only template suggestions (prefixed SSIDs) and compares each stored real name with
	 * Ssid exactly, case included.
	 */
	public static boolean isOwnWifi(List<WifiNetworkSuggestion> suggestions, String Ssid)
	{
		boolean bFound = false;
		
		int cnt = suggestions.size();
		for (int ii=0; ii<cnt; ii++) 
		{
			WifiNetworkSuggestion network = suggestions.get(ii);
			if (network != null)
			{
				String suggSsn = network.getSsid();
				if (suggSsn != null && suggSsn.startsWith(SSID_PREFIX))
				{
					String suggName = loadNetworkPrefs(suggSsn);
					if (suggName.equals(Ssid)) {
						bFound = true;
						break;
					}
				}
			}
		}

		return bFound;
	}

	/**
	 * True only when a usable Wi-Fi connection exists and its SSID matches the stored name of one
	 * of the app's template suggestions.
	 */
	public static boolean isConnectedToOwnWifi(Context ctx)
	{
		String      ssid   = "";
		boolean     result = false;
		
		WifiManager mWifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager == null) 
		   return false;

		String      connectionName = getCurrentConnectionName(ctx);

		if (connectionName == null ||
			connectionName.equals(ctx.getString(R.string.not_connected)) ||	
			connectionName.equals(ctx.getString(R.string.wifi_disabled))
		   )
		{
			result = false;
		}
		else {
			ssid = connectionName;

	        List<WifiNetworkSuggestion> suggestions = mWifiManager.getNetworkSuggestions();
	        result = isOwnWifi(suggestions, ssid);
		}
	
		return result;
	}

	/**
	 * Requires both fine location permission and an enabled location provider; when either is
	 * missing it also clears both scan flags, since a scan cannot deliver results then.
	 */
	public static boolean locationRequirementsOK()
	{
		boolean permissionOK = ((ContextCompat.checkSelfPermission(MyApp.getAppCtx(), Manifest.permission.ACCESS_FINE_LOCATION) 
		 	  		   	    == PackageManager.PERMISSION_GRANTED) && Helper.isLocationEnabled() );

        if (!permissionOK)
        {   	
            scanInProgress = false;
            manuallyScanInProgress = false;
		}
		
		return permissionOK;
	}

	/**
	 * Either the GPS or the network provider suffices; an exception from a provider query counts
	 * as disabled.
	 */
	public static boolean isLocationEnabled()
	{
	 	LocationManager lm = (LocationManager) MyApp.getAppCtx().getSystemService(Context.LOCATION_SERVICE);

    	boolean gps_enabled = false;
    	boolean network_enabled = false;
    	try {
    		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	} 
    	catch (Exception ex) {}
    	try {
    		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	} 
    	catch (Exception ex) {}

    	return (gps_enabled || network_enabled);
	}

	public static boolean isLocationPermissionGranted()
	{
		return (ContextCompat.checkSelfPermission(MyApp.getAppCtx(), Manifest.permission.ACCESS_FINE_LOCATION)
    	  		   	    == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Cancels any earlier timeout first, so only one is ever pending; the new one clears both scan
	 * flags after 15 s if they are still set and refreshes the notification and widget.
	 */
	public static void setScanStartedHandler()  //clear flag "scan in progress" when broadcast is not received within 15 sec
	{
		cancelStartScanHandler();
	
		Runnable taskCheckSignal = new Runnable() { 
            @Override 
            public void run() 
            {
            	if (Helper.scanInProgress) {
            		Helper.scanInProgress = false;
            		Helper.manuallyScanInProgress = false;
                	Helper.setNotification(MyApp.getAppCtx(), false);
                	Helper.updateWidget(MyApp.getAppCtx());
            	}
            }
		}; 
		
		// The handler is created on the calling thread's Looper, so this must be called from a
		// thread that has one.
		WifiService.scanStartedHandler = new Handler();
		WifiService.scanStartedHandler.postDelayed(taskCheckSignal, 15000); 
	}

	public static void cancelStartScanHandler()
	{
		if (WifiService.scanStartedHandler != null)
		{
			// Passing null removes every callback and message on this handler, not just the
			// timeout runnable.
			WifiService.scanStartedHandler.removeCallbacksAndMessages(null);
		}
		WifiService.scanStartedHandler = null;
	}
	
	/**
	 * True when ssid appears as a whole entry in a delimiter-joined list, e.g. "Home" is found in
	 * "Work<__>Home" but not in "Homeoffice".
	 */
	public static boolean isSsidInList(String prefString, String ssid)
	{
		boolean found = false;
		String delimssids = Helper.DELIMETER + prefString + Helper.DELIMETER;
		String delimssid  = Helper.DELIMETER + ssid + Helper.DELIMETER;			

		if (delimssids.trim().length() > 0    &&          	 	  
			delimssid.trim().length() > 0 &&  			  
			delimssids.contains(delimssid))
		{
			found = true;
		}
		
		return found; 
	}

	/**
	 * Returns the type and dBm of the registered cell, or a default MobileSignal when location
	 * permission is missing or no registered cell of a known type is found.
	 */
	public static MobileSignal getMobileSignalStrength() throws SecurityException 
	{
		Context ctx 		= MyApp.getAppCtx();
		TelephonyManager myTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		MobileSignal 	 sig= new MobileSignal();
		
		if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
            List<CellInfo> cellInfos = myTelephonyManager.getAllCellInfo();
            
            if (cellInfos != null)
            {
		        for (int ii=0; ii < cellInfos.size(); ii++)
		        {
		        	// Every registered WCDMA, GSM, LTE or CDMA cell overwrites the result, so with
		        	// several registered cells the last one in the list wins; other cell types are
		        	// not recorded.
		        	if (cellInfos.get(ii).isRegistered())  //only the registered cell
		        	{
			            if (cellInfos.get(ii) instanceof CellInfoWcdma) 
			            {
			                CellInfoWcdma cellInfoWcdma =
			                        (CellInfoWcdma) cellInfos.get(ii);
			                CellSignalStrengthWcdma cellSignalStrengthWcdma =
			                        cellInfoWcdma.getCellSignalStrength();
			                sig.sigType = "wcdma";
			                sig.dbm	= cellSignalStrengthWcdma.getDbm();
			            } 
			            else if (cellInfos.get(ii) instanceof CellInfoGsm)  
			            {
			                CellInfoGsm cellInfogsm =
			                        (CellInfoGsm) cellInfos.get(ii);
			                CellSignalStrengthGsm cellSignalStrengthGsm =
			                        cellInfogsm.getCellSignalStrength();
			                sig.sigType = "gsm";
			                sig.dbm	= cellSignalStrengthGsm.getDbm();
			            } 
			            else if (cellInfos.get(ii) instanceof CellInfoLte)
			            {
			                CellInfoLte cellInfoLte =
			                        (CellInfoLte) cellInfos.get(ii);
			                CellSignalStrengthLte cellSignalStrengthLte =
			                        cellInfoLte.getCellSignalStrength();
			                sig.sigType = "lte";
			                sig.dbm	= cellSignalStrengthLte.getDbm();
			            } 
			            else if (cellInfos.get(ii) instanceof CellInfoCdma) 
			            {
			                CellInfoCdma cellInfoCdma =
			                        (CellInfoCdma) cellInfos.get(ii);
			                CellSignalStrengthCdma cellSignalStrengthCdma =
			                        cellInfoCdma.getCellSignalStrength();
			                sig.sigType = "cdma";
			                sig.dbm	= cellSignalStrengthCdma.getDbm();
			            }
		        	}
		        }
            }
		}
        
        return sig;	
	}

	/**
	 * Calls the hidden getMobileDataEnabled through reflection; getDeclaredMethod searches only
	 * the runtime class itself, and any failure, including a missing method, returns false.
	 */
	public static boolean isMobileDataEnabled()
	{
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager connectivityManager = (ConnectivityManager) MyApp.getAppCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try {
			Class<?> cmClass = Class.forName(connectivityManager.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean)method.invoke(connectivityManager);
		} 
		catch (Exception e) {
		}
		return mobileDataEnabled;
	}

    /**
     * Joins the stored real names of all template suggestions with ", "; it returns an empty
     * string when there are none.
     */
    public static String getNetworkList()   //printable (joined String)
	{
        WifiManager mWifiManager = (WifiManager)MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> suggestions = mWifiManager.getNetworkSuggestions();
        
        StringBuilder networks = new StringBuilder();
		String  delim = "";
		
		int cnt = suggestions.size();
		for (int ii=0; ii<cnt; ii++) 
		{
			WifiNetworkSuggestion network = suggestions.get(ii);
			String newSsn = network.getSsid();
			if (newSsn != null && newSsn.startsWith(SSID_PREFIX))
			{
				String suggName = loadNetworkPrefs(newSsn);
				networks.append(delim).append(suggName);
				delim = ", ";
			}
		}
	
		return networks.toString();
	}

    /**
     * Rebuilds every active suggestion: it removes all plain-SSID entries, then reads the
     * remaining list and adds one active entry per template with its stored name and WPA2
     * passphrase.
     */
    @SuppressLint("MissingPermission")
    public static void addAllSuggestions()   //add all current suggestions again
    {
    	// Removal comes first, so the list read below holds templates, and the new entries do not
    	// collide with old active ones.
    	Helper.removeAllSuggestions();
    	Context ctx = MyApp.getAppCtx().getApplicationContext();

        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> mSuggestions = wm.getNetworkSuggestions();
        List<WifiNetworkSuggestion> updatedSuggestions = new ArrayList<>();    
        int cntnets = mSuggestions.size();
        for (int ii=0; ii<cntnets; ii++) 
        {
        	WifiNetworkSuggestion network  = mSuggestions.get(ii);
        	String newSsn = network.getSsid();
        	if (newSsn.startsWith(Helper.SSID_PREFIX))
        	{
            	String newSsid = Helper.loadNetworkPrefs(newSsn);
        		WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
            	builder.setSsid(newSsid);

            	String pw = network.getPassphrase();
            	if (pw != null)
            		builder.setWpa2Passphrase(pw);
            	updatedSuggestions.add(builder.build());
        	}
        }
		if (updatedSuggestions.size() > 0)   
		{
			// All entries are added in one call; a failure status is only logged.
			int status = wm.addNetworkSuggestions(updatedSuggestions);
		  	if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)  
			{
				Log.e("ADD_ALL_SUGGESIONS", "FAILED adding networks: status " + status);
			}
		}	                		
    }

    /**
     * Like addAllSuggestions, but keeps the active entry of the connected network: after removing
     * unconnected entries it re-adds only templates whose name is not already an active
     * suggestion.
     */
    @SuppressLint("MissingPermission")
    public static void addUnconnectedSuggestions()   //remove all unconnected suggestions and add them again
    {       
    	// Any exception during the rebuild is caught and logged, so callers never see it.
    	try {
	        CurrentConnectionParams ccp = new CurrentConnectionParams();
	        ccp.read(MyApp.getAppCtx());
	        String connectedSSID = ccp.SSID;  

	        Helper.removeUnconnectedSuggestions();
	        
	    	Context ctx = MyApp.getAppCtx().getApplicationContext();
	        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            List<WifiNetworkSuggestion> mSuggestions = wm.getNetworkSuggestions();
            List<WifiNetworkSuggestion> updatedSuggestions = new ArrayList<>();    
            int cntnets = mSuggestions.size();
            for (int ii=0; ii<cntnets; ii++) 
            {
            	WifiNetworkSuggestion network  = mSuggestions.get(ii);
            	String newSsn = network.getSsid();
            	if (newSsn.startsWith(Helper.SSID_PREFIX))
            	{
                	String newSsid = Helper.loadNetworkPrefs(newSsn);
                	// Skipping names that are still active keeps the connected network's existing
                	// entry instead of adding a second one.
                	if (isSuggested(newSsid)) {
                		//skip if already there (from current suggestions, to ensure it is NOT marked "hidden")
                	}
                	else {
                		WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
                    	builder.setSsid(newSsid);

                    	String pw = network.getPassphrase();
                    	if (pw != null)
                    		builder.setWpa2Passphrase(pw);
                    	updatedSuggestions.add(builder.build());
                	}
            	}
            }
            
			if (updatedSuggestions.size() > 0)   
			{
				int status = wm.addNetworkSuggestions(updatedSuggestions);
			  	if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)  
				{
					Log.e("Adding UNCONNECTED suggestions", "FAILED adding networks: status " + status);
				}
			}	                		

    	}
    	catch (Exception ex) {
			Log.e("Adding UNCONNECTED suggestions", "ERROR: " + ex.toString());
    	}	        		                
    }

	/**
	 * Searches only active (non-prefixed) suggestions for an exact SSID match; templates never
	 * count.
	 */
	public static boolean isSuggested(String ssid)
	{
        WifiManager wm = (WifiManager)MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> suggestions = wm.getNetworkSuggestions();
        
        int cnt = suggestions.size();
		for (int ii=0; ii<cnt; ii++) 
		{
			WifiNetworkSuggestion network = suggestions.get(ii);
			String suggSsn = network.getSsid();
			if (suggSsn != null && !suggSsn.startsWith(SSID_PREFIX)) 
			{
				if (suggSsn.equals(ssid)) {
					return true;
				}
			}
		}
		
		return false;
	}

    /**
     * Removes every active suggestion and leaves the prefixed templates in place, so the networks
     * can be rebuilt from them later.
     */
    @SuppressLint("MissingPermission")
    public static void removeAllSuggestions()
    {
        WifiManager mWifiManager = (WifiManager) MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> suggestions = mWifiManager.getNetworkSuggestions();
        List<WifiNetworkSuggestion> removeSuggestions = new ArrayList<>();
        
        int cnt = suggestions.size();
		for (int ii=0; ii<cnt; ii++) 
		{
			WifiNetworkSuggestion network = suggestions.get(ii);
			String suggSsn = network.getSsid();
			if (suggSsn != null && !suggSsn.startsWith(SSID_PREFIX)) 
			{
				removeSuggestions.add(network);
			}
		}

		if (removeSuggestions.size() > 0)
		{
			int status =  mWifiManager.removeNetworkSuggestions(removeSuggestions);
			if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
				Helper.writeDebug("FAILED removing network suggestions, status:" + status);
	   	}	                		
    }
    
    /**
     * Removes active suggestions except the one for the currently connected SSID; entries pinned
     * to a BSSID are removed even if they match.
     */
    @SuppressLint("MissingPermission")
    public static void removeUnconnectedSuggestions()
    {       
    	try {
	        CurrentConnectionParams ccp = new CurrentConnectionParams();
	        ccp.read(MyApp.getAppCtx());
	        String connectedBSSID = ccp.BSSID;
	        String connectedSSID = ccp.SSID;  
	        
	        WifiManager mWifiManager = (WifiManager) MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        List<WifiNetworkSuggestion> suggestions = mWifiManager.getNetworkSuggestions();
	        List<WifiNetworkSuggestion> removeSuggestions = new ArrayList<>();
	        
	        int cnt = suggestions.size();
			for (int ii=0; ii<cnt; ii++) 
			{
				WifiNetworkSuggestion network = suggestions.get(ii);
				String suggSsn = network.getSsid();
				MacAddress suggBssid = network.getBssid();
				
				// Templates are never removed here, so addUnconnectedSuggestions can rebuild from
				// them afterwards.
				if (suggSsn != null && !suggSsn.startsWith(SSID_PREFIX)) 
				{
					if (suggBssid != null) {
						removeSuggestions.add(network); //suggestions with a BSSID are always removed
					}
					else {
						if (!suggSsn.equals(connectedSSID)) {
							removeSuggestions.add(network); //add if not being connected
						}
					}
				}
			}
	
			if (removeSuggestions.size() > 0)
			{
				int status =  mWifiManager.removeNetworkSuggestions(removeSuggestions);
				if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
					Helper.writeDebug("FAILED removing network suggestions, status:" + status);
		   	}	                		
    	}
    	catch (Exception ex) {
			Log.e("Removing UNCONNECTED suggestions", "ERROR: " + ex.toString());
    	}	        		                
    }

	/**
	 * Accepts strings of 17 characters containing a colon, e.g. "aa:bb:cc:dd:ee:ff", and rejects
	 * null and the all-zero address; the hex digits themselves are not checked.
	 */
	public static boolean isBSSID(String bssid)
	{
		return ((bssid != null) && (bssid.length() == 17) && (bssid.contains(":")) && (!bssid.equals("00:00:00:00:00:00")));
	}
	
	/**
	 * Shows a plain message with an OK button; both listeners only let the dialog close. The
	 * context must be able to show windows, such as an activity.
	 */
	public static void showMessageDialog(Context context, String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context)
								.setMessage(message)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() 
								{
								    public void onClick(DialogInterface dialog, int id) 
								    {
								    }
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() 
								{
	                        		@Override
				                	public void onCancel(DialogInterface dialog) 
				                    {
	                        		}
	                		    })
	                		    .show();
	}

	/**
	 * Returns the template suggestion for a real SSID, or null. It first looks for a stored
	 * template key holding that name and falls back to prefix + SSID; the SSIDs are compared
	 * exactly.
	 */
	public static WifiNetworkSuggestion getNetworkFromTemplate(String ssid)
	{
		String newSSid = Helper.getNetworkIdFromSSID(ssid);  //e.g. user changes password in an already added network
		if (newSSid.equals(Helper.NA)) {
			newSSid = Helper.SSID_PREFIX + ssid;
		}
		
        WifiNetworkSuggestion foundsuggestion = null;

        WifiManager mWifiManager = (WifiManager)MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      	List<WifiNetworkSuggestion> suggestions = mWifiManager.getNetworkSuggestions();
  		int cntnets = suggestions.size();
  		for (int ii=0; ii<cntnets; ii++) 
  		{
  			WifiNetworkSuggestion suggestion = suggestions.get(ii);
  			
  			if (suggestion != null) {
		  		String sssid = suggestion.getSsid(); 
				if (sssid != null && sssid.equals(newSSid)) {
					foundsuggestion = suggestion;
					break;
				}
  			}
  		}
  			
		return foundsuggestion;
	}

	/**
	 * Hands out the next template id from a stored counter: with 4 stored it saves 5 and returns
	 * SSID_PREFIX + "5"; the first call returns SSID_PREFIX + "1".
	 */
	public static String getNewNetID()
	{
		int networkId = Helper.getPref(MyApp.getAppCtx(), Helper.PREFKEY_CURRENT_NETID ,0);
		networkId++;
		Helper.savePref(MyApp.getAppCtx(), Helper.PREFKEY_CURRENT_NETID, networkId);
    		
		return Helper.SSID_PREFIX + String.valueOf(networkId);
	}

	/**
	 * Returns the real name stored under a template key; without one it strips the prefix, so
	 * SSID_PREFIX + "Home" yields "Home".
	 */
	public static String loadNetworkPrefs(String ssid)   
	{
		String  newSsid = Helper.getPref(MyApp.getAppCtx(), ssid, null);
		if (newSsid == null)   //no stored name: strip the prefix
		  newSsid = ssid.replace(SSID_PREFIX, "");  

		return newSsid;
	}

	/**
	 * Stores the value under the template key, which is what loadNetworkPrefs and
	 * getNetworkIdFromSSID read back; a null value is ignored by savePref.
	 */
	public static void saveNetworkPrefs(String ssid, String mac)   
	{
		Helper.savePref(MyApp.getAppCtx(), ssid, mac);
	}

	public static void removeNetworkPrefs(String ssid) 
	{
		SharedPreferences sp = MyApp.getAppCtx().getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(ssid);
		editor.commit();
	}

	/**
	 * Scans every stored preference for a prefixed key whose value equals ssid, returning that key
	 * or NA; with several matches the map's iteration order decides which key is returned.
	 */
	public static String getNetworkIdFromSSID(String ssid)
	{
		String  newNetId = Helper.NA;
		SharedPreferences sp = MyApp.getAppCtx().getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
		Map <String,?> prefs = sp.getAll();
		
		for (Map.Entry<String, ?> entry : prefs.entrySet()) 
		{
  		    if (entry.getValue().toString().equals(ssid) &&
  		    	entry.getKey().startsWith(Helper.SSID_PREFIX)) {
  		    	newNetId = entry.getKey();
  		    	break;
  		    }
  		}

		return newNetId;
	}
	
	/**
	 * Deletes stored template keys that no longer have a matching template suggestion; apply
	 * writes asynchronously, and any failure is only logged.
	 */
	public static void cleanupPrefsNetworks()
	{
		//removes stored "ssid prefix" entries without a matching suggestion
		try {
	        WifiManager wifiManager = (WifiManager) MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions(); 
	
	        ArrayList<String> migratedNets = new ArrayList<>();
			SharedPreferences sp = MyApp.getAppCtx().getSharedPreferences(Helper.PREFS_FILENAME, Context.MODE_PRIVATE);
			Map <String,?> prefs = sp.getAll();
			
			boolean found = false;
			
			for (Map.Entry<String, ?> entry : prefs.entrySet()) 
			{
				String preference = entry.getKey();
				
				if (preference.startsWith(SSID_PREFIX))
				{
					found = false; 
					// The inner loop stops as soon as a suggestion with exactly this SSID is
					// found.
					for (int ii=0; ii<suggestions.size() && !found; ii++)
					{
						WifiNetworkSuggestion suggestion = suggestions.get(ii);
					    String sugSsid = suggestion.getSsid();

						if (sugSsid != null)
						{
					        if (sugSsid.equals(preference))
					        {
					        	found = true;
					    	}
					    }
					}							
					if (!found) {
						migratedNets.add(preference);
					}
				}
		  	}

			if (migratedNets.size() > 0)
			{
				SharedPreferences.Editor editor = sp.edit();
		        for (int jj=0; jj<migratedNets.size(); jj++) {
		        	editor.remove(migratedNets.get(jj));
				}
				editor.apply();
			}
		}
		catch (Exception e) {
			Log.e("CLEANUP ERROR", e.toString());	
		}
	}

	/**
	 * Maps a capability string to one label by the first token it contains, in this order:
	 * "[WPA2-EAP-CCMP]" gives EAP, "[WPA2-PSK-CCMP]" gives WPA2, "[WEP]" gives WEP, and a string
	 * without any token gives NONE.
	 */
	public static String getSecurity(String cap)
	{
		String security = "NONE";
		
        if (cap == null) return "NONE";
      	cap = cap.toLowerCase(); //e.g. eap / EAP
      	     
        if (cap.contains("wep")) {
        	security = "WEP";
        } 
        else if (cap.contains("eap")) {
            security = "EAP";
        } 
        else if (cap.contains("wpa")) {
        	// wpa2 is tested before wpa3, so a string listing both is labelled WPA2.
        	if (cap.contains("wpa2")) {
        		security = "WPA2";
        	}
        	else if (cap.contains("wpa3")) {
        		security = "WPA3";
        	}
        	else { 
        		security = "WPA";
        	}
        } 
        else if (cap.contains("wapi")) {
       		security = "WAPI";
       	}
        return security;
	}
	
	/**
	 * Inverse of the percent mapping in isCurrentSignalWeak: 100 gives -30, 50 gives (−50 / 100) ×
	 * 60 − 30 = −60, 1 gives about −89.4; zero or negative percents return 0.
	 */
	public static float getdBFromSignalPercent(int percent)   
	{
		float dB = 0F;

		if (percent > 0) {
			// 60 = the dBm range used (-90 .. -30)
			dB = ((percent - 100F) / 100F) * 60 + -30;
		}
		
		return dB;
	}

}
