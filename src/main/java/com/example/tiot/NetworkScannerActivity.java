/*
 * Finds devices on the local Wi-Fi subnet that accept TCP connections on port 81, lists them in a
 * bundled HTML page, and opens a chosen device's web page in the same WebView. Scans run on a pool
 * of worker threads, and each device is pushed to the page as soon as it is found. The full list
 * is stored as JSON in SharedPreferences together with the last non-error URL, so reopening the
 * screen restores the last page and, on the scanner page, the previous results. The page drives
 * the activity through the "Android" interface, while isErrorPage and isNewScan decide what a
 * refresh does.
 */
package com.example.tiot;

import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkScannerActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Runs scans and reachability checks. One scan is a single task that probes addresses one
     * after another; onDestroy shuts the pool down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);
    /**
     * The only port that is probed and recorded for each device.
     */
    static final int TARGET_PORT = 81;
    private SharedPreferences sharedPreferences;
    private static final String PREFS_NAME = "NetworkScannerPrefs";
    private static final String CURRENT_URL_KEY = "currentUrl";
    private static final String SCAN_RESULTS_KEY = "scanResults";
    /**
     * True from the start of a scan until completion is posted, so onPageFinished does not replay
     * saved results over a live scan.
     */
    private boolean isNewScan = false;
    /**
     * Set for the Device Not Found page and other non-web pages; it disables the swipe and makes a
     * refresh rescan.
     */
    private boolean isErrorPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_web_view);

        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new NetworkInterface(), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);

                // Device Not Found is loaded from a string and reports about:blank; it is not saved.
                isErrorPage = url.startsWith("data:text/html") || url.contains("Device Not Found") ||
                        url.equals("about:blank");
                // Only non-error pages are saved, so the next launch does not reopen an error
                // page.
                if (!isErrorPage) {
                    saveCurrentUrl(url);
                }

                swipeRefreshLayout.setEnabled(!isErrorPage);

                // Saved results are replayed only when the scanner page finishes loading outside a
                // scan.
                if (!isNewScan && url.equals("file:///android_asset/network_scanner.html")) {
                    loadPreviousScanResults();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; web URLs turn the swipe
                // back on.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    isErrorPage = false;
                    swipeRefreshLayout.setEnabled(true);
                }
                return false;
            }
        });

        // Web pages reload, while the scanner page and error pages start a new scan; any other
        // page just stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (webView != null) {
                String currentUrl = webView.getUrl();
                if (currentUrl != null) {
                    if (isErrorPage) {
                        startNetworkScan();
                    } else if (currentUrl.startsWith("http://") || currentUrl.startsWith("https://")) {
                        webView.reload();
                    } else if (currentUrl.equals("file:///android_asset/network_scanner.html")) {
                        startNetworkScan();
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light)
        );

        // Restores the last saved page, otherwise the bundled scanner page.
        String savedUrl = sharedPreferences.getString(CURRENT_URL_KEY, null);
        if (savedUrl != null && !savedUrl.isEmpty()) {
            webView.loadUrl(savedUrl);
        } else {
            webView.loadUrl("file:///android_asset/network_scanner.html");
        }
    }

    private void saveCurrentUrl(String url) {
        if (url != null && !url.isEmpty()) {
            // apply writes in the background, so a quick restart may still read the old URL.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CURRENT_URL_KEY, url);
            editor.apply();
        }
    }

    private void startNetworkScan() {
        // Both flags are set on the calling thread before the scan is queued.
        isNewScan = true;
        isErrorPage = false;

        executor.execute(() -> {
            runOnUiThread(() -> {
                webView.evaluateJavascript("clearDeviceList()", null);
                webView.evaluateJavascript("updateStatus('Scanning network...')", null);
            });

            List<Map<String, Object>> connectedDevices;
            // Both branches probe the same address ranges in the same order.
            if (isHotspotActive()) {
                connectedDevices = scanHotspotDevices();
            } else {
                connectedDevices = scanRegularNetwork();
            }

            // Results are stored even when empty; that stores "[]", which later replays as zero
            // devices with the "previous results" status.
            saveScanResults(connectedDevices);

            runOnUiThread(() -> {
                webView.evaluateJavascript("updateStatus('Scan complete.')", null);
                swipeRefreshLayout.setRefreshing(false);
                isNewScan = false;
            });
        });
    }

    /**
     * Called from onPageFinished on the UI thread, so the posted runnables run without delay. Gson
     * reads numbers into a List<Map<String,Object>> as Double, so stored ports come back as
     * [81.0], which JavaScript reads as 81.
     */
    private void loadPreviousScanResults() {
        // An empty default means nothing has ever been saved, which leads to the "no previous
        // results" branch.
        String savedResults = sharedPreferences.getString(SCAN_RESULTS_KEY, "");
        if (!savedResults.isEmpty()) {
            runOnUiThread(() -> {
                webView.evaluateJavascript("clearDeviceList()", null);
                webView.evaluateJavascript("updateStatus('Showing previous scan results')", null);
            });

            Gson gson = new Gson();
            Type type = new TypeToken<List<Map<String, Object>>>(){}.getType();
            List<Map<String, Object>> devices = gson.fromJson(savedResults, type);

            if (devices != null) {
                for (Map<String, Object> device : devices) {
                    runOnUiThread(() -> updateWebViewSingleDevice(device));
                }
            }
        } else {
            runOnUiThread(() -> webView.evaluateJavascript("updateStatus('No previous scan results found')", null));
        }
    }

    private void saveScanResults(List<Map<String, Object>> devices) {
        Gson gson = new Gson();
        String json = gson.toJson(devices);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SCAN_RESULTS_KEY, json);
        editor.apply();
    }

    private boolean isHotspotActive() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager == null) return false;

            // isWifiApEnabled is not part of the public SDK, so it is looked up by reflection. Any
            // failure gives false and selects the regular scan.
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            return (boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private List<Map<String, Object>> scanHotspotDevices() {
        List<Map<String, Object>> connectedDevices = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                String subnet = intToIp(dhcpInfo.gateway).substring(0, intToIp(dhcpInfo.gateway).lastIndexOf(".") + 1);

                // Probes hosts 100 to 199 first, then 1 to 99, then 200 to 254, which is 254
                // addresses at up to 200 ms each, or about 51 seconds in the worst case. Hosts .0
                // and .255 are skipped.
                for (int i = 100; i < 200; i++) {
                    String ip = subnet + i;
                    Map<String, Object> device = scanAndReportDevice(ip);
                    if (device != null) connectedDevices.add(device);
                }

                for (int i = 1; i < 100; i++) {
                    String ip = subnet + i;
                    Map<String, Object> device = scanAndReportDevice(ip);
                    if (device != null) connectedDevices.add(device);
                }

                for (int i = 200; i < 255; i++) {
                    String ip = subnet + i;
                    Map<String, Object> device = scanAndReportDevice(ip);
                    if (device != null) connectedDevices.add(device);
                }
            }
        }
        return connectedDevices;
    }

    private List<Map<String, Object>> scanRegularNetwork() {
        List<Map<String, Object>> connectedDevices = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                // Same subnet derivation as scanHotspotDevices: the gateway's first three octets.
                String subnet = intToIp(dhcpInfo.gateway).substring(0, intToIp(dhcpInfo.gateway).lastIndexOf(".") + 1);

                for (int i = 100; i < 200; i++) {
                    String ip = subnet + i;
                    Map<String, Object> device = scanAndReportDevice(ip);
                    if (device != null) connectedDevices.add(device);
                }

                for (int i = 1; i < 100; i++) {
                    String ip = subnet + i;
                    Map<String, Object> device = scanAndReportDevice(ip);
                    if (device != null) connectedDevices.add(device);
                }

                for (int i = 200; i < 255; i++) {
                    String ip = subnet + i;
                    Map<String, Object> device = scanAndReportDevice(ip);
                    if (device != null) connectedDevices.add(device);
                }
            }
        }
        return connectedDevices;
    }



    /**
     * Uses a 200 ms connect timeout. A hit is posted to the page at once, so devices appear while
     * the scan is still running. A closed port returns null, and callers skip it.
     */
    private Map<String, Object> scanAndReportDevice(String ip) {
        if (isPortOpen(ip, TARGET_PORT, 200)) {
            Map<String, Object> device = new HashMap<>();
            device.put("ip", ip);
            List<Integer> ports = new ArrayList<>();
            ports.add(TARGET_PORT);
            device.put("ports", ports);
            runOnUiThread(() -> updateWebViewSingleDevice(device));
            return device;
        }
        return null;
    }

    /**
     * Success of the TCP connect is the only test. A refusal, a timeout or an unresolvable address
     * all give false.
     */
    private boolean isPortOpen(String ipAddress, int port, int timeout) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ipAddress, port), timeout);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Allows 2000 ms, longer than the scan timeout, for the single check made before opening a
     * device.
     */
    private boolean isDeviceReachable(String ipAddress, int port) {
        return isPortOpen(ipAddress, port, 2000);
    }

    /**
     * True for file, data and about pages and false when the URL is null, so the interface methods
     * act only while a non-http(s) page is shown.
     */
    private boolean isLocalPage() {
        String url = webView.getUrl();
        return url != null && !url.startsWith("http://") && !url.startsWith("https://");
    }

    /**
     * DhcpInfo keeps the first octet in the lowest byte; for example, 0x0101A8C0 gives
     * 192.168.1.1.
     */
    private String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                ((ipAddress >> 24) & 0xFF);
    }

    private void updateWebViewSingleDevice(Map<String, Object> device) {
        String ip = String.valueOf(device.get("ip"));
        String ports = String.valueOf(device.get("ports"));
        final String scriptCall = "addDeviceToList(" + "{ip:'" + ip + "',ports:" + ports + "}" + ")";
        webView.evaluateJavascript(scriptCall, null);
    }

    private void showDeviceNotFoundPage(String ip) {
        // The flag is set before the load, so onPageFinished and the refresh listener already see
        // the error state.
        isErrorPage = true;
        String errorHtml = "<!DOCTYPE html>\n" +
                "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<title>Device Not Found</title></head>\n" +
                "<body style='font-family:sans-serif;text-align:center;padding:40px'>\n" +
                "<h1>Device Not Found</h1>\n" +
                "<p>No device answered at " + ip + ".</p>\n" +
                "<p>Press back to return to the device list.</p>\n" +
                "</body>\n" +
                "</html>";

        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
    }

    @Override
    protected void onDestroy() {
        // Drops queued tasks and interrupts the one running before the activity is torn down.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * JavaScript calls these methods on a WebView background thread, so they move to the UI thread
     * before reading webView.getUrl.
     */
    public class NetworkInterface {
        @JavascriptInterface
        public void connectToDevice(String ip, int port) {
            runOnUiThread(() -> {
                if (!isLocalPage()) {
                    return;
                }
                executor.execute(() -> {
                    if (isDeviceReachable(ip, port)) {
                        runOnUiThread(() -> {
                            webView.loadUrl("http://" + ip + ":" + port);
                            isErrorPage = false;
                            swipeRefreshLayout.setEnabled(true);
                        });
                    } else {
                        runOnUiThread(() -> showDeviceNotFoundPage(ip));
                    }
                });
            });
        }

        @JavascriptInterface
        public void rescanNetwork() {
            // A rescan starts only while a local page is shown.
            runOnUiThread(() -> {
                if (isLocalPage()) {
                    startNetworkScan();
                }
            });
        }
    }

}
