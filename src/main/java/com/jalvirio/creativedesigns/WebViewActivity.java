/*
 * Displays the page named by the "web_url" extra in a WebView, showing a progress bar between page
 * start and finish. The buy button hands the same URL to an external ACTION_VIEW handler. Back
 * steps through the WebView's history before leaving the screen. A result with request code 212
 * schedules a banner ad reload one second later.
 */
package com.jalvirio.creativedesigns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.Logger;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

public class WebViewActivity extends BaseActivity {
    private String url;
    private String logTag = "WebViewActivity";
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_url);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Without a "web_url" extra the screen finishes and returns before any view is wired.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("web_url")) {
            url = getIntent().getExtras().getString("web_url");
        } else {
            finish();
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript and content access are enabled, while file access is turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView; the client also
        // drives the progress bar.
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        Logger.debug(logTag, "web_url:" + url);


        webView.loadUrl(url);

        findViewById(R.id.img_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (url != null && url.length() != 0) {
                        // Launched with code 108, while onActivityResult acts only on 212, so
                        // returning from this only hides the loading view.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityForResult(intent, 108);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });

        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadBannerAd();
            loadInterstitialAd();
        }

    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            Logger.debug(logTag, "onPageFinished url:" + url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            loadingView.hide();
        } catch (Exception e) {
            Logger.error(e);
        }

        // Removing the callback first ensures repeated results leave a single reload pending, 1000
        // ms later.
        if (requestCode == 212) {
            handler.removeCallbacks(reloadBannerTask);
            handler.postDelayed(reloadBannerTask, 1000);
        }
    }

    Runnable reloadBannerTask = new Runnable() {
        @Override
        public void run() {
            // The task clears any other pending copy of itself and loads the banner only when a
            // network is available.
            handler.removeCallbacks(reloadBannerTask);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadBannerAd();
            }
        }
    };

    @Override
    public void onDestroy() {
        // A pending reload is cancelled so it cannot run after the activity is destroyed.
        handler.removeCallbacks(reloadBannerTask);
        super.onDestroy();
    }
}
