/*
 * Reacts to a cell-tower change by reading the GSM cell ID and comparing it with the saved
 * locations. WiFi is then switched depending on the match. The callback and ScanAlarmReceiver both
 * run the same static method. If WiFi is on and connected and the cell is unknown, the cell is
 * recorded under the current connection's name. If WiFi is on but not connected and the cell is
 * unknown, WiFi is turned off. If WiFi is off and the cell is known, WiFi is turned on. Each
 * decision is appended to one log buffer that is written once at the end.
 */
package com.garbenia.strongestwifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class LocationChangedListener extends PhoneStateListener{
	
	private Context mContext;
	public LocationChangedListener(Context context){
		mContext = context;
	}
	
	@Override
	public void onCellLocationChanged(CellLocation location) {
		super.onCellLocationChanged(location);
		
		Log.w("Location", "Cell location changed!!");
		Helper.writeDebug(">>>>>>>> Cell location changed!! <<<<<<<<");

		LocationChangedListener.getCellIdFromCellLocation(mContext, location);
	}
	
	public static void getCellIdFromCellLocation(Context context,
			CellLocation location) {
		int cId = -1;
		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append(">>>>>>>> Checking cell location <<<<<<<<\n");
		
		Log.w("Location", "Checking cell location");
		
		if (location != null){
			if (location instanceof GsmCellLocation){
				GsmCellLocation gsmCellLocation = (GsmCellLocation)location;
				if (gsmCellLocation != null){
					// Integer.MAX_VALUE is treated as no usable ID, so cId stays -1.
					if (gsmCellLocation.getCid() != Integer.MAX_VALUE){
						cId = gsmCellLocation.getCid();
						Log.w("Cid",""+cId);
						logBuilder.append("Cell ID=" + cId + "\n");
					}
				}
			}
			else if (location instanceof CdmaCellLocation){
				// A CDMA location never sets cId, so nothing below it changes WiFi.
				Log.w("Location","Cdma");
				
			}
		}
		
		// Without a cell ID only the log is written.
		if (cId != -1){
			Locations locs = new Locations(context);
			// Gives the position of the first saved location containing this ID, or -1.
			int cIndex = locs.cIdsInList( new int [] {cId});
			Log.w("Location","Found cell ID in index: " + cIndex);
			logBuilder.append("Found cell ID in index: " + cIndex + "\n");
			
			if(Helper.isWifiEnabled(context)){
				if (Helper.isConnectedToWifi(context)){
					// A cell that is already known while connected needs no change.
					if (cIndex == -1){
						String curConnectionName = Helper.getCurrentConnectionName(context);
						int nameIndex = locs.nameInList( curConnectionName );
						// No location has this connection's name yet, so a new one is created with
						// this single cell ID. Otherwise the ID is appended to the matching entry.
						if (nameIndex == -1){
							locs.addCurrentLocation( Helper.getCurrentConnectionName(context), 
									new int [] {cId} );
							Log.w("Location","adding cell id to new location " + curConnectionName);
							logBuilder.append("adding cell id to new location " + curConnectionName + "\n");
						}
						else {
							locs.addCellIdToLocation( new int [] {cId}, nameIndex  );												
							Log.w("Location","adding cell id to " + curConnectionName);
							logBuilder.append("adding cell id to " + curConnectionName + "\n");
						}
					}						
				}
				else{
					// An unknown cell while WiFi is on but not connected turns WiFi off.
					if (cIndex == -1){
						WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						if (mainWifi != null){
							mainWifi.setWifiEnabled(false);
							Log.w("Location","Disabling WiFi!");
							logBuilder.append("--- Disabling WiFi! ---\n");
						}
					}						
				}
			}
			else{
				// A known cell while WiFi is off turns WiFi back on and stores 0 under
				// "noWifisAvailable".
				if (cIndex != -1){
					WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if (mainWifi != null){
						mainWifi.setWifiEnabled(true);
						Helper.savePref(context, "noWifisAvailable", 0);
						Log.w("Location","Enabling WiFi!");
						logBuilder.append("--- Enabling WiFi! ---\n");
					}
				}					
			}				
		}
		Helper.writeDebug(logBuilder.toString());
	}
}
