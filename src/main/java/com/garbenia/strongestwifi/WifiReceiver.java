package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class WifiReceiver extends BroadcastReceiver {
    List<ScanResult> scanResult;
    List<WifiNetworkSuggestion> configuredWifis;
    StringBuilder log = new StringBuilder();

	String bestSsid = null, bestBssid = null, bestSsid_security = "NONE";
	static final int defaultSignal = 1000; // no wifi's available return 1000 (Signal 200 = virtually noise full)
	/**
	 * bestSignal may include the 5GHz bonus. rawBestSignal is always the unscaled value used for
	 * the mobile decisions.
	 */
	int bestSignal = defaultSignal, rawBestSignal = defaultSignal;
	boolean bestSignalIs5GHz = false;
	String connectedSsid = "_notconnected_", connectedBssid = "_nobssid_";
	int connectedSignal = defaultSignal, rawConnectedSignal = defaultSignal;
	boolean connectedWifiIs5GHz = false;

    int signalPercent = 0;

    String excludedWifisString;
    boolean prefer5GHz = false;
    String prefer5GHzMode = Helper.DEFAULT_PREFER_5GHZ_MODE;
    /**
     * These are percentages. Helper.getdBFromSignalPercent converts min and cancel to dBm
     * thresholds, while prefer5GHzPercent scales the signal directly.
     */
    int prefer5GHzPercent = Helper.DEFAULT_PREFER_5GHZ_PERCENT, min5GHzPercent = Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT, cancel5GHzPercent = Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT;
    static final int SCAN_ACTIVITY_SECONDS = 5;
    StringBuilder debugLog = new StringBuilder();

    @Override
    public void onReceive(Context c, Intent intent) {
        ContextWrapper ctx = MyApp.getAppCtx();

        // Paused scans are ignored unless the user started this scan. The manual flag is cleared
        // right after this check, so it applies to one broadcast only.
        if (Helper.getPref(ctx, "pauseScans", false) && !Helper.manuallyScanInProgress) return;
        Helper.manuallyScanInProgress = false;

        if (!Helper.isServiceEnabled()) return;

        // A scan this app did not request is only acted on when the signal is weak or a switch is
        // being forced.
        if (!Helper.scanInProgress && !Helper.isCurrentSignalWeak(ctx) && !Helper.forceSwitching) {
            Helper.writeDebug("SystemScan & Signal strong => cancelling");
            return;
        }

        Helper.forceSwitching = false; // reset forceSwitching flag

        // reset log & variables
        log.setLength(0);
        bestSsid = null;
        bestBssid = null;
        bestSignal = defaultSignal;
        rawBestSignal = defaultSignal;
        bestSignalIs5GHz = false;
        connectedSsid = "_notconnected_";
        connectedBssid = "_nobssid_";
        connectedSignal = defaultSignal;
        rawConnectedSignal = defaultSignal;
        connectedWifiIs5GHz = false;
        prefer5GHz = Helper.getPref(ctx, "prefer5Ghz", false);
        prefer5GHzMode = Helper.getPref(ctx, "prefer5GhzMode", Helper.DEFAULT_PREFER_5GHZ_MODE);
        prefer5GHzPercent = Helper.getPref(ctx, "prefer5GhzPercent", Helper.DEFAULT_PREFER_5GHZ_PERCENT);
        min5GHzPercent = Helper.getPref(ctx, "prefer5GhzMinPercent", Helper.DEFAULT_PREFER_5GHZ_MIN_PERCENT);
        cancel5GHzPercent = Helper.getPref(ctx, "prefer5GhzCancelPercent", Helper.DEFAULT_PREFER_5GHZ_CANCEL_PERCENT);

        if (Helper.scanInProgress) {
            Helper.scanInProgress = false;
            Helper.setNotification(ctx, false);
            Helper.updateWidget(ctx);
            processScanResult(ctx);
        } else {
            Helper.setNotification(ctx, false);
            Helper.updateWidget(ctx);

            String activity = Helper.getPref(ctx, "keepConnectionActivity",
                    ctx.getString(R.string.prefvalue_activity_default));
            if ((activity != null) &&
                    !activity.equals(ctx.getString(R.string.prefvalue_activity_none))) {
                // check traffic before actually changing wifi
                WifiTrafficChecker wt = new WifiTrafficChecker();
                // The traffic check writes its result under "trafficSwitch". The delayed task
                // reads it after 2500 ms and resets it to false, so the next check starts clean.
                wt.checkTraffic(activity, 2, "trafficSwitch", 0);

                // processScanResult 2500ms later
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (WifiTrafficChecker.trafficType.get("trafficSwitch") == false) {
                            processScanResult(ctx);
                        } else {
                            Helper.writeDebug("Wifi activity (switch) detected, skipping scan result");
                        }
                        WifiTrafficChecker.trafficType.put("trafficSwitch", false);
                    }
                }, 2500);

            } else {
                processScanResult(ctx);
            }
        }
    }

    private void processScanResult(Context c) {
        int nearWifis = 0;
        debugLog.setLength(0);

        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

        if (wm == null) return;

        // process only, if Wifi is enabled
        if (!wm.isWifiEnabled()) {
            Helper.writeDebug("WifiReceiver: Wifi disabled!");
            return;
        }

        // check, if user excluded Wifi from scanning
        excludedWifisString = Helper.getPref(c, "excludedWifis", "");

        // get configured wifis and scan result
        configuredWifis = wm.getNetworkSuggestions();
        // getNetworkSuggestions returns only the suggestions added by this app.
        scanResult = wm.getScanResults();

        // process only if configured wifis and scanresult != null
        if ((configuredWifis == null) || (scanResult == null)) {
            nearWifis = 0;
            stopScanNoKnownWifis(c, nearWifis);
            if (configuredWifis == null) Helper.writeDebug("WifiReceiver: configuredWifis null!");
            if (scanResult == null) Helper.writeDebug("WifiReceiver: scanResult null!");
            return;
        }

        nearWifis = scanResult.size();
        // process, if near wifis != 0
        if (nearWifis == 0) return;

        // near wifis found
        if (scanResult.size() > 0) {
            // OPTIONAL check, if any configured wifi is in scan result
            if (!knownWifisNear(c)) {
                // no known wifi is nearby
                stopScanNoKnownWifis(c, 0);
                return;
            }

        }
        // Any known network nearby resets the counter that stopScanNoKnownWifis increments.
        Helper.savePref(c, "noWifisAvailable", 0); // reset counter since WiFi is available

        // find best wifi
        // get currently connected wifi
        WifiInfo wi = wm.getConnectionInfo();
        if (wi != null) {
            // Without location access the SSID is reported as "<unknown ssid>". Quotes are
            // stripped because UTF-8 SSIDs are returned quoted.
            if ((wi.getSSID() != null) && (!wi.getSSID().contains("unknown"))) { // requires Location=ON
                connectedSsid = wi.getSSID().replace("\"", "");
                if (wi.getBSSID() != null)
                    connectedBssid = wi.getBSSID(); // requires Location=ON (Android 10+)
            }
        }

        if (Helper.isConnectedToOwnWifi(c))
            Helper.savePref(c, "noWifisAvailable", 0); // reset counter since WiFi is available

        debugLog.append(String.format("current SSID: %s (%s)", connectedSsid, connectedBssid));

        // get signal of connected wifi broadcast
        // use BSSID to get connected signal
        if (isBSSID(connectedBssid)) {
            // BSSID lookup comes first because several access points can broadcast the same SSID.
            // If the BSSID is not in the scan, the SSID is used instead.
            connectedSignal = getConnectedSignalFromBSSID(connectedBssid);

            // fallback to SSID if could not fetch signal from BSSID
            if (connectedSignal == defaultSignal) connectedSignal = getConnectedSignalFromSSID(connectedSsid);
        } else { // use SSID to get connected signal
            connectedSignal = getConnectedSignalFromSSID(connectedSsid);
        }
        signalPercent = Helper.getPref(c, "signalPercent", Helper.SIGNAL_PERCENT);
        debugLog.append(String.format(" (%.1f)\n", connectedSignal * (1 - signalPercent / 100.0f)));

        // search best SSID for connection
        // best will be current connected WiFi, if same SSID & BSSID
        bestSsid = connectedSsid;
        bestSignal = connectedSignal;
        rawBestSignal = rawConnectedSignal;
        bestBssid = connectedBssid;
        bestSignalIs5GHz = false;

        // look for configured wifis in scanresult, keep the best signal
        // if anyway announced Wifi shall be switched from 2.4 to 5GHz, anyway return
        // if 2.4 should be forced to 5GHz anyway
        getBestSignalFromBSSID();
        // The SSID pass runs only when the BSSID pass left no candidate and no connected signal
        // was found.
        if (bestSignal == defaultSignal) getBestSignalFromSSID();

        // remove last newline
        String logString = log.toString();
        if ((logString != null)&&(logString.length()>0)) logString.substring(0, logString.length()-1);
        debugLog.append(log.toString());

        // decide to leave Mobile or switch from WiFi to Mobile
        boolean connectedToWifi = Helper.isConnectedToWifi(MyApp.getAppCtx());
        // Both decisions use rawBestSignal, the strongest unscaled signal, so the 5GHz bonus never
        // affects the choice between WiFi and mobile.
        boolean needsWifiSwitch = true;
        if (!connectedToWifi) {
            // leave Mobile?
            needsWifiSwitch = leaveMobile(rawBestSignal);
        } else {
            // switch to Mobile?
            needsWifiSwitch = !switchToMobile(wm, rawBestSignal);
        }

        // add best network to suggestion if not already connected to it
        if (needsWifiSwitch) {
            // No switch happens when the best network is the current SSID and BSSID and WiFi is
            // connected, or when the SSID is unreadable.
            if (!(bestSsid.equals(connectedSsid) && bestBssid.equals(connectedBssid)
                    && Helper.isConnectedToWifi(c)) && !bestSsid.contains("unknown")) {
                // switch needed
                Helper.wifiSwitchInProgress = true;
                // Existing suggestions are cleared first, so the system is only offered this
                // single network.
                Helper.removeAllSuggestions();   // remove old suggestion, we only want to connect to 1 network
                addSuggestion(bestSsid, bestBssid, bestSsid_security);
                debugLog.append("Best SSID: " + bestSsid + "(" + bestBssid + ")");
            } else {
                debugLog.append("no better wifi available");
            }
        }

        Helper.writeDebug(debugLog.toString());
    }

    /**
     * A BSSID is accepted only in the 17-character "aa:bb:cc:dd:ee:ff" form.
     */
    private boolean isBSSID(String bssid) {
        return (bssid != null
                && bssid.length() == 17
                && bssid.contains(":")
                && !bssid.equals("00:00:00:00:00:00") // invalid Android 10+ BSSID
        );
    }

    /* return connected signal with best preferred frequency from connected SSID */
    private int getConnectedSignalFromSSID(String ssid) {
        int signal = defaultSignal;

        for (int w = 0; w < scanResult.size(); w++) {
            if (scanResult.get(w).SSID.replace("\"", "").equals(ssid)) { // found connected SSID
                int signaldBm = scanResult.get(w).level; // eg. -50
                // Signals are kept as positive numbers, so a smaller value means a stronger
                // network. For example, -50 dBm becomes 50 and beats -60 dBm, which becomes 60.
                signal = signaldBm * -1; // needed for correct comparison, so +50 is smaller than +60
                rawConnectedSignal = signal;

                // check preferred band for connected ssid
                if (prefer5GHz && (scanResult.get(w).frequency > 5000)) {
                    connectedWifiIs5GHz = true;

                    // if connected wifi is preferred 5GHz, set debug log
                    if (prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_add))) {
                        // In "add" mode the connected 5GHz signal is scaled the same way as
                        // candidates, so both sides of the comparison carry the same bonus.
                        signal = (int) (signal * ((100 - prefer5GHzPercent) / 100.0f));
                        debugLog.append(String.format("/5GHz => %d", signal));
                    } else {
                        // In "min" mode the connected signal stays unscaled. The cancel threshold
                        // is in dBm and is compared with the raw negative level.
                        float cancel = Helper.getdBFromSignalPercent(cancel5GHzPercent);
                        debugLog.append(" 5GHz");
                        // if connected wifi is in cancel range, set debug log
                        if (signaldBm >= cancel) debugLog.append(" (>=Hold until)");
                    }
                }
                // Only the first scan entry with this SSID is used. If several access points share
                // the SSID, list order decides which one is picked.
                break;
            }
        }
        // Values above 200 (weaker than -200 dBm), including defaultSignal itself, mean "no usable
        // signal". The raw value is reset too, so the scaled and raw values stay consistent.
        if ( signal > 200) {
        	signal = defaultSignal;
        	rawConnectedSignal = defaultSignal;
        }
        return signal; // return connected signal from SSID
    }

    /* return connected signal from connected BSSID */
    private int getConnectedSignalFromBSSID(String bssid) {
        int signal = defaultSignal;

        for (int w = 0; w < scanResult.size(); w++) {
            if ((isBSSID(scanResult.get(w).BSSID)) && (scanResult.get(w).BSSID.equals(bssid))) {
                // found connected wifi
                int signaldBm = scanResult.get(w).level; // eg. -50
                signal = signaldBm * -1; // needed for correct comparison, so +50 is smaller than +60
                rawConnectedSignal = signal;
                debugLog.append(String.format(", signal: %d", signal));

                // if connected wifi is preferred 5GHz, set debug log
                if (prefer5GHz && (scanResult.get(w).frequency > 5000)) {
                    connectedWifiIs5GHz = true;

                    if (prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_add))) {
                        signal = (int) (signal * ((100 - prefer5GHzPercent) / 100.0f));
                        debugLog.append(String.format("/5GHz => %d", signal));
                    } else {
                        float cancel = Helper.getdBFromSignalPercent(cancel5GHzPercent);
                        debugLog.append(" 5GHz");
                        // if connected wifi is in cancel range, set debug log
                        if (signaldBm >= cancel) debugLog.append(" (>=Hold until)");
                    }
                }
                break;
            }
        }
        if ( signal > 200) {
        	signal = defaultSignal;
        	rawConnectedSignal = defaultSignal;
        }
        return signal;
    }

    private void getBestSignalFromSSID() {
        log.append("SSID/scanresult: " + scanResult.size() + "\n");

        float min = Helper.getdBFromSignalPercent(min5GHzPercent);
        float cancel = Helper.getdBFromSignalPercent(cancel5GHzPercent);

        // look for configured wifis in scanresult, keep the best signal
        // if anyway announced Wifi shall be switched from 2.4 to 5GHz, anyway return
        // if 2.4 should be forced to 5GHz anyway
        for (int w = 0; w < scanResult.size(); w++) {
            boolean found5GHzForced = false;
            ScanResult scan = scanResult.get(w);

            if ((scan == null) || (scan.SSID == null)) continue;

            String ssid = scan.SSID.replace("\"", "");
            String security = Helper.getSecurity(scan.capabilities);

            // The SSID pass skips every access point of the connected SSID.
            if (ssid.equals(connectedSsid)) continue;  // don't connect, if SSID same as connected wifi

            // check if suggestion network is in user wifis
            if (!Helper.isOwnWifi(configuredWifis, ssid)) continue; // not found in user wifis => skip

            int signal = scan.level * -1; // needed for correct comparison, so +50 is smaller than +60
            int rawSignal = signal;
            log.append("FOUND: " + scan.SSID + ": " + (scan.level * -1));

            // if mode prefer 5GHz wifi is activated, add percent of prefer value
            if (prefer5GHz && (scan.frequency > 5000)) {
                // add xx% to signal to implicit prefer 5GHz networks
                if (prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_min))) {
                    // real bigger 5GHz, compare signal without modifing it
                    if (scan.level >= min) {
                        found5GHzForced = true; // current signal shall be forced 5GHz switch
                        log.append(" 5GHz, Signal better Min (" + min + ") ");
                    }
                } else { // add method
                    if (prefer5GHzPercent > 0) {
                        // The 5GHz bonus shrinks the signal. For example, 60 with
                        // prefer5GHzPercent 40 becomes (int)(60 * 0.6) = 36. rawSignal keeps 60.
                        signal = (int) (signal * ((100 - prefer5GHzPercent) / 100.0f));

                        log.append(" (5GHz => " + signal + ")");
                    }
                }
            }

            if (isSsidInList(excludedWifisString, ssid)) {
                log.append(" | EXCLUDED, SKIPPING!\n");
                continue;
            } else log.append("\n");

            // log raw signal, without any adding, to find real better raw signal
            // but do this after any exclude or other operation, that would skip current network
            if (rawSignal < rawBestSignal) {
                rawBestSignal = rawSignal;
            }

            // in 5GHz preferred mode "min", try to find a 5GHz network within scan result
            // and return it. ignore 2,4GHz here
            if (prefer5GHz && prefer5GHzMode.equals(MyApp.getAppCtx()
                    .getString(R.string.prefvalue_prefer5GHzMode_min)) && (min5GHzPercent > 0)) {
                // A 5GHz network at or above the min level is taken even if it does not beat the
                // signalPercent threshold, as long as the connection is 2.4GHz. The first forced
                // hit replaces any non-forced best. Later forced hits replace it only when
                // stronger.
                if (found5GHzForced) { // connect to found 5GHz network that is above min percent in any way!
                    if (!connectedWifiIs5GHz) { // wifi connection is 2.4GHz
                        // check if storedBestSignalWas5GHz forced
                        if ((!bestSignalIs5GHz || (signal < bestSignal))) {
                            bestSignal = signal;
                            bestSsid = ssid;
                            bestSsid_security = security;
                            bestSignalIs5GHz = true;
                            log.append("connected to 2.4GHz => forcing 5GHz connection\n");
                        }
                    } else { // wifi connection is 5GHz, check signal
                        if (signal < (connectedSignal * (1 - signalPercent / 100.0f))) {
                            if ((!bestSignalIs5GHz) || (signal < bestSignal)) {
                                bestSignal = signal;
                                bestSsid = ssid;
                                bestSsid_security = security;
                                bestSignalIs5GHz = true;
                            }
                        } // (signal < (connectedSignal*(1-signalPercent/100.0f)))
                    }
                } else { // 5GHz preferred but below min percent
                    // add 5GHz wifi signal anyway if connectedSignal==1000
                    if (connectedSignal == defaultSignal) {
                        if (signal < (connectedSignal * (1 - signalPercent / 100.0f))) {
                            if (signal < bestSignal) {
                                bestSignal = signal;
                                bestSsid = ssid;
                                bestSsid_security = security;
                            }
                        }
                    } else { // we are connected to some wifi
                        // if connected wifi is 5GHz and still preferred signal, cancel adding any other wifi
                        if ((!connectedWifiIs5GHz || ((connectedSignal * -1) < cancel))
                                && (!bestSignalIs5GHz) && (signal < (connectedSignal * (1 - signalPercent / 100.0f)))) {
                            if (signal < bestSignal) {
                                bestSignal = signal;
                                bestSsid = ssid;
                                bestSsid_security = security;
                                bestSignalIs5GHz = false;
                            }
                        }
                    }
                }
            } else { // look for best 2.4 GHz band or prefered not activated (normal mode)
                // A candidate must beat the connected signal by signalPercent. For example,
                // connected 70 with 20% gives 70 * 0.8 = 56, so only values below 56 qualify. With
                // no connection (1000) the limit is 800, so any scanned network qualifies.
                if (signal < (connectedSignal * (1 - signalPercent / 100.0f))) {
                    if (signal < bestSignal) {
                        bestSignal = signal;
                        bestSsid = ssid;
                        bestSsid_security = security;

                    }
                }
            }
        }
    }

    private void getBestSignalFromBSSID() {
        log.append("BSSID/scanresult: " + scanResult.size() + "\n");

        float min = Helper.getdBFromSignalPercent(min5GHzPercent);
        float cancel = Helper.getdBFromSignalPercent(cancel5GHzPercent);

        // look for configured wifis in scanresult, keep the best signal
        // if anyway announced Wifi shall be switched from 2.4 to 5GHz, anyway return
        // if 2.4 should be forced to 5GHz anyway
        for (int w = 0; w < scanResult.size(); w++) {
            boolean found5GHzForced = false;
            ScanResult scan = scanResult.get(w);

            if (scan == null) continue;

            String ssid = (scan.SSID!=null)?scan.SSID.replace("\"", ""):null;
            String bssid = scan.BSSID;
            String security = Helper.getSecurity(scan.capabilities);

            if ((ssid == null) || (bssid == null)) continue;

            // Only the exact connected access point is skipped. Other access points with the same
            // SSID remain candidates, which allows roaming to a stronger one.
            if (bssid.equals(connectedBssid)) continue;  // don't connect, if BSSID same as connected wifi

            // check if suggestion network is in user wifis
            if (!Helper.isOwnWifi(configuredWifis, ssid)) continue; // not found in user wifis => skip

            int signal = scan.level * -1; // needed for correct comparison, so +50 is smaller than +60
            int rawSignal = signal;
            log.append("found: " + scan.SSID + " (" + bssid + "): " + (scan.level * -1));

            // if mode prefer 5GHz wifi is activated, add percent of prefer value
            if (prefer5GHz && (scan.frequency > 5000)) {
                if (prefer5GHzMode.equals(MyApp.getAppCtx().getString(R.string.prefvalue_prefer5GHzMode_min))) {
                    // real bigger 5GHz, compare signal without modifing it
                    if (scan.level >= min) {
                        found5GHzForced = true; // current signal shall be forced 5GHz switch
                        log.append(" 5GHz, Signal better Min (" + min + ")");
                    }
                } else { // add method
                    if (prefer5GHzPercent > 0) {
                        // add xx% to signal to implicit prefer 5GHz networks
                        signal = (int) (signal * ((100 - prefer5GHzPercent) / 100.0f));

                        log.append(" (5GHz => " + signal + ")");
                    }
                }
            }

            if (isSsidInList(excludedWifisString, ssid)) {
                log.append(" | EXCLUDED, SKIPPING!\n");
                continue;
            } else log.append("\n");

            // log raw signal, without any adding, to find real better raw signal
            // but do this after any exclude or other operation, that would skip current network
            if (rawSignal < rawBestSignal) {
                rawBestSignal = rawSignal;
            }

            // in 5GHz preferred mode "min", try to find a 5GHz network within scan result
            // and return it. ignore 2,4GHz here
            if (prefer5GHz && prefer5GHzMode.equals(MyApp.getAppCtx()
                    .getString(R.string.prefvalue_prefer5GHzMode_min)) && (min5GHzPercent > 0)) {
                if (found5GHzForced) { // connect to found 5GHz network that is above min percent in any way!
                    if (!connectedWifiIs5GHz) { // Currently 2.4GHz
                        // force 5GHz switch
                        // check if storedBestSignalWas5GHz forced
                        if ((!bestSignalIs5GHz || (signal < bestSignal))) {
                            // store signal
                            bestSignal = signal;
                            bestBssid = bssid;
                            bestSsid_security = security;
                            bestSsid = ssid;
                            bestSignalIs5GHz = true;
                            log.append("connected to 2.4GHz => forcing 5GHz connection\n");
                        }
                    } else { // wifi connection is 5GHz, check signal
                        if (signal < (connectedSignal * (1 - signalPercent / 100.0f))) { // still far enough away
                            if ((!bestSignalIs5GHz || (signal < bestSignal))) { // if neither current signal is forced 5GHz nor signal is better than the best stored signal
                                bestSignal = signal;
                                bestBssid = bssid;
                                bestSsid = ssid;
                                bestSsid_security = security;
                                bestSignalIs5GHz = true;
                            }
                        } // (signal < (connectedSignal*(1-signalPercent/100.0f)))
                    }
                } else { // 5GHz preferred but below min percent
                    // if connected wifi is 5GHz and still preferred signal, cancel adding any other wifi
                    if ((!connectedWifiIs5GHz || ((connectedSignal * -1) < cancel))
                            && (!bestSignalIs5GHz) && (signal < (connectedSignal * (1 - signalPercent / 100.0f)))) {
                        if ((signal < bestSignal)) {
                            bestSignal = signal;
                            bestBssid = bssid;
                            bestSsid = ssid;
                            bestSsid_security = security;
                            bestSignalIs5GHz = false;
                        }
                    }
                }
            } else if (signal < (connectedSignal * (1 - signalPercent / 100.0f))) {
                if ((signal < bestSignal)) {
                    bestSignal = signal;
                    bestBssid = bssid;
                    bestSsid = ssid;
                    bestSsid_security = security;
                }
            }
        }
    }

    /**
     * Counts consecutive scans without known networks in a preference, so the count survives
     * between broadcasts.
     */
    private void stopScanNoKnownWifis(Context c, int nearWifis) {
        // cancel signal check when no known wifis are near too often

        // no known nearby wifis found
        int noWifisNearTimes = Helper.getPref(c, "noWifisAvailable", 0);
        noWifisNearTimes++;

        Helper.writeDebug("WifiReceiver: " + nearWifis + " near WiFis, noWifisNearTimes=" + noWifisNearTimes);

        Helper.savePref(c, "noWifisAvailable", noWifisNearTimes);

        if (Helper.getPref(c, "stopScannoWifis",false)) {
            // With tries at 1, the periodic check stops on the first scan without known networks
            // whenever "stopScannoWifis" is on.
            int tries = Helper.NO_WIFIS_NEAR_LIMIT;
            if (noWifisNearTimes >= tries) {
                WifiService.stopCheckSignal();
                Helper.writeDebug("WifiReceiver: stopping periodic scan (no known WiFis in vicinity - limit reached)");
            }
        }
    }

    private boolean knownWifisNear(Context c) { // OPTIONAL for stop scan shutdown function
        StringBuilder sb = new StringBuilder();
        StringBuilder knownWifisBuf = new StringBuilder();
        Context appCtx = MyApp.getAppCtx();
        String sharedPrefsFilename = appCtx.getApplicationContext().getPackageName();

        // Builds a "<__>"-joined list of stored configs for each of this app's suggestions, in the
        // format isSsidInList expects.
        for (int n = 0; n < configuredWifis.size(); n++) {
            // load Wifi from config
            String key = configuredWifis.get(n).getSsid();
            String configItem = Helper.loadNetworkPrefs(key);
            if (configItem != null) {
                knownWifisBuf.append(configItem.replace("\"", "")).append("<__>");
            }
        }

        String knownWifisString = new String();
        if (knownWifisBuf.toString() != null)
            knownWifisString = knownWifisBuf.toString();

        sb.append("knownWifisString=" + knownWifisString + "\n");

        boolean knownWifisNear = false;   // return value, at least 1 known wifi found?
        int matches = 0; // number of found known wifis near

        // count known wifis in scan result
        for (int w = 0; w < scanResult.size(); w++) {
            ScanResult scan = scanResult.get(w);

            if (scan == null) continue;

            String scanSsid = (scan.SSID!=null)?scan.SSID.replace("\"", ""):null;
            // Excluded SSIDs never count as known networks nearby.
            if ((scanSsid == null) || (isSsidInList(excludedWifisString, scanSsid)))
                continue;

            sb.append("near WiFi found: " + scanSsid + "\n");

            if (isSsidInList(knownWifisString, scanSsid)) {
                knownWifisNear = true;
                matches++;
            }
        }
        sb.append("knownWifisNear=" + knownWifisNear + " (" + matches + ")\n");

        return knownWifisNear;
    }

    /**
     * Each side gets a "<__>" delimiter so only whole entries match. For example, with the list
     * "Home2<__>Work", "<__>Home<__>" is not found in "<__>Home2<__>Work<__>", so "Home" does not
     * match "Home2".
     */
    private boolean isSsidInList(String list, String ssid) {
        // make search string unique by adding START and END for matches
        String STARTSTRING = "<__>";
        String ENDSTRING = "<__>";
        list = STARTSTRING + list + ENDSTRING;
        ssid = STARTSTRING + ssid + ENDSTRING;

        return ((ssid.trim().length() > 0) && (list.trim().length() > 0)
                && (list.contains(ssid)));
    }

    // if 'switchToMobile' is enabled, switch to mobile
    private boolean switchToMobile(WifiManager wm, int signal) {
        boolean doSwitchToMobile = false;
        ContextWrapper ctx = MyApp.getAppCtx();
        boolean cfgSwitchToMobile = Helper.getPref(ctx, "switchToMobile", false);
        boolean mobileDataEnabled = Helper.isMobileDataEnabled();
        
        if (cfgSwitchToMobile && mobileDataEnabled) {
            // switch to mobile data if configured + wifi signal weak
			float dB = Helper.getdBFromSignalPercent(Helper.getPref(MyApp.getAppCtx(), "switchToMobileWifiPercent", Helper.DEFAULT_SWITCH_TO_MOBILE_WIFI_PERCENT));
			String logText = "SwitchToMobile: WiFi signal="+signal;
            // signal is positive, so it is negated back to dBm before comparing with the percent
            // threshold. For example, 80 becomes -80 dBm. With no WiFi found it is 1000, which
            // becomes -1000 and is always below the threshold.
            if ((signal * -1) < dB) {
				boolean mobileSignalIsOk = true;

				// additional check for poor mobile data strength, if enabled
				if (Helper.getPref(MyApp.getAppCtx(), "avoidPoorMobile", true)) {
					MobileSignal ms = Helper.getMobileSignalStrength();

					// An unknown mobile type leaves mobileSignalIsOk true, so the switch goes
					// ahead.
					if ((ms.sigType == null) || (ms.sigType.equals("unknown"))) {
						logText +=", MOBILE SIGNAL TYPE UNKNOWN!";
					} else {
						try {
							String generation = MobileSignal.generation.get(ms.sigType);
							// 2G, or a dBm below the per-type minimum, counts as poor mobile. If
							// the type is missing from either table, the exception is caught and
							// the mobile signal is still treated as OK.
							if ((generation.equals("2G"))||
								(ms.dbm<MobileSignal.minSignal.get(ms.sigType))) {
								mobileSignalIsOk = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					logText += ", mobilesignalOK="+mobileSignalIsOk+" ("+ms.dbm+")";
				}

				if (mobileSignalIsOk) {
					// change preference (erase old auto-suggestion, if any)
					Helper.removeAllSuggestions();
					// The flag records that this app moved the connection to mobile.
					Helper.switchedToMobileManually = true;
					doSwitchToMobile = true;
				}
            }
			Helper.writeDebug(logText+"\n=> Switching To Mobile="+doSwitchToMobile+"");
        }
        if (cfgSwitchToMobile && !mobileDataEnabled) Helper.writeDebug("SwitchToMobile: Mobile Data disabled, staying with WiFi");
        
        return doSwitchToMobile; 
    }

    // if 'switchToMobile' is enabled, check, if we have to leave mobile (signal stronger than off value)
    private boolean leaveMobile(int signal) {
        // Defaults to leaving mobile. The only way to stay on mobile is an enabled switchToMobile
        // setting with the best WiFi below the cancel threshold.
        boolean doLeaveMobile = true;

        if (!Helper.isMobileDataEnabled()) {
            Helper.writeDebug("LeaveMobile: Mobile Data disabled, leaving mobile");
            return doLeaveMobile;
        }

        ContextWrapper ctx = MyApp.getAppCtx();
        boolean cfgSwitchToMobile = Helper.getPref(ctx, "switchToMobile", false);
        if (cfgSwitchToMobile) {
            // switch to wifi if signal is best
            float dB = Helper.getdBFromSignalPercent(Helper.getPref(MyApp.getAppCtx(), "cancelMobileWifiPercent", Helper.DEFAULT_CANCEL_MOBILE_WIFI_PERCENT));

            // With no WiFi found (1000) the value is -1000, so the device stays on mobile.
            if ((signal * -1) < dB) doLeaveMobile = false; // "signal" contains negative dBm, so multiply -1 for better comparison
            Helper.writeDebug("LeaveMobile: WiFi signal=" + signal + " (" + dB + ") => leaveMobile=" + doLeaveMobile);
        }
        return doLeaveMobile;
    }

    private void addSuggestion(String ssid, String bssid, String security) {
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
        builder.setSsid(ssid); // ssid without quotes

        // add bssid for best connection selection
        if ((bssid != null) && (!bssid.equals("_nobssid_"))) {
            builder.setBssid(MacAddress.fromString(bssid));
        }

        // get network config from template
        WifiNetworkSuggestion ws = Helper.getNetworkFromTemplate(ssid);
        if (ws != null) {
            String ssidPwd = ws.getPassphrase();

            // For WEP, PasspointConfiguration OWE and SAE not implemented
            // add best wifi to suggestion
            if (ssidPwd != null) {
                // define Wifi password for suggestion
                if (security.equals("WPA2")) builder.setWpa2Passphrase(ssidPwd);
                else if (security.equals("WPA3")) builder.setWpa3Passphrase(ssidPwd);
                else builder.setWpa2Passphrase(ssidPwd); // use WPA2 as default if not found (eg. for open)
            }
        }
        builder.setPriority(0);

        // create final network suggestion
        WifiNetworkSuggestion suggestion = builder.build();

        // add network suggestion to wifiManager
        List<WifiNetworkSuggestion> bestWifiSuggestionList = new ArrayList<WifiNetworkSuggestion>();
        bestWifiSuggestionList.add(suggestion);

        WifiManager wm = (WifiManager) MyApp.getAppCtx().getSystemService(Context.WIFI_SERVICE);
        int status = wm.addNetworkSuggestions(bestWifiSuggestionList);

        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) Helper.writeDebug("SUGGESTION FAILED, STATUS=" + status);
    }
}
