/*
 * Runs NetworkScannerActivity with a local ServerSocket as the device, checking through
 * RecordingWebView the scripts it evaluates on its bundled page. Page loads never finish by
 * themselves, so tests call onPageFinished on the screen's WebViewClient. The page's bridge is
 * called directly through the "Android" interface. Each test opens the screen several times, since
 * what a later visit shows depends on the earlier scan or connection.
 */
package com.example.tiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/** A device is stood in by a socket on 127.0.0.150, port 81; a DHCP gateway of 127.0.0.1 makes the scan look at 127.0.0.x. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NetworkScannerActivityTest {

    private static final String PAGE = "file:///android_asset/network_scanner.html";
    private static final String DEVICE = "127.0.0.150";
    private ServerSocket device;

    @Before
    public void setUp() throws Exception {
        device = new ServerSocket();
        device.bind(new InetSocketAddress(DEVICE, 81));
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007F; // 127.0.0.1, low byte first
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(dhcpInfo);
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    private static WebView openScreen() {
        return Robolectric.setupActivity(NetworkScannerActivity.class).findViewById(R.id.webView);
    }

    /**
     * Simulates the WebView finishing a load, which is when the screen acts on the page.
     */
    private static void pageFinished(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * The object the screen registered as "Android", cast to the screen's own bridge type.
     */
    private static NetworkScannerActivity.NetworkInterface page(WebView webView) {
        return (NetworkScannerActivity.NetworkInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void scanListsTheDeviceOnPort81AndTheNextVisitShowsItAgain() throws Exception {
        WebView webView = openScreen();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        pageFinished(webView, PAGE);
        // On a first visit nothing is stored, so the page is told there are no previous results.
        assertEquals("updateStatus('No previous scan results found')", shadowOf(webView).getLastEvaluatedJavascript());

        List<String> calls = RecordingWebView.callsOf(webView);
        // Clearing first leaves only the rescan's scripts; of the 127.0.0.x addresses only the
        // bound one answers on 81, so exactly one device is added.
        calls.clear();
        page(webView).rescanNetwork();
        Await.until(() -> calls.contains("updateStatus('Scan complete.')"));
        assertEquals(Arrays.asList("clearDeviceList()", "updateStatus('Scanning network...')",
                "addDeviceToList({ip:'127.0.0.150',ports:[81]})", "updateStatus('Scan complete.')"), calls);

        WebView again = openScreen();
        assertEquals(PAGE, shadowOf(again).getLastLoadedUrl());
        pageFinished(again, PAGE);
        Await.until(() -> RecordingWebView.callsOf(again).size() == 4);
        // Stored results come back with the port printed as 81.0, not 81, so the test expects that
        // form on the second visit.
        assertEquals(Arrays.asList(PAGE, "clearDeviceList()", "updateStatus('Showing previous scan results')",
                "addDeviceToList({ip:'127.0.0.150',ports:[81.0]})"), RecordingWebView.callsOf(again));
    }

    @Test
    public void tappedDeviceOpensItsPageOrDeviceNotFound() throws Exception {
        WebView webView = openScreen();
        pageFinished(webView, PAGE);
        page(webView).connectToDevice("127.0.0.151", 81);
        Await.until(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Device Not Found") && html.contains("127.0.0.151"));
        pageFinished(webView, webView.getUrl());

        WebView list = openScreen();
        // A failed connection leaves the next visit on the scanner page.
        assertEquals(PAGE, shadowOf(list).getLastLoadedUrl());
        pageFinished(list, PAGE);
        page(list).connectToDevice(DEVICE, 81);
        Await.until(() -> "http://127.0.0.150:81".equals(shadowOf(list).getLastLoadedUrl()));
        pageFinished(list, "http://127.0.0.150:81");

        // After a successful connection, the next visit loads the device's URL instead of the
        // scanner page.
        assertEquals("http://127.0.0.150:81", shadowOf(openScreen()).getLastLoadedUrl());
    }
}
