package com.garbenia.strongestwifi;

import java.util.HashMap;

/**
 * Registered mobile cell as read by Helper.getMobileSignalStrength. sigType stays null when no
 * registered cell was found.
 */
public class MobileSignal {
    public String sigType = null;
    public int dbm = 0;

    /**
     * Network generation of each cell type. WifiReceiver.switchToMobile treats 2G as poor.
     */
    public static final HashMap<String, String> generation = new HashMap<String, String>();
    /**
     * Weakest usable signal of each cell type in dBm; below it the mobile signal counts as poor.
     */
    public static final HashMap<String, Integer> minSignal = new HashMap<String, Integer>();

    static {
        generation.put("gsm", "2G");
        generation.put("cdma", "3G");
        generation.put("wcdma", "3G");
        generation.put("lte", "4G");

        minSignal.put("gsm", -105);
        minSignal.put("cdma", -100);
        minSignal.put("wcdma", -105);
        minSignal.put("lte", -115);
    }
}
