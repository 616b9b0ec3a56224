/*
 * Dispatches alarm broadcasts on their "alarmId" extra. The WiFi-scan alarm starts a scan only
 * when WiFi is enabled and Helper reports a weak signal. The alarm with ID 8888 reads the current
 * cell location and runs LocationChangedListener's cell check on it.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

public class ScanAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent intent) {
		Context context = Helper.getAppContext(c);
		
		// Stays 0 when the intent carries no extras, and Bundle.getInt also gives 0 for a missing
		// key.
		int alarmID = 0;
		Bundle extras = intent.getExtras();
		if (extras != null){
			alarmID = extras.getInt("alarmId");
		}
		
		if (alarmID == Helper.ALARM_ID_WIFI_SCAN){
			WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	
			if (mainWifi.isWifiEnabled()) {
				if (Helper.isCurrentSignalWeak(context)){
					// A scan is requested only when WiFi is on and the signal is weak.
					mainWifi.startScan();
				
					Helper.writeDebug("ScanAlarm: initiating periodic WIFI scan ...");
				}
			}
			else{
				Helper.writeDebug("ScanAlarmReceiver: wifi disabled!");
			}
		}
		else if (alarmID == 8888){
			// get the phone manager
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// get the current cell location
			CellLocation cl = tm.getCellLocation();

			// The same check used on cell changes runs here, with the application context.
			LocationChangedListener.getCellIdFromCellLocation(context, cl);
		}
	}
}
