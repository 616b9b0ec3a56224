/*
 * Holds one saved location rebuilt from its stored text. setLocationParams splits an entry on
 * Locations.delimLocationInner and fills the fields only when it gets exactly three parts: index,
 * name and comma-separated cell IDs.
 */
package com.garbenia.strongestwifi;

import java.util.ArrayList;

class Location {
	public int index = -1;
	public String name = "";
	public String cIdsString = "";
	public ArrayList<Integer> cIds = new ArrayList<Integer>();

	/**
	 * A null, empty or non-numeric string leaves index at -1, because the parse error is
	 * swallowed.
	 */
	public void setIndex(String indexString){
		try{
			if (indexString != null && indexString.length() > 0)
				index = Integer.valueOf(indexString);
		}
		catch (Exception e){}
	}
	
	public void setcellIds(String cIdsString){
		if (cIdsString == null || cIdsString.length() == 0)
			return;
		
		String [] cIdStrings = cIdsString.split(",");
		if (cIdStrings != null && cIdStrings.length > 0){
			for(String cIdString : cIdStrings){
				try {
					// Entries that fail to parse are skipped, so "5,x,7" adds 5 and 7.
					int cId = Integer.valueOf(cIdString);
					cIds.add(cId);
				}
				catch (Exception e){
				}
			}			
		}
	}
	
	public void setLocationParams(String location){
		String [] locationParams = location.split (Locations.delimLocationInner);
		// Any other part count leaves every field at its default.
		if (locationParams != null && locationParams.length == 3){
			setIndex(locationParams[0]);
			name = locationParams[1];
			setcellIds(locationParams[2]);
		}
	}
}
