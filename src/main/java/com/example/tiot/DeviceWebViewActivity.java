package com.example.tiot;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page of the device whose TIOT network the phone has just joined. The device is the
 * gateway of that Wi-Fi network and serves its page on port 81.
 */
public class DeviceWebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, following a link would hand the URL to another app; with this
        // one, pages stay in this view, and the Back handling below relies on that history.
        webView.setWebViewClient(new WebViewClient());

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // getDhcpInfo may give null, and then no page is loaded and the screen stays blank.
        if (dhcpInfo != null) {
            // The gateway int holds the address low byte first, so 0x0104A8C0 formats as
            // 192.168.4.1.
            String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
            webView.loadUrl("http://" + gateway + ":" + NetworkScannerActivity.TARGET_PORT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the device's page history and closes the screen only when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
