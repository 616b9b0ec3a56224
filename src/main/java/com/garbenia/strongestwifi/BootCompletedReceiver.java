/*
 * After a boot broadcast, if Helper reports the service enabled, it records a restart status of 1,
 * calls Helper.addUnconnectedSuggestions and, unless disableAutostart is set, starts the Wi-Fi
 * service, logging any exception; the widget is refreshed in every case.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();

        if (Helper.isServiceEnabled()){
            Helper.savePref(ctx, "service_restart_status", 1);

            try {
                Helper.addUnconnectedSuggestions();
                boolean disableAutostart = Helper.getPref(MyApp.getAppCtx(), "disableAutostart", false);
                if (!disableAutostart)
                    Helper.startWifiService(MyApp.getAppCtx(), false);
            } catch(Exception ex) {
                Log.e("ERROR BOOTCOMPLETED", ex.toString());
            }
        }
        Helper.updateWidget(ctx);
    }
}
