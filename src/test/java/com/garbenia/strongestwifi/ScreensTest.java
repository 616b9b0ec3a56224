/*
 * Drives the app's screens with Robolectric: adding newly scanned networks, removing saved ones,
 * choosing excluded networks, connecting to one access point, naming access points by BSSID, and
 * the help and about pages. Static helpers read what a screen shows (list rows as strings, the
 * check boxes of apListLl, the root content view), and answerDialog fills and confirms the latest
 * text dialog. Each test seeds own networks and scan results, launches an activity, idles so the
 * scan reaches its list, then clicks and checks stored preferences, live suggestions and started
 * activities.
 */
package com.garbenia.strongestwifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ScreensTest extends PhoneSetup {
    /**
     * Capability string for the PSK networks; other scan entries pass "[ESS]" for open, an EAP
     * string or a WAPI string.
     */
    private static final String WPA2 = "[WPA2-PSK-CCMP][ESS]";

    /** Types into the text field of the latest dialog and presses OK. */
    private static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        pressOk();
    }

    /**
     * Reads through the adapter rather than the visible views, so rows scrolled off screen are
     * included, each by its toString.
     */
    private static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /**
     * Every child of apListLl is cast to CheckBox, in layout order.
     */
    private static List<CheckBox> checkBoxes(Activity activity) {
        LinearLayout apList = activity.findViewById(R.id.apListLl);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < apList.getChildCount(); i++)
            boxes.add((CheckBox) apList.getChildAt(i));
        return boxes;
    }

    /**
     * Help and About put one view at the root of the content frame, a WebView and a TextView,
     * which this returns.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Null when no own network has that SSID, which the removal and refusal tests rely on.
     */
    private WifiNetworkSuggestion ownNetwork(String ssid) {
        return Helper.getNetworkFromTemplate(ssid);
    }

    private PickWifi pickWifiScanned() {
        addOwnNetwork("Home", "secret123");
        // Home is already saved; Cafe is open on 5 GHz, Office WPA2-PSK, Corp EAP and Dorm WAPI,
        // which fixes the row order used by the item clicks.
        inRange(ap("Home", "aa:bb:cc:dd:ee:01", -50, 2412, WPA2), ap("Cafe", "aa:bb:cc:dd:ee:02", -60, 5180, "[ESS]"),
                ap("Office", "aa:bb:cc:dd:ee:03", -70, 2437, WPA2), ap("Corp", "aa:bb:cc:dd:ee:04", -70, 2437, "[WPA2-EAP-CCMP][ESS]"),
                ap("Dorm", "aa:bb:cc:dd:ee:05", -70, 2437, "[WAPI-PSK]"));
        PickWifi pick = Robolectric.buildActivity(PickWifi.class).setup().get();
        idle(0);
        return pick;
    }

    @Test
    public void pickWifiListsNewNetworksAndAddsThemUnderNewNames() {
        PickWifi pick = pickWifiScanned();
        // Home is left out as already saved and 5180 MHz adds "(5 GHz)"; the first scan also opens
        // the "wifiscan" help.
        assertEquals(List.of("Cafe (5 GHz)", "Office", "Corp", "Dorm"), rows(pick, R.id.wifiList));
        Intent help = shadowOf(pick).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals("wifiscan", help.getStringExtra("helpContent"));

        // The open network is saved with no passphrase and no dialog.
        shadowOf((ListView) pick.findViewById(R.id.wifiList)).performItemClick(0);
        assertNotNull(ownNetwork("Cafe"));
        assertNull(ownNetwork("Cafe").getPassphrase());

        shadowOf((ListView) pick.findViewById(R.id.wifiList)).performItemClick(1);
        answerDialog("office-pass");
        assertEquals("office-pass", ownNetwork("Office").getPassphrase());
        // Office is the third own network after Home and Cafe, hence SSID_PREFIX plus "3".
        assertEquals(Helper.SSID_PREFIX + "3", Helper.getNetworkIdFromSSID("Office"));

        // Row 3 is Dorm, since Corp holds row 2.
        shadowOf((ListView) pick.findViewById(R.id.wifiList)).performItemClick(3);
        answerDialog("dorm-pass-4");
        assertEquals("dorm-pass-4", ownNetwork("Dorm").getPassphrase());

        idle(3000); // the list is scanned again: the help opens only once
        // After the rescan only Corp is left, because the other three are now saved.
        assertEquals(List.of("Corp"), rows(pick, R.id.wifiList));
        assertNull(shadowOf(pick).getNextStartedActivity());
    }

    @Test
    public void pickWifiRefusesEnterpriseNetworks() {
        PickWifi pick = pickWifiScanned();
        shadowOf((ListView) pick.findViewById(R.id.wifiList)).performItemClick(2);
        // Row 2 is Corp; the EAP network gets a refusal dialog and nothing is saved.
        assertEquals(app.getString(R.string.addwifi_eapnotsupported), dialogMessage());
        assertNull(ownNetwork("Corp"));
    }

    @Test
    public void removeWifisDropsCheckedNetworksAndTheirNames() {
        addOwnNetwork("Office", "office-pass");
        String home = addOwnNetwork("Home", "secret123");
        RemoveWifis remove = Robolectric.buildActivity(RemoveWifis.class).setup().get();
        List<CheckBox> boxes = checkBoxes(remove);
        // Home is listed first although Office was added first.
        assertEquals("Home", boxes.get(0).getText().toString());
        boxes.get(0).setChecked(true);
        shadowOf(remove).clickMenuItem(R.id.menu_save);

        assertNull(ownNetwork("Home"));
        assertNotNull(ownNetwork("Office"));
        // addOwnNetwork returned the preference key for Home, which the removal must delete too.
        assertFalse(Helper.prefContains(app, home));
        assertTrue(remove.isFinishing());
    }

    @Test
    public void excludedNetworksArePickedKeptOverRotationAndSaved() {
        addOwnNetwork("Office", "office-pass");
        addOwnNetwork("Home", "secret123");
        Helper.savePref(app, "excludedWifis", "Office");
        Helper.savePref(app, "appVersion", 48);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.excludeWifisTv).performClick();
        Intent pickerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("exclude", pickerIntent.getStringExtra("mode"));

        ActivityController<SelectWifis> picker = Robolectric.buildActivity(SelectWifis.class, pickerIntent).setup();
        assertEquals(app.getString(R.string.excluded_window_title), picker.get().getTitle().toString());
        // Box 1 is Office, checked from "excludedWifis"; box 0 is Home.
        assertTrue(checkBoxes(picker.get()).get(1).isChecked());   // Office
        checkBoxes(picker.get()).get(0).setChecked(true);          // Home
        Bundle state = new Bundle();
        // Saving state and rebuilding from it stands in for a rotation; the Home check must
        // survive it.
        picker.saveInstanceState(state).pause().stop().destroy();
        picker = Robolectric.buildActivity(SelectWifis.class, pickerIntent).setup(state);   // rotated
        assertTrue(checkBoxes(picker.get()).get(0).isChecked());
        shadowOf(picker.get()).clickMenuItem(R.id.menu_save);

        // The picker's result reaches MainActivity, and its save button stores both names joined
        // by "<__>".
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        main.findViewById(R.id.saveBtn).performClick();
        assertEquals("Home<__>Office", Helper.getPref(app, "excludedWifis", ""));
    }

    @Test
    public void pickersRefuseToOpenWithWifiOff() {
        Helper.savePref(app, "appVersion", 48);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wifi.setWifiEnabled(false);
        // With Wi-Fi off a network picker does not open; a toast explains why.
        main.findViewById(R.id.sleepWifisTv).performClick();
        assertEquals(app.getString(R.string.error_wifi_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void connectWifiLeavesOnlyTheTappedAccessPointSuggested() {
        addOwnNetwork("Home", "secret123");
        addOwnNetwork("Office", "office-pass");
        connectedTo("Home", "aa:bb:cc:dd:ee:01", -70);
        inRange(ap("Home", "aa:bb:cc:dd:ee:01", -70, 2412, WPA2), ap("Home", "aa:bb:cc:dd:ee:02", -60, 2412, WPA2),
                ap("Office", "aa:bb:cc:dd:ee:03", -65, 5180, WPA2), ap("Stranger", "aa:bb:cc:dd:ee:09", -40, 2412, WPA2));
        wifi.addNetworkSuggestions(List.of(new WifiNetworkSuggestion.Builder().setSsid("Home").build()));
        ConnectWifi connect = Robolectric.buildActivity(ConnectWifi.class).setup().get();
        idle(0);
        // The connected BSSID 01 and the non-own "Stranger" are left out, so only Home 02 and
        // Office remain.
        assertEquals(List.of("Home\nBSSID: aa:bb:cc:dd:ee:02", "Office\nBSSID: aa:bb:cc:dd:ee:03"), rows(connect, R.id.wifiList));

        shadowOf((ListView) connect.findViewById(R.id.wifiList)).performItemClick(1);
        // Tapping Office replaces every suggestion with one pinned to its BSSID and carrying the
        // saved passphrase, pauses scans and closes the screen.
        assertEquals("Office/aa:bb:cc:dd:ee:03;", liveSuggestions());
        for (WifiNetworkSuggestion s : wifi.getNetworkSuggestions())
            if (s.getSsid().equals("Office"))
                assertEquals("office-pass", s.getPassphrase());
        assertTrue(Helper.getPref(app, "pauseScans", false));
        assertTrue(connect.isFinishing());
    }

    private BSSIDAliasActivity aliasScreenScanned() {
        addOwnNetwork("Home", "secret123");
        // One own and one foreign access point, so the alias list shows both unless
        // "useOnlyOwnWifis" is set.
        inRange(ap("Home", "aa:bb:cc:dd:ee:01", -50, 2412, WPA2), ap("Stranger", "aa:bb:cc:dd:ee:09", -40, 2412, WPA2));
        BSSIDAliasActivity alias = Robolectric.buildActivity(BSSIDAliasActivity.class).setup().get();
        idle(0);
        return alias;
    }

    @Test
    public void bssidAliasIsEditedUnderItsAccessPoint() {
        BSSIDAliasActivity alias = aliasScreenScanned();
        assertEquals(List.of("Home\nBSSID: aa:bb:cc:dd:ee:01", "Stranger\nBSSID: aa:bb:cc:dd:ee:09"), rows(alias, R.id.aliasWifiList));
        shadowOf((ListView) alias.findViewById(R.id.aliasWifiList)).performItemClick(1);
        answerDialog("Neighbour");
        // The alias is stored under the BSSID as the key, and the row changes to "alias (BSSID)".
        assertEquals("Neighbour", Helper.getPref(app, "aa:bb:cc:dd:ee:09", null));
        assertEquals(List.of("Home\nBSSID: aa:bb:cc:dd:ee:01", "Stranger\nNeighbour (aa:bb:cc:dd:ee:09)"), rows(alias, R.id.aliasWifiList));
    }

    @Test
    public void emptyBssidAliasRemovesIt() {
        Helper.savePref(app, "aa:bb:cc:dd:ee:01", "Kitchen");
        Helper.savePref(app, "useOnlyOwnWifis", true);
        BSSIDAliasActivity alias = aliasScreenScanned();
        // With "useOnlyOwnWifis" the foreign access point is hidden; confirming an empty alias
        // deletes the key.
        assertEquals(List.of("Home\nKitchen (aa:bb:cc:dd:ee:01)"), rows(alias, R.id.aliasWifiList));
        shadowOf((ListView) alias.findViewById(R.id.aliasWifiList)).performItemClick(0);
        answerDialog("");
        assertFalse(Helper.prefContains(app, "aa:bb:cc:dd:ee:01"));
    }

    @Test
    public void helpOpensItsPageAtTheSectionAndAboutShowsTheVersion() throws Exception {
        Intent intent = new Intent(app, Help.class).putExtra("helpContent", "help").putExtra("helpSection", "switch_settings");
        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        String url = shadowOf((WebView) content(help)).getLastLoadedUrl();
        // The section becomes the URL fragment, and the asset must hold an element with that id
        // for the jump to work.
        assertEquals("file:///android_asset/help.html#switch_settings", url);
        try (InputStream page = app.getAssets().open("help.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("id=\"switch_settings\""));
        }
        // Opening Help sets mainActivityInBackground; the home button closes it.
        assertTrue(Helper.mainActivityInBackground);
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());

        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue(((TextView) content(about)).getText().toString().contains("2.6.2"));
    }

    @Test
    public void locationPermissionIsAskedOnlyBackFromFirstRunHelp() {
        // On a first run with location denied no dialog appears at once; help opens instead.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent helpIntent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        // Pausing help and resuming main stands in for coming back from it, which is when the
        // location dialog must appear.
        ActivityController<Help> help = Robolectric.buildActivity(Help.class, helpIntent).setup();
        help.pause();
        main.resume();
        assertEquals(app.getString(R.string.permission_location_dialog_message), dialogMessage());
    }
}
