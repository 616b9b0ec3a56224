package com.garbenia.strongestwifi;

import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only, the phone's part: the phone keeps every suggestion the app added until it removes it,
 * one store for every WifiManager of the app. Robolectric alone keeps only the last added list.
 */
@Implements(WifiManager.class)
public class ShadowSuggestionWifiManager extends ShadowWifiManager {
    static final List<WifiNetworkSuggestion> suggestions = new ArrayList<>();

    @Implementation
    protected int addNetworkSuggestions(List<WifiNetworkSuggestion> added) {
        suggestions.removeAll(added); // an equal suggestion is updated, not doubled
        suggestions.addAll(added);
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    @Implementation
    protected int removeNetworkSuggestions(List<WifiNetworkSuggestion> removed) {
        suggestions.removeAll(removed);
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    @Implementation
    protected List<WifiNetworkSuggestion> getNetworkSuggestions() {
        return new ArrayList<>(suggestions);
    }
}
