/*
 * Shows one full-screen WebView that loads a fixed listing page with JavaScript turned on.
 */
package com.by.listing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {
    private final String WebUrl = "https://listing.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Pages open inside this view rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is off by default in a WebView, so scripted pages need this.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(WebUrl);
    }
}
