/*
 * Snapshots the current Wi-Fi connection into public fields for display and comparison. read falls
 * back step by step: name starts as the Wi-Fi disabled text, becomes the not connected text when
 * there is no usable SSID or the BSSID is all zeros, and otherwise is the SSID. BSSID is swapped
 * for a stored alias while BSSID_ORIG keeps the address. Fields read never reaches keep their
 * earlier values, null on a new object, so callers must handle null.
 */
package com.garbenia.strongestwifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CurrentConnectionParams {
    public String name = null;
    public String SSID = null;
    public String BSSID = null;
    /**
     * Raw address as reported, kept even when BSSID is replaced by an alias or cleared for an
     * all-zero address.
     */
    public String BSSID_ORIG = null;
    /**
     * Last two octets without colons: aa:bb:cc:dd:ee:ff has 17 characters, substring(12) gives
     * ee:ff, and removing colons gives eeff.
     */
    public String BSSID_SHORT = null;
    public String IP = null;
    public int ip_int = 0;

    public void read(Context context) {
        name = context.getString(R.string.wifi_disabled);

        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            if (wifiMgr.isWifiEnabled()) {
                WifiInfo connInfo = wifiMgr.getConnectionInfo();
                if (connInfo != null) {
                    if (connInfo.getSSID() != null) {
                        // getSSID wraps UTF-8 names in double quotes, so they are stripped before
                        // comparing or displaying.
                        SSID = connInfo.getSSID().replace("\"", "");
                        name = SSID;
                        // SSID keeps the reported value even when name switches to the not
                        // connected text.
                        if (SSID.contains("unknown") || name.startsWith("0x"))
                            name = context.getString(R.string.not_connected);
                        else {
                            if (connInfo.getBSSID() != null) {
                                BSSID = connInfo.getBSSID().replace("\"", "");
                                BSSID_ORIG = BSSID;
                                if (BSSID != null && BSSID.length() >= 13) {
                                    BSSID_SHORT = BSSID.substring(12);
                                    BSSID_SHORT = BSSID_SHORT.replace(":", "");
                                }
                                if (BSSID != null) {
                                    // An all-zero BSSID counts as not connected and clears BSSID,
                                    // but the IP below is still read.
                                    if (BSSID.equals("00:00:00:00:00:00") || BSSID.equals("000000000000")) {
                                        Helper.writeDebug("BSSID: " + BSSID);
                                        name = context.getString(R.string.not_connected);
                                        BSSID = null;
                                    } else {
                                        // A stored alias under this BSSID replaces it, so BSSID
                                        // may then hold a display name rather than an address.
                                        String aliasName = Helper.getPref(MyApp.getAppCtx(), BSSID, null);
                                        if (aliasName != null)
                                            BSSID = aliasName;
                                    }
                                }
                            }
                            ip_int = connInfo.getIpAddress();
                            IP = Formatter.formatIpAddress(ip_int);
                            if (IP.equals("0.0.0.0")) {
                                IP = null;
                            }
                        }
                    } else
                        name = context.getString(R.string.not_connected);
                } else
                    name = context.getString(R.string.not_connected);
            }
        }
    }

    /**
     * Returns the DHCP server address as dotted text, built from the int that DhcpInfo reports.
     */
    public static String getApIpAddr(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifiManager.getDhcpInfo();
        byte[] bytes = convert2Bytes(d.serverAddress);

        try {
            InetAddress addr = InetAddress.getByAddress(bytes);
            return addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the int low byte first. Example: 0x0101A8C0 becomes C0, A8, 01, 01, which is
     * 192.168.1.1.
     */
    private static byte[] convert2Bytes(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                               (byte) (0xff & (hostAddress >> 8)),
                               (byte) (0xff & (hostAddress >> 16)),
                               (byte) (0xff & (hostAddress >> 24))};

        return addressBytes;
    }
}
