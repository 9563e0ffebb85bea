/*
 * Drives DirectConnectionActivity under Robolectric through a shadowed WifiManager. setUp grants
 * location, puts the phone on Home and queues three scan results. Each test opens the screen with
 * openAndScan, then reads rows and the status line, taps rows and steps the looper clock with idle
 * to cross the app's waits. Outcomes are read from the configured networks, WifiPrefs, toasts,
 * dialogs and the next started activity. neverJoins has to come after the tap whose connection
 * should fail, and before the idle that would let the join be seen.
 */
package com.example.tiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's own System.currentTimeMillis() follows the looper's clock here, so the 20 s connection poll can time out. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.tiot")
public class DirectConnectionActivityTest {

    /**
     * Both location permissions; setUp grants them, one test denies them, and the same array is
     * later passed to onRequestPermissionsResult as the request it answers.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        wifiManager = app.getSystemService(WifiManager.class);
        // The phone starts joined to Home, a non-TIOT network with an address, so no TIOT network
        // counts as joined before a tap.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Home");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // Default scan: open TIOT_A at row 0, Home which the screen must filter out, and WPA2
        // TIOT_B at row 1; the row indices tapped in the tests depend on this order.
        scanFinds(network("TIOT_A", "[ESS]"), network("Home", "[WPA2-PSK-CCMP][ESS]"),
                network("TIOT_B", "[WPA2-PSK-CCMP][ESS]"));
    }

    /**
     * Results differ only by SSID and capabilities string, and the capabilities decide the label,
     * e.g. "[WPA2-PSK-CCMP][ESS]" for TIOT_B gives "TIOT_B - WPA2".
     */
    private static ScanResult network(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -50, 2412);
    }

    /**
     * Takes effect on the next scan the screen runs, so calling it between scans, as the rescan
     * test does, changes what the scan button finds.
     */
    private void scanFinds(ScanResult... results) {
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    /**
     * Advances the main looper's clock and runs every task due by then; because the app's clock
     * follows it, this crosses the scan delay and the 20 s timeout without real waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the screen and lets its automatic scan finish. */
    private static DirectConnectionActivity openAndScan() {
        DirectConnectionActivity activity = Robolectric.setupActivity(DirectConnectionActivity.class);
        // Six seconds of looper time after create, start and resume let the automatic scan report
        // before any row is read.
        idle(6);
        return activity;
    }

    private static String status(DirectConnectionActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    /**
     * Each adapter item is read as a String, so the rows are the display strings themselves; an
     * empty result means no scan has reported.
     */
    private static List<String> rows(DirectConnectionActivity activity) {
        ListView list = activity.findViewById(R.id.lvWifiList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    private static void tap(DirectConnectionActivity activity, int row) {
        ListView list = activity.findViewById(R.id.lvWifiList);
        // Goes through the ListView's item-click path with position and id both set to the row; no
        // row view is passed.
        list.performItemClick(null, row, row);
    }

    /** Robolectric joins a network as soon as it is enabled; from now on the phone is on no network. */
    private void neverJoins() {
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
    }

    /**
     * WifiConfiguration keeps SSIDs wrapped in double quotes, so TIOT_A is matched as
     * "\"TIOT_A\"".
     */
    private boolean configured(String ssid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    private static void enterPassword(String password, boolean save) {
        // Uses the most recent dialog, so it must follow the tap that opened the password dialog;
        // the final idle runs what the positive button posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.cbSavePassword)).setChecked(save);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedScreen(DirectConnectionActivity activity) {
        // getNextStartedActivity consumes the intent, so null means nothing was started since the
        // previous check.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void scanTurnsWifiOnAndListsOnlyTiotNetworksWithTheirSecurity() {
        // Wi-Fi starts off so the test can check that opening the screen turns it on.
        wifiManager.setWifiEnabled(false);
        // Five TIOT networks cover open, WPA2, WEP, WPA and EAP capabilities; Home is left out of
        // both the rows and the count of 5.
        scanFinds(network("TIOT_A", "[ESS]"), network("Home", "[WPA2-PSK-CCMP][ESS]"),
                network("TIOT_B", "[WPA2-PSK-CCMP][ESS]"), network("TIOT_C", "[WEP][ESS]"),
                network("TIOT_D", "[WPA-PSK-TKIP][ESS]"), network("TIOT_E", "[EAP][ESS]"));

        DirectConnectionActivity activity = openAndScan();

        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(Arrays.asList("TIOT_A - Open", "TIOT_B - WPA2", "TIOT_C - WEP", "TIOT_D - WPA",
                "TIOT_E - Enterprise"), rows(activity));
        assertEquals("Found 5 TIOT networks", status(activity));
    }

    @Test
    public void noTiotNetworkRowDoesNothingAndTheScanButtonScansAgain() {
        scanFinds(network("Home", "[WPA2-PSK-CCMP][ESS]"));
        DirectConnectionActivity activity = openAndScan();
        assertEquals(Arrays.asList("No TIOT networks found"), rows(activity));
        assertEquals("No TIOT networks found", status(activity));

        // The placeholder row is tapped: it must open no dialog and add no configuration.
        tap(activity, 0);
        idle(3);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        // Only TIOT_A is queued now, and pressing the scan button must replace the placeholder
        // with it.
        scanFinds(network("TIOT_A", "[ESS]"));
        activity.findViewById(R.id.btnScanWifi).performClick();
        idle(4);
        assertEquals(Arrays.asList("TIOT_A - Open"), rows(activity));
    }

    @Test
    public void openNetworkConnectsAndOpensTheDevicePage() {
        DirectConnectionActivity activity = openAndScan();
        // An open network is configured on the tap itself, with no dialog; two seconds later the
        // join has been seen, the device page started and the screen is finishing.
        tap(activity, 0);
        assertTrue(configured("TIOT_A"));
        idle(2);

        assertEquals(DeviceWebViewActivity.class.getName(), startedScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionThatNeverComesTimesOutAfter20SecondsAndForgetsTheNetwork() {
        DirectConnectionActivity activity = openAndScan();
        tap(activity, 0);
        assertTrue(configured("TIOT_A"));
        neverJoins();

        // At 18 s the status is not yet the timeout and at 24 s it is, so the timeout lands
        // between them; the configuration the screen added for TIOT_A is then removed and no page
        // is opened.
        idle(18);
        assertFalse(status(activity).equals("Connection timeout"));
        idle(6);
        assertEquals("Connection timeout", status(activity));
        assertFalse(configured("TIOT_A"));
        assertNull(startedScreen(activity));
    }

    @Test
    public void passwordDialogRefusesEmptyAndSavesOnlyAfterConnectingThenTheSavedPasswordIsUsed() {
        DirectConnectionActivity activity = openAndScan();
        tap(activity, 1);
        // An empty password gives a toast and adds no configuration.
        enterPassword("", false);
        assertEquals("Password cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(configured("TIOT_B"));

        tap(activity, 1);
        // Save is checked, yet WifiPrefs stays empty while the network is only configured: the
        // password is stored once the connection is seen.
        enterPassword("secret:1", true);
        assertTrue(configured("TIOT_B"));
        assertTrue(app.getSharedPreferences("WifiPrefs", 0).getAll().isEmpty());
        idle(2);
        assertEquals(DeviceWebViewActivity.class.getName(), startedScreen(activity));

        // Later, away from the network and with its configuration gone, a tap connects without a dialog.
        neverJoins();
        // Removing the configuration makes the later tap rebuild it from the stored password
        // instead of reusing a known network.
        wifiManager.removeNetwork(wifiManager.getConfiguredNetworks().get(0).networkId);
        AlertDialog lastDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DirectConnectionActivity later = openAndScan();
        tap(later, 1);
        // The latest dialog is the same object before and after the tap, so no new dialog was
        // shown.
        assertEquals(lastDialog, ShadowDialog.getLatestDialog());
        // The stored password comes back wrapped in quotes, as WifiConfiguration holds WPA keys,
        // with its colon intact.
        assertEquals("\"secret:1\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);
        assertEquals("Using saved password for TIOT_B", ShadowToast.getTextOfLatestToast());

        // The saved password no longer connects: once it times out, the next tap asks again.
        idle(24);
        // After the stored password times out, the next tap shows a new dialog, so that password
        // is no longer offered.
        assertEquals("Connection timeout", status(later));
        tap(later, 1);
        assertNotEquals(lastDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void knownNetworkIsReusedWithoutPasswordAndAJoinedOneOpensTheDevicePageAtOnce() {
        // A configuration for TIOT_B that the screen did not create, with no key; the tap must
        // reuse it, as the single configuration shows.
        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"TIOT_B\"";
        wifiManager.addNetwork(known);
        DirectConnectionActivity activity = openAndScan();
        tap(activity, 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        idle(2);
        assertEquals(DeviceWebViewActivity.class.getName(), startedScreen(activity));

        // Robolectric has joined TIOT_B by now, so a new screen opens the device page on the tap
        // itself, with no idle.
        DirectConnectionActivity again = openAndScan();
        tap(again, 1);
        assertEquals(DeviceWebViewActivity.class.getName(), startedScreen(again));

        // Out of reach, the known network times out and its configuration is kept.
        neverJoins();
        // Unlike the open network in the timeout test, this configuration was not added by the
        // screen and survives the timeout.
        DirectConnectionActivity away = openAndScan();
        tap(away, 1);
        idle(24);
        assertEquals("Connection timeout", status(away));
        assertTrue(configured("TIOT_B"));
    }

    @Test
    public void refusedConfigurationEndsInConnectionFailed() {
        // addNetwork now fails, so the password path ends in the failure status instead of waiting
        // for a connection.
        shadowOf(wifiManager).setAddNetworkFailure();
        DirectConnectionActivity activity = openAndScan();
        tap(activity, 1);
        enterPassword("secret", false);

        assertEquals("Connection failed", status(activity));
    }

    @Test
    public void withoutLocationPermissionItAsksAndScansOnceGranted() {
        shadowOf(app).denyPermissions(LOCATION);
        // Without permission the screen requests it and lists nothing.
        DirectConnectionActivity activity = openAndScan();
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        assertTrue(rows(activity).isEmpty());

        shadowOf(app).grantPermissions(LOCATION);
        // The test hands the screen the grant result itself; the screen then scans and shows the
        // two default TIOT rows.
        activity.onRequestPermissionsResult(100, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(4);
        assertEquals(Arrays.asList("TIOT_A - Open", "TIOT_B - WPA2"), rows(activity));
    }
}
