/*
 * Reacts to Wi-Fi being switched off or on. Switching off stops the scan loop and the sleep alarm.
 * Switching on, with the service enabled, sets the sleep alarm and, if the screen is on, either
 * restarts scanning in the running service or starts the service if it ran earlier in this
 * process. The widget is refreshed for every state, including ones that match neither branch.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class WifiStateChangedReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context c, Intent intent) {
Context context = MyApp.getAppCtx();

int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
boolean serviceEnabled = Helper.isServiceEnabled();

if (state == WifiManager.WIFI_STATE_DISABLED) {
Helper.writeDebug("Wifi disabled, stopping periodic scan");

// stop scan
WifiService.stopCheckSignal();
Helper.cancelSleepAlarm(context);
} else if (state == WifiManager.WIFI_STATE_ENABLED && serviceEnabled) {
Helper.writeDebug("Wifi enabled, starting scan");

Helper.setSleepAlarm(context);

// start scan
if (Helper.isScreenOn(context)) {
if (WifiService.isRunning()) {
Helper.lastScanMs = 0; // to start scan now in WifiService.checkSignal
Helper.startRepeatedScan(context, false);
// The notification is refreshed after 5 s (5000 ms) through a Handler on the receiving thread's
// looper.
notificationDelayed(context, 5);
} else if (Helper.serviceWasRunning) {
Helper.startWifiService(context, false);
}
}
}

Helper.updateWidget(context);
}

private void notificationDelayed(final Context context, int delaySec) {
new Handler().postDelayed(new Runnable() {
@Override
public void run() {
Helper.setNotification(context, false);
}
}, delaySec * 1000);
}
}
