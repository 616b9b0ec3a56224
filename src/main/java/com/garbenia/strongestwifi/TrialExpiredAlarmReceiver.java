/*
 * Receives an alarm broadcast and only fetches the application context; it starts, stops or
 * changes nothing.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TrialExpiredAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Context mContext = MyApp.getAppCtx();

    }

}
