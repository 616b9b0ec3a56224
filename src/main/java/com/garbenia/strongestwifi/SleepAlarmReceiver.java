package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires at the sleep start or end hour (Helper.setSleepAlarm). It plans the next alarm and, while
 * the service runs, restarts the scan loop so that the interval of the new period applies.
 */
public class SleepAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        Context context = MyApp.getAppCtx();

        Helper.writeDebug("Sleep alarm: sleepTime=" + Helper.isSleepTime(context));
        Helper.setSleepAlarm(context);

        if (Helper.isServiceEnabled() && WifiService.isRunning()) {
            Helper.startRepeatedScan(context, false);
            Helper.setNotification(context, false);
            Helper.updateWidget(context);
        }
    }
}
