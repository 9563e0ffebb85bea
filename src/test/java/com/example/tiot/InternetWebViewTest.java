/*
 * Tests InternetWebView through the RecordingWebView shadow, answering its https checks from a URL
 * stream handler installed once for the JVM. Each check publishes its thread in checking, blocks
 * on gate, reads online and counts itself in checks. It then returns 200 or throws. Tests set
 * online, then poll with Await until the recorded calls end with the portal or the offline page.
 * State is static and shared, so each test sets online before opening the screen; the last test
 * replaces gate but counts it down, leaving it open for any test run after it.
 */
package com.example.tiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * These machines have no internet: the screen's real-connection check (a HEAD request over https) is
 * answered here, with 200 while {@link #online} and an IOException otherwise, once {@link #gate} lets it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InternetWebViewTest {

    /**
     * Loaded first on every start, which startOffline asserts, and again whenever a check
     * succeeds.
     */
    private static final String PORTAL = "https://my.portal.example/login";
    /**
     * Volatile because the check runs on the app's background thread while tests write it on the
     * test thread.
     */
    private static volatile boolean online;
    /**
     * Counts answered checks either way, so a test can wait for one more check than it saw before.
     */
    private static final AtomicInteger checks = new AtomicInteger();
    /**
     * A latch of count 0 lets every check through at once until a test installs a closed one.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);
    private static volatile Thread checking;

    @BeforeClass
    public static void answerConnectionChecks() {
        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on a
        // second call, hence @BeforeClass; null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public int getResponseCode() throws IOException {
                        checking = Thread.currentThread();
                        try {
                            // online is read only after the gate opens, so a test can change it
                            // while a check is held.
                            gate.await();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        boolean answer = online;
                        checks.incrementAndGet();
                        if (!answer) {
                            throw new IOException("offline");
                        }
                        return HTTP_OK;
                    }

                    // Nothing is opened, so connect, disconnect and usingProxy are no-ops; the
                    // screen's check only needs the response code.
                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    /**
     * The offline page is loaded as HTML, recorded as "html:" plus its markup, so its title in the
     * last call identifies it.
     */
    private static boolean showsOfflinePage(List<String> calls) {
        return !calls.isEmpty() && calls.get(calls.size() - 1).contains("No Internet Connection");
    }

    private static boolean lastIs(List<String> calls, String call) {
        return !calls.isEmpty() && calls.get(calls.size() - 1).equals(call);
    }

    /** Starts offline and waits for the offline page. */
    private static WebView startOffline(ActivityController<InternetWebView> controller) throws Exception {
        online = false;
        // setup runs the lifecycle to resume; the portal load is recorded before any check
        // answers, and the offline page follows the first failed check.
        WebView webView = controller.setup().get().findViewById(R.id.inwebView);
        List<String> calls = RecordingWebView.callsOf(webView);
        assertEquals(PORTAL, calls.get(0));
        Await.until(() -> showsOfflinePage(calls));
        return webView;
    }

    @Test
    public void tryAgainHidesItsLineWhileOfflineAndLoadsThePortalOnceOnline() throws Exception {
        WebView webView = startOffline(Robolectric.buildActivity(InternetWebView.class));
        List<String> calls = RecordingWebView.callsOf(webView);
        // The object the screen registered as "Android"; getMethod finds the public
        // checkConnection, and setAccessible lets the call through even if its class is not
        // public.
        Object page = shadowOf(webView).getJavascriptInterface("Android");
        Method tryAgain = page.getClass().getMethod("checkConnection");
        tryAgain.setAccessible(true);

        // Offline, try again shows the loading line and hides it after the failed check, without
        // loading the portal.
        tryAgain.invoke(page);
        assertTrue(calls.contains("showLoading()"));
        Await.until(() -> lastIs(calls, "hideLoading()"));

        online = true;
        tryAgain.invoke(page);
        Await.until(() -> lastIs(calls, PORTAL));
    }

    @Test
    public void whileOfflineItChecksAgainEveryFiveSecondsAlsoAfterAPause() throws Exception {
        ActivityController<InternetWebView> controller = Robolectric.buildActivity(InternetWebView.class);
        WebView webView = startOffline(controller);
        List<String> calls = RecordingWebView.callsOf(webView);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50); // the offline page loading
        int before = checks.get();
        // Pausing and resuming must still lead to a fresh check, seen as checks rising past
        // before.
        controller.pause().resume();
        Await.until(() -> checks.get() > before);

        online = true;
        // Five seconds of looper time reach the next periodic check, which now succeeds and loads
        // the portal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Await.until(() -> lastIs(calls, PORTAL));
    }

    @Test
    public void lostNetworkShowsTheOfflinePageAndAReturningOneLoadsThePortal() throws Exception {
        online = true;
        WebView webView = Robolectric.setupActivity(InternetWebView.class).findViewById(R.id.inwebView);
        List<String> calls = RecordingWebView.callsOf(webView);
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // Takes the first callback the screen registered with the ConnectivityManager shadow.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
        // Saved so the active network can be restored after it is cleared.
        NetworkInfo wifi = connectivityManager.getActiveNetworkInfo();

        callback.onLost(null); // another network is still connected
        assertFalse(showsOfflinePage(calls));
        // With no active network left, onLost must now show the offline page.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        callback.onLost(null);
        Await.until(() -> showsOfflinePage(calls));
        // Restoring the network and calling onAvailable must load the portal again.
        shadowOf(connectivityManager).setActiveNetworkInfo(wifi);
        callback.onAvailable(null);
        Await.until(() -> lastIs(calls, PORTAL));
    }

    @Test
    public void closingTheScreenDuringACheckReleasesItsWebViewAndNetworkCallback() throws Exception {
        online = false;
        checking = null;
        // A closed gate holds the screen's first check inside getResponseCode, so the screen is
        // destroyed while the check is pending.
        gate = new CountDownLatch(1);
        ActivityController<InternetWebView> controller = Robolectric.buildActivity(InternetWebView.class).setup();
        WebView webView = controller.get().findViewById(R.id.inwebView);
        Await.until(() -> checking != null);

        // Destroy first, then release the check and join its thread, so its answer is posted only
        // after destroy; idling then delivers it to the closed screen.
        controller.pause().stop().destroy();
        gate.countDown();
        checking.join();
        shadowOf(Looper.getMainLooper()).idle(); // the check's answer reaches the closed screen

        // Destroy must have destroyed the WebView and unregistered every network callback.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().isEmpty());
    }
}
