/*
 * Carries out widget button actions named by the intent action: disabling or enabling the Wi-Fi
 * service with a toast, or starting a manual scan. The widget is refreshed after every non-null
 * intent, including ones with an unknown or missing action.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Toast;

public class WidgetActionReceiver extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context c, Intent intent) {
		context = MyApp.getAppCtx();

		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {
				if (action.equals("DISABLE_SERVICE")) {
					Helper.savePref(context, "serviceEnabled", false);
					Intent serviceIntent = new Intent(context, WifiService.class);
					context.stopService(serviceIntent);
					Toast.makeText(context, context.getString(R.string.toast_inactiv), Toast.LENGTH_SHORT).show();
				} else if (action.equals("ENABLE_SERVICE")) {
					// service_restart_status is reset to 0 first, because
					// WifiService.onStartCommand treats 0 on a start without an action as a
					// successful restart and clears it to -1.
					Helper.savePref(context, "service_restart_status", 0);
					Helper.startWifiService(context, true);
					Helper.savePref(context, "serviceEnabled", true);
					Toast.makeText(context, context.getString(R.string.toast_running), Toast.LENGTH_SHORT).show();
				} else if (action.equals("SCAN_NOW")) {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					// The scanInProgress guard keeps scans from overlapping, and stamping
					// lastScanMs makes the loop in WifiService.checkSignal count its next interval
					// from this manual scan.
					if (wifiManager != null && wifiManager.isWifiEnabled() && !Helper.scanInProgress) {
						wifiManager.startScan();
						Helper.setScanStartedHandler();
						Helper.scanInProgress = true;
						Helper.lastScanMs = System.currentTimeMillis();
						Helper.manuallyScanInProgress = true;
						Helper.setNotification(context, false);

						Helper.writeDebug("Manual scan started");
					}
				}
			}

			Helper.updateWidget(context);
		}
	}

}
