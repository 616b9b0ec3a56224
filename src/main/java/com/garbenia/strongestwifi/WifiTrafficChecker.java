package com.garbenia.strongestwifi;

import android.net.TrafficStats;
import android.os.Handler;

import java.util.HashMap;

/**
 * Measures the Wi-Fi download rate over a short window. When it passes the threshold of the chosen
 * activity level, the key of the caller is set to true in trafficType, and the caller skips its scan
 * or switch. The activity values of keepConnectionActivity_values are the thresholds in KB/s.
 */
public class WifiTrafficChecker {
    /**
     * Keys "trafficScanPeriodic", "trafficSwitch" and "trafficScanImmediate"; all present from the
     * start, so callers can unbox get() directly.
     */
    public static HashMap<String, Boolean> trafficType = new HashMap<String, Boolean>();

    static {
        resetTrafficType();
    }

    public static void resetTrafficType() {
        trafficType.put("trafficScanPeriodic", false);
        trafficType.put("trafficSwitch", false);
        trafficType.put("trafficScanImmediate", false);
    }

    /**
     * After delaySec seconds the received Wi-Fi bytes are read, and again seconds later. The
     * Handler runs on the caller's looper. Activity "none" never checks.
     */
    public void checkTraffic(String activity, final int seconds, final String key, int delaySec) {
        if (activity.equals(MyApp.getAppCtx().getString(R.string.prefvalue_activity_none)))
            return;

        final long thresholdBytesPerSec = Long.parseLong(activity) * 1024;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final long startRxBytes = getWifiRxBytes();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long bytesPerSec = (getWifiRxBytes() - startRxBytes) / seconds;
                        if (bytesPerSec > thresholdBytesPerSec) {
                            trafficType.put(key, true);
                            Helper.writeDebug("Wifi activity (" + key + "): " + bytesPerSec + " bytes/s");
                        }
                    }
                }, seconds * 1000L);
            }
        }, delaySec * 1000L);
    }

    // Wi-Fi bytes are all received bytes less the mobile ones.
    private static long getWifiRxBytes() {
        return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
    }
}
