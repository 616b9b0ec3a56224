/*
 * After the app's own package is replaced and the service is enabled (default true), records
 * restart status 2, adds suggestions for unconnected networks, then starts the wifi service unless
 * autostart is disabled.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context replaces the broadcast's context for all later calls.
        context = MyApp.getAppCtx();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            doWork(context);
        }
    }

    private void doWork(Context context) {

        boolean doWork = Helper.getPref(context, "serviceEnabled", true);
        if (!doWork) { return; }

        Helper.savePref(context, "service_restart_status", 2);

        //
		// add suggestions for unconnected networks
		//
        Helper.addUnconnectedSuggestions();

        //
        // start the wifi service
        //
        boolean disableAutostart = Helper.getPref(MyApp.getAppCtx(), "disableAutostart", false);
        // The preference defaults to false, so the service starts unless it was explicitly
        // disabled.
        if (!disableAutostart) {
            Helper.startWifiService(context, false);
        }
    }
}
