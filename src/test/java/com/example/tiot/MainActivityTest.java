/*
 * Checks MainActivity's menu and the start URL of DeviceWebViewActivity under Robolectric. The
 * menu is the first child of the content view; its first three buttons are clicked in order, each
 * expected to start the matching screen. The device page test feeds a DHCP gateway through the
 * WifiManager shadow and reads the URL the WebView last loaded.
 */
package com.example.tiot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuButtonsOpenTheThreeScreens() {
        // The launcher intent from the manifest starts MainActivity as the phone's launcher would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.tiot");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Button i must open screens[i], so this order matches the menu's order.
        Class<?>[] screens = {NetworkScannerActivity.class, InternetWebView.class, DirectConnectionActivity.class};
        for (int i = 0; i < screens.length; i++) {
            View button = menu.getChildAt(i);
            button.performClick();
            // getNextStartedActivity consumes the intent, so each loop sees only its own button's
            // start.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void devicePageLoadsTheGatewayOnPort81() {
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0104A8C0; // 192.168.4.1, low byte first
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);

        DeviceWebViewActivity activity = Robolectric.setupActivity(DeviceWebViewActivity.class);
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals("http://192.168.4.1:81", shadowOf(webView).getLastLoadedUrl());
    }
}
