/*
 * Shows a web portal in a WebView and swaps in a built-in offline page when no working internet is
 * found. Connectivity is judged two ways: isNetworkAvailable asks ConnectivityManager for an
 * active network, and hasRealInternetConnection sends a HEAD request to TEST_URL on a worker
 * thread. isShowingOfflinePage is the shared state. showOfflinePage sets it, while loadMainWebsite
 * and real page loads clear it. Refresh, resume, the periodic handler and the network callback
 * only probe again while it is set. Worker threads post their results back with runOnUiThread and
 * return early once onDestroy has nulled iwebView.
 */
package com.example.tiot;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternetWebView extends AppCompatActivity {
    /**
     * Set to null in onDestroy, and every posted result checks for that before touching the view.
     */
    private WebView iwebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Decides whether a swipe reloads the page or probes the connection again, whether the
     * periodic check does anything, and how back is handled.
     */
    private boolean isShowingOfflinePage = false;
    /**
     * Used for both the connect timeout and the read timeout of the probe, so a failing probe can
     * take up to about 6 seconds.
     */
    private static final int TIMEOUT_MS = 3000;
    /**
     * Delay in milliseconds before each periodic check, including the first one after
     * startPeriodicNetworkCheck.
     */
    private static final int NETWORK_CHECK_INTERVAL = 5000;
    /**
     * Built on the main thread at field initialisation, so its runnables run on the main thread;
     * onPause and onDestroy clear it.
     */
    private Handler networkCheckHandler = new Handler();
    /**
     * Kept so that onDestroy can unregister the same callback object that registerNetworkCallback
     * registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Target of the HEAD probe; a reply of 200, 301 or 302 counts as a working connection.
     */
    private static final String TEST_URL = "https://www.google.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_web_view);

        iwebView = findViewById(R.id.inwebView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // A swipe either reloads the current page or, on the offline page, starts a fresh
        // connectivity probe.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWebView();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        WebSettings webSettings = iwebView.getSettings();
        // JavaScript is needed by the offline page, whose button and loading toggles are script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(iwebView, true);

        iwebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner stays on until onPageFinished, onReceivedError or progress reaching
                // 100 turns it off.
                swipeRefreshLayout.setRefreshing(true);

                // Reaching the portal login page means the offline page has been left.
                if (url.equals("https://my.portal.example/login")) {
                    isShowingOfflinePage = false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefreshLayout.setRefreshing(false);

                // The cookie string is only checked for presence and logged; its value is not
                // used.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    System.out.println("Cookies present for loaded page");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                swipeRefreshLayout.setRefreshing(false);

                // A load error only replaces the page when there is no active network at all;
                // otherwise the WebView's own error display stays.
                if (!isNetworkAvailable()) {
                    showOfflinePage();
                }
            }
        });

        iwebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 also stops the spinner, in case onPageFinished fires later.
                if (newProgress == 100) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Only a web page loading clears the flag; the offline page itself reports about:blank.
                if (newProgress > 5 && isShowingOfflinePage && URLUtil.isNetworkUrl(view.getUrl())) {
                    isShowingOfflinePage = false;
                }
            }
        });

        // Initial load
        loadMainWebsite();

        // Check real internet connection instead of just network availability
        new Thread(() -> {
            // The probe does blocking network I/O, so it runs off the main thread. The portal load
            // has already started, and a failed probe replaces it with the offline page.
            final boolean hasConnection = hasRealInternetConnection();
            runOnUiThread(() -> {
                // The activity may have been destroyed while the probe was running.
                if (iwebView == null) return;
                if (!hasConnection) {
                    showOfflinePage();
                }
            });
        }).start();

        registerNetworkCallback();
    }

    /**
     * On the offline page, reloading would only show the same HTML again, so a probe runs instead.
     * The delayed call stops the spinner after 1 second even if the probe is still running.
     */
    private void refreshWebView() {
        if (isShowingOfflinePage) {
            checkRealInternetConnection();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        } else {
            iwebView.reload();
        }
    }

    /**
     * Reports only that a network is connected or connecting, not that the internet can be reached
     * through it; a null active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Can be called from any thread, because all view work is posted with runOnUiThread. With no
     * active network it shows the offline page without probing. Otherwise the probe result only
     * changes the screen when it differs from the current state: a connection while offline loads
     * the portal, and none while online shows the offline page. The spinner is stopped in every
     * branch.
     */
    private void checkRealInternetConnection() {
        if (!isNetworkAvailable()) {
            runOnUiThread(() -> {
                if (!isShowingOfflinePage) {
                    showOfflinePage();
                }
                swipeRefreshLayout.setRefreshing(false);
            });
            return;
        }

        new Thread(() -> {
            final boolean hasConnection = hasRealInternetConnection();

            runOnUiThread(() -> {
                if (iwebView == null) return;
                if (hasConnection) {
                    if (isShowingOfflinePage) {
                        loadMainWebsite();
                    }
                } else {
                    if (!isShowingOfflinePage) {
                        showOfflinePage();
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
            });
        }).start();
    }

    /**
     * Blocking, so it must not run on the main thread. Any IOException, including a timeout after
     * 3000 ms, gives false. For example, 200 gives true, 302 gives true and 404 gives false.
     */
    private boolean hasRealInternetConnection() {
        try {
            URL url = new URL(TEST_URL);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(TIMEOUT_MS);
            urlc.setReadTimeout(TIMEOUT_MS);
            urlc.setRequestMethod("HEAD");
            urlc.setRequestProperty("User-Agent", "Mozilla/5.0");
            urlc.setUseCaches(false);

            int responseCode = urlc.getResponseCode();
            urlc.disconnect();

            return (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadMainWebsite() {
        // The flag is cleared before the load so that refresh and the periodic check treat the
        // screen as web content at once.
        isShowingOfflinePage = false;
        iwebView.loadUrl("https://my.portal.example/login");
    }

    private void showOfflinePage() {
        // The flag is set first so that checks already running see the offline state.
        isShowingOfflinePage = true;
        String offlineHtml = "<!DOCTYPE html>" +
                "<html lang='en'>" +
                "<head>" +
                "<meta charset='UTF-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<title>Internet Connection</title>" +
                "<style>" +
                "body{margin:0;padding:0;font-family:'Segoe UI',Tahoma,Geneva,Verdana,sans-serif;" +
                "background:linear-gradient(135deg,#020103 0%,#1c1029 100%);height:100vh;" +
                "display:flex;justify-content:center;align-items:center;text-align:center;color:white}" +
                ".offline-container{max-width:400px;padding:40px;background:rgba(255,255,255,0.1);" +
                "border-radius:20px;backdrop-filter:blur(10px);box-shadow:0 8px 32px rgba(0,0,0,0.1)}" +
                ".icon{font-size:80px;margin-bottom:20px;color:#ff6b6b}" +
                "h1{font-size:24px;margin-bottom:15px}" +
                "p{font-size:16px;margin-bottom:25px;line-height:1.6;opacity:0.9}" +
                ".retry-btn{background:#ff6b6b;color:white;border:none;padding:12px 30px;" +
                "font-size:16px;border-radius:50px;cursor:pointer;transition:all 0.3s ease;" +
                "box-shadow:0 4px 15px rgba(255,107,107,0.4)}" +
                ".retry-btn:hover{background:#ff5252;transform:translateY(-2px);" +
                "box-shadow:0 6px 20px rgba(255,107,107,0.6)}" +
                ".loading{display:none;margin-top:15px}" +
                ".pulse{animation:pulse 1.5s infinite}" +
                "@keyframes pulse{" +
                "0%{transform:scale(1)}" +
                "50%{transform:scale(1.1)}" +
                "100%{transform:scale(1)}}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div class='offline-container'>" +
                "<div class='icon'>\ud83d\udcf6</div>" +
                "<h1>No Internet Connection</h1>" +
                "<p>Sorry, there seems to be a problem with your internet connection. Please check your connection and try again.</p>" +
                "<button class='retry-btn pulse' onclick='Android.checkConnection()'>Try Again</button>" +
                "<div class='loading' id='loading'>Checking real connection...</div>" +
                "</div>" +
                "<script>" +
                "function showLoading(){" +
                "const btn=document.querySelector('.retry-btn');" +
                "const loading=document.getElementById('loading');" +
                "btn.style.display='none';" +
                "loading.style.display='block';" +
                "}" +
                "function hideLoading(){" +
                "const btn=document.querySelector('.retry-btn');" +
                "const loading=document.getElementById('loading');" +
                "btn.style.display='block';" +
                "loading.style.display='none';" +
                "}" +
                "</script>" +
                "</body>" +
                "</html>";

        // A null base URL makes the WebView report about:blank for this page.
        iwebView.loadDataWithBaseURL(null, offlineHtml, "text/html", "UTF-8", null);
        // The name "Android" matches the button's onclick, which calls checkConnection.
        iwebView.addJavascriptInterface(new WebAppInterface(), "Android");
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * JavaScript calls these methods on a WebView background thread, so the work is moved to the
     * UI thread before any view is touched.
     */
    private class WebAppInterface {
        @JavascriptInterface
        public void checkConnection() {
            runOnUiThread(() -> {
                iwebView.evaluateJavascript("showLoading()", null);
                swipeRefreshLayout.setRefreshing(true);
                new Thread(() -> {
                    final boolean hasConnection = hasRealInternetConnection();
                    runOnUiThread(() -> {
                        if (iwebView == null) return;
                        if (hasConnection) {
                            loadMainWebsite();
                        } else {
                            iwebView.evaluateJavascript("hideLoading()", null);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }).start();
            });
        }
    }

    /**
     * The runnable re-posts itself every 5 seconds until removeCallbacksAndMessages removes it.
     * onPause must clear it before the next onResume, or two loops would run at once. It only
     * probes while the offline page is shown.
     */
    private void startPeriodicNetworkCheck() {
        networkCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowingOfflinePage) {
                    checkRealInternetConnection();
                }
                networkCheckHandler.postDelayed(this, NETWORK_CHECK_INTERVAL);
            }
        }, NETWORK_CHECK_INTERVAL);
    }

    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The request is built with no added constraints, so the callback follows the networks
        // that match the builder's default capabilities.
        NetworkRequest request = new NetworkRequest.Builder().build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Runs on a ConnectivityManager thread, which checkRealInternetConnection supports
                // because it posts its view work.
                checkRealInternetConnection();
            }

            @Override
            public void onLost(Network network) {
                // Another network may still be connected.
                runOnUiThread(() -> {
                    if (!isNetworkAvailable()) {
                        showOfflinePage();
                    }
                });
            }
        };
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie acceptance is set again each time the screen returns.
        CookieManager.getInstance().setAcceptCookie(true);
        // Coming back to the offline page probes again at once, without waiting for the first
        // periodic tick.
        if (isShowingOfflinePage) {
            checkRealInternetConnection();
        }
        // onPause stops the periodic check, so it starts here, on every return to the screen.
        startPeriodicNetworkCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes every pending post, including the self-repeating periodic check.
        networkCheckHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // On the offline page, back leaves the activity instead of stepping through the WebView
        // history.
        if (isShowingOfflinePage) {
            super.onBackPressed();
        } else if (iwebView.canGoBack()) {
            iwebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the handler and unregisters the callback before the WebView is destroyed. Nulling
        // iwebView then makes results still in flight return early.
        networkCheckHandler.removeCallbacksAndMessages(null);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(networkCallback);
        iwebView.destroy();
        iwebView = null;
    }
}
