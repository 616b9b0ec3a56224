/*
 * Keeps the saved locations in a list and persists them as the single preference "cellLocations".
 * The constructor loads the list by splitting the stored text on delimLocationBtw and letting
 * Location parse each entry. Every method that changes the list then rewrites the whole string.
 * This keeps memory and storage in step. The lookups scan in list order and return the first
 * matching position, or -1 if nothing matches.
 */
package com.garbenia.strongestwifi;

import android.content.Context;

import java.util.ArrayList;

public class Locations {
	
	static final String delimLocationInner = "i_-_i", delimLocationBtw = "b___b";
	
	ArrayList<Location> locationList = new ArrayList<Location>();
	Context mContext;
	public Locations(Context context){
		mContext = context;
		if (locationList != null ){
			locationList.clear();
		}
		fillLocationList();
	}
	
	private void fillLocationList(){

		String locPrefs = Helper.getPref(mContext, "cellLocations", "");
		if (locPrefs != null && locPrefs.length() > 0 ){
			String [] locations = locPrefs.split(delimLocationBtw);
			if (locations != null && locations.length > 0){
				for (String locationString : locations){
					// An entry that fails to parse is still added, with its default fields.
					Location location = new Location();
					location.setLocationParams(locationString);
					locationList.add(location);
				}
			}
		}
	}

	public void addCurrentLocation(String name, int [] cIds){
		Location loc = new Location();
		loc.name = name;
		for (int i : cIds){
			loc.cIds.add(i);
		}
		locationList.add(loc);
		createLocationsString();
	}

	public void addCellIdToLocation(int [] cIds, int index){
		// An out-of-range index silently changes nothing and does not rewrite the preference.
		if (index < 0 || index >= locationList.size())
			return;
		
		Location loc = locationList.get(index);
		for (int i : cIds){
			loc.cIds.add(i);
		}		
		createLocationsString();
	}

	public void removeLocation(int index){
		locationList.remove(index);
		createLocationsString();
	}

	/**
	 * Matches a location that shares any ID. For example, with lists [3] and [5,9], cIds {9}
	 * returns 1.
	 */
	public int cIdsInList(int [] cIds){
		int index = -1;
		for (int l=0;l<locationList.size(); l++){
			Location loc = locationList.get(l);
			boolean found = false;
			for (int cid : cIds){
				if (loc.cIds.contains(cid)){
					found = true;
					break;
				}
			}
			if (found){
				index = l;
				break;
			}
		}
		return index;
	}
	public int nameInList(String name){
		int index = -1;
		if (name == null)
			return index;
		
		for (int l=0;l<locationList.size(); l++){
			Location loc = locationList.get(l);
			// The comparison is exact and case-sensitive.
			if (loc.name != null && loc.name.equals(name)){
				index = l;
				break;
			}
		}		
		return index;
	}

	// Stored as: index<inner>name<inner>cid,cid,... entries joined by the between-delimiter
	private void createLocationsString(){
		String delim = "";
		StringBuilder locationStringBuilder = new StringBuilder();
		int index = 0;
		for (Location location : locationList){
			// The stored index is the current list position, so entries after a removed one are
			// renumbered on the next save.
			locationStringBuilder.append(delim).append(""+index).append(delimLocationInner).append(location.name).append(delimLocationInner);
			String cDelim = "";
			for (int cId : location.cIds){
				locationStringBuilder.append(cDelim).append("" + cId );
				cDelim = ",";
			}

			delim = delimLocationBtw; index ++;
		}
		System.out.println(locationStringBuilder.toString());
		Helper.savePref(mContext, "cellLocations", locationStringBuilder.toString());
	}
}
