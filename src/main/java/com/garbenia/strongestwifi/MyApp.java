/*
 * Registers the app's broadcast receivers when the process starts and keeps a static application
 * context that the static alarm helpers below depend on. setServiceCheckAlarm always cancels
 * through cancelServiceCheckAlarm before it may schedule again, and both build their PendingIntent
 * through getServiceCheckIntent, so a cancel targets the same alarm that was scheduled.
 */
package com.garbenia.strongestwifi;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class MyApp extends Application {

    /**
     * Set in onCreate; every static method here dereferences it, so none of them may run before
     * the Application has been created.
     */
    public static ContextWrapper appCtx;

    @Override
    public void onCreate() {
        super.onCreate();
        appCtx = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new ConnectivityActionReceiver(), filter);
        filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(new WifiStateChangedReceiver(), filter);
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.setPriority(900);
        registerReceiver(new ScreenStateChangedReceiver(), filter);
        filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(new WifiReceiver(), filter);
        setServiceCheckAlarm();
    }

    public static ContextWrapper getAppCtx() {
        return appCtx;
    }

    public static void setServiceCheckAlarm() {
        MyApp.cancelServiceCheckAlarm();
        if(Helper.isServiceEnabled()) { // check if service is enabled first
            AlarmManager alarmMgr = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
            // startIn serves as both first delay and interval: the first check fires at now +
            // 120000 ms (two minutes), then every two minutes after; RTC alarms fire on wall-clock
            // time without waking a sleeping device.
            long now = System.currentTimeMillis(), startIn = 120000;
            alarmMgr.setRepeating(AlarmManager.RTC, now + startIn, startIn, MyApp.getServiceCheckIntent());
        }
    }

    public static void cancelServiceCheckAlarm() {
        AlarmManager alarmMgr = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr != null) {
            alarmMgr.cancel(MyApp.getServiceCheckIntent());
        }
    }

    public static PendingIntent getServiceCheckIntent() {
        Intent intent = new Intent(appCtx, ServiceRunningAlarmReceiver.class);
        int scid = Helper.ALARM_ID_SERVICE_CHECK;
        intent.putExtra("serviceCheckId", scid);
        // The request code and target receiver identify this PendingIntent; Intent extras play no
        // part in PendingIntent matching.
        return PendingIntent.getBroadcast(appCtx, scid,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
