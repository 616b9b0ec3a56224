/*
 * Redraws every home-screen widget instance from current WiFi, location and service state. It
 * builds one status text and the enabled state of the two controls, then wires the image to send
 * ENABLE_SERVICE or DISABLE_SERVICE and the scan button to send SCAN_NOW to WidgetActionReceiver.
 * The text starts as the app name. It is replaced by the not-connected text, or by the connection
 * name with an optional BSSID or saved label. While a scan is shown, it becomes the scanning text.
 */
package com.garbenia.strongestwifi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean wifiOn = Helper.isWifiEnabled(context), serviceOn = WifiService.isRunning();
        String bar = context.getString(R.string.app_name);
        boolean showMac = false, gpsok = Helper.locationRequirementsOK();

        boolean showAnimation=Helper.getPref(context, "showAnimation", true);

        if(serviceOn) { // e.g. WiFi-Strongest is on
            showMac = Helper.getPref(context, "showMacInNotificationBar", false);
            if(!Helper.wifiConnected) {
                bar = context.getString(R.string.not_connected);
            } else if(gpsok) {
                CurrentConnectionParams connParams=new CurrentConnectionParams();
                connParams.read(context);
                bar = connParams.name;
                // Names longer than 18 characters are cut to their first 17, so a 20-character
                // name shows 17 characters, while a name of exactly 18 is kept whole.
                if(bar.length() > 18) bar = bar.substring(0, 17);
                if(showMac && connParams.BSSID!=null) { // adds BSSID into notification
                    // A label saved in preferences under the BSSID as key replaces the raw BSSID
                    // when present, then gets the same 17-character cut.
                    String connBSSID = connParams.BSSID, netLabel = Helper.getPref(MyApp.getAppCtx(), connParams.BSSID, null);
                    if(netLabel != null) connBSSID = netLabel;
                    if(connBSSID.length() > 18) connBSSID = connBSSID.substring(0, 17);
                    bar = bar + "\n" + connBSSID;
                }
            }
        }

        // Scanning is allowed only while the service runs, no scan is in progress and WiFi and location are available
        boolean scanEnabled = true, ivEnabled = true;
        for (int i = 0; i < appWidgetIds.length; ++i) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            int ivId;
            String action;
            if(serviceOn) {
                ivId = R.drawable.widget_on; // service is on
                // While a scan runs and location is OK, both controls are disabled; the scanning
                // text and icon appear only when animation is on or the scan was started by hand.
                // Without location the flags keep their previous values, and the location check
                // after this branch disables scanning anyway.
                if(Helper.scanInProgress) {
                    if(gpsok) {
                        if (showAnimation||Helper.manuallyScanInProgress) { // scan in progress
                            bar = context.getString(R.string.status_scanning);
                            ivId = R.drawable.widget_scanning;
                        }
                        scanEnabled = false;
                        ivEnabled = false;
                    }
                } else {
                    scanEnabled = true;
                    ivEnabled = true;
                }

                action = "DISABLE_SERVICE";
            } else {
                ivId = R.drawable.widget_off;
                action = "ENABLE_SERVICE";
                ivEnabled = true;
                scanEnabled = false;
            }
            if(!wifiOn || !gpsok) {
                scanEnabled = false;
            }

            views.setImageViewResource(R.id.widgetIv, ivId);
            views.setBoolean(R.id.widgetScanBtn,"setEnabled", scanEnabled); // enabled only if it is allowed to scan
            views.setBoolean(R.id.widgetIv, "setEnabled", ivEnabled);

            views.setTextViewText(R.id.widgetBarTv, bar);

            //pendingintent of Enable/Disable button
            Intent intent = new Intent(context, WidgetActionReceiver.class);
            intent.setAction(action);
            // Both PendingIntents use request code 0 but carry different actions, so they stay
            // separate; FLAG_UPDATE_CURRENT reuses an existing one for the same action.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widgetIv, pIntent);

            Intent scanIntent = new Intent(context, WidgetActionReceiver.class);
            scanIntent.setAction("SCAN_NOW");
            PendingIntent scanPendingIntent = PendingIntent.getBroadcast(context, 0,
                    scanIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // No click handler is attached to the scan button while scanning is disabled.
            if(scanEnabled) views.setOnClickPendingIntent(R.id.widgetScanBtn, scanPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
