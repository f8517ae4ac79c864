/*
 * Shows one web page in a WebView with JavaScript and zoom enabled, taking the address from the
 * GOURL intent extra and closing at once when none is given. Every navigation is intercepted.
 * Messenger links are handed to an external app, and URLs carrying the action markers close the
 * screen or open the reports screen. All other URLs go through loadPage, which adds the app's
 * request headers only for pages on the same scheme and host as the base URL.
 */
package com.calnovia.gigiprikol;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BrowserActivity extends AppCompatActivity {

    WebView webView;
    String url;

    /**
     * Headers are attached only when both scheme and host match the base URL, ignoring case. An
     * http page on the base host, or an https page on another host, loads without them, and a null
     * target host never matches.
     */
    private void loadPage(String target) {
        Uri base = Uri.parse(AppUtils.baseUrl);
        Uri dest = Uri.parse(target);
        String baseHost = base.getHost();
        String baseScheme = base.getScheme();
        if (baseHost != null && baseHost.equalsIgnoreCase(dest.getHost())
                && baseScheme != null && baseScheme.equalsIgnoreCase(dest.getScheme())) {
            webView.loadUrl(target, AppUtils.buildHeaders(this));
        } else {
            webView.loadUrl(target);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);


        url = null;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) url = extras.getString("GOURL");
        }

        // finish() does not end onCreate, so it returns here when there is no url.
        if (url == null) {
            finish();
            return;
        }

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);

        webSettings.setJavaScriptEnabled(true);

        WebViewClient mWebViewClient = new WebViewClient() {

            private void handleUrl(String url) {
                if(AppUtils.debug) Log.i("***WEB ACTIVITY", "LOAD:"+url);
                // The markers are matched anywhere in the URL, and both branches return before
                // loading, so the WebView keeps its current page.
                if (url.contains("#action.finish")) {
                    finish();
                    return;
                } else if (url.contains("#action.feedback")) {
                    Intent intent = new Intent(BrowserActivity.this, ReportsActivity.class);
                    startActivity(intent);
                    return;
                }

                loadPage(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Uri uri = request.getUrl();

                // getHost() is null for URIs without an authority, such as "tg:" links, so the
                // scheme is tested first.
                if("tg".equals(uri.getScheme()) || (uri.getHost() != null && uri.getHost().contains("t.me")))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("org.telegram.messenger");

                    // Verify that the intent will resolve to an activity
                    if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                        view.getContext().startActivity(intent);
                    }

                    // True is returned even when no app can take the link, so the link is dropped
                    // rather than opened in the WebView.
                    return true;
                }

                // Returning true cancels the WebView's own navigation. handleUrl then loads the
                // page itself, which is how each followed link gets the headers again.
                handleUrl(uri.toString());
                return true;
            }

        };

        webView.setWebViewClient(mWebViewClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebView", cm.message() + " => " + cm.lineNumber());
                return true;
            }
        });

        loadPage(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

}
