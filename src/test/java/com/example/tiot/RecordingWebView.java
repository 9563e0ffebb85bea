package com.example.tiot;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView keeps only the last load and the last script: this one keeps all of them,
 * in order. A loaded URL is kept as it is, a script as its text and loaded HTML as "html:" + HTML.
 * As on a device, HTML loaded without a history URL reports about:blank as the page's URL.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * One list per WebView, because each WebView has its own shadow.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Kept here because getUrl is answered from this field.
     */
    private String url;

    static List<String> callsOf(WebView webView) {
        // Works only where the test's @Config registers this shadow; elsewhere the cast fails.
        return ((RecordingWebView) Shadow.extract(webView)).calls;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        calls.add(url);
        this.url = url;
        // Calling super keeps Robolectric's last-load and last-script getters working for the
        // tests.
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        calls.add("html:" + data);
        // With no history URL, a device reports about:blank.
        url = historyUrl == null ? "about:blank" : historyUrl;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    @Implementation
    protected String getUrl() {
        return url;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
