/*
 * Loads the embedded_browser_url string resource into a WebView built in code, which is the
 * screen's whole content.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalvivio.client.android.app.R;

/**
 * Shows the embedded_browser_url setting in a WebView inside the app.
 */
public class EmbeddedBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The test reads this URL back as the WebView's last loaded URL.
        webView.loadUrl(getString(R.string.embedded_browser_url));
    }
}
