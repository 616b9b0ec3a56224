/*
 * Reacts to connectivity broadcasts for Wi-Fi and keeps Helper's shared flags and the scanning
 * service in step with the connection. On connect it clears the switch flags, schedules a
 * notification, widget and broadcast refresh three seconds later, and with the screen on restarts
 * repeated scans or the service. On disconnect it lifts an automatic scan pause unless the drop
 * belongs to a manual switch. With the screen on it then updates the notification, sends two app
 * broadcasts and restarts repeated scans.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class ConnectivityActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        Context context = c.getApplicationContext();

        if (intent == null || intent.getAction() == null)
            return;

        boolean serviceEnabled = Helper.isServiceEnabled();
        boolean screenIsOn = Helper.isScreenOn(context);

        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        NetworkInfo wifiNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (wifiNetwork == null)
            return;

        // Only Wi-Fi network changes go on; mobile and other types return here.
        if (wifiNetwork.getType() != ConnectivityManager.TYPE_WIFI)
            return;

        boolean isConnected = wifiNetwork.isConnected();

        if (isConnected) {
            Helper.wifiSwitchInProgress = false;
            Helper.wifiConnected = true;
            Helper.switchedToMobileManually = false;

            if (serviceEnabled)
                Helper.writeDebug("Connectivity changed: connected (screenOn=" + screenIsOn + ")");

            notificationDelayed(context, 3);
            // noWifisAvailable is reset only when the new network is one of the user's own.
            if (Helper.isConnectedToOwnWifi(context))
                Helper.savePref(context, "noWifisAvailable", 0);

            if (screenIsOn && Helper.isServiceEnabled()) {
                if (WifiService.isRunning())
                    Helper.startRepeatedScan(context, false);
                else {
                    if (Helper.serviceWasRunning)
                        Helper.startWifiService(context, false);
                }
            }
        } else {
            Helper.wifiConnected = false;
            if (serviceEnabled) {
                if (!Helper.wifiSwitchInProgress)
                    Helper.writeDebug("Connectivity changed: not connected (screenOn=" + screenIsOn + ")");
                else
                    Helper.writeDebug("Switch in progress - not connected (screenOn=" + screenIsOn + ")");

                // A manual pick in ConnectWifi sets manualSwitchInProgress. The disconnect that
                // pick causes only clears the flag and keeps scans paused, while a later
                // disconnect lifts a pause marked by scansPausedAuto.
                if (!Helper.manualSwitchInProgress) {
                    boolean pause = Helper.getPref(context, "scansPausedAuto", false);
                    if (pause) {
                        Helper.savePref(MyApp.getAppCtx(), "pauseScans", false);
                        Helper.savePref(MyApp.getAppCtx(), "scansPausedAuto", false);
                    }
                } else
                    Helper.manualSwitchInProgress = false;

                if (screenIsOn) {
                    if (WifiService.isRunning()) {
                        Helper.setNotification(context, true);

                        Intent intent1 = new Intent();
                        intent1.setAction("connectivity_changed");
                        MyApp.getAppCtx().sendBroadcast(intent1);

                        Intent intent2 = new Intent();
                        intent2.setAction("autoswitch_status_changed");
                        MyApp.getAppCtx().sendBroadcast(intent2);

                        boolean startScan = true;
                        // startScan is false while a switch is under way or
                        // switchedToMobileManually is set; Helper.startRepeatedScan is called in
                        // either case.
                        if (Helper.wifiSwitchInProgress || Helper.switchedToMobileManually)
                            startScan = false;

                        Helper.startRepeatedScan(context, startScan);
                    } else {
                        if (Helper.serviceWasRunning)
                            Helper.startWifiService(context, false);
                    }
                }
            }
        }

    }

    /**
     * new Handler() binds to the calling thread's Looper, which for onReceive is the main thread;
     * sec 3 gives a 3000 ms delay.
     */
    private void notificationDelayed(final Context ctx, int sec) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Helper.setNotification(ctx, false);
                Helper.updateWidget(ctx);

                Intent intent = new Intent();
                intent.setAction("connectivity_changed");
                MyApp.getAppCtx().sendBroadcast(intent);
            }
        }, sec * 1000);
    }
}
