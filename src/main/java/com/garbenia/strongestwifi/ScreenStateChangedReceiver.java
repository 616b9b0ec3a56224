/*
 * Reacts to screen changes by reading the actual screen state rather than the broadcast action.
 * When the screen comes on, it refreshes and restarts scanning, or starts the service, and
 * reschedules the service check. When it goes off, it stops signal checking and cancels that
 * check.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateChangedReceiver extends BroadcastReceiver {
	private Context context;

    public ScreenStateChangedReceiver() {
    }

    public void onReceive(Context c, Intent intent) {
		this.context = MyApp.getAppCtx();
		if(intent == null || intent.getAction() == null) return;

		// Any non-null action is handled; Helper.isScreenOn alone picks the branch.
		if(Helper.isScreenOn(this.context)) {
            Helper.writeDebug("Screen switched ON");
			Helper.forceSwitching = true;
			if(Helper.isServiceEnabled()) {
				if (WifiService.isRunning()) {
					Helper.setNotification(context, false);
					Helper.updateWidget(context);
					Helper.lastScanMs = 0; // so that startRepeatedScan is not skipped
					Helper.startRepeatedScan(context, true);
				} else {
					Helper.startWifiService(context, false);
				}
				MyApp.setServiceCheckAlarm(); // plans a service check
			}
		} else {
            Helper.writeDebug("Screen switched OFF");

			WifiService.stopCheckSignal();
			MyApp.cancelServiceCheckAlarm(); // cancel pending service check

		}
    }
}
