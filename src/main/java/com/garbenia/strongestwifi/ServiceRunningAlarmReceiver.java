/*
 * Works as a watchdog: when the service is enabled in preferences but WifiService is not among the
 * running services, it logs this and starts the service again; otherwise it only logs.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRunningAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Context mContext = MyApp.getAppCtx();

		if (!Helper.isServiceEnabled())
			return;

		// check if service is running
		if (!WifiService.isRunning()) {
			Helper.writeDebug("ServiceCheck: Service Down! Starting ...");
			Helper.startWifiService(mContext.getApplicationContext(), false);
		} else {
			Helper.writeDebug("ServiceCheck: Service OK");
		}
	}
}
