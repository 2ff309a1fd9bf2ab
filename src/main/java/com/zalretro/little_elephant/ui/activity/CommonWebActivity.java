/*
 * Shows one web page in a WebView under a title bar. onCreate styles the status and navigation
 * bars, reads the page address and title from the intent extras, keeps every followed link inside
 * the same WebView, turns on file access and DOM storage, turns off caching, answers geolocation
 * prompts, then loads the page. The back area finishes the activity. onDestroy tears the WebView
 * down in a fixed order: clear history and cache, load a blank page, detach it from its parent,
 * destroy it, drop the reference.
 */
package com.zalretro.little_elephant.ui.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.zalretro.little_elephant.R;

public class CommonWebActivity extends AppCompatActivity {

    /**
     * Intent extra keys; a caller puts the page address under WEB_URL and the title text under
     * WEB_TITLE.
     */
    public static final String WEB_URL = "webViewUrl";
    public static final String WEB_TITLE = "webViewTitle";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ImmersionBar.with(this).fitsSystemWindows(true)
                .statusBarColor(R.color.text_blue_1)//状态栏、导航栏颜色
                .navigationBarColor(R.color.color_activity_bg)
                .statusBarDarkFont(true, 0.2f)
                .init();

        String loadUrl = getIntent().getStringExtra(WEB_URL);
        String topTitle = getIntent().getStringExtra(WEB_TITLE);
        ((TextView) findViewById(R.id.tv_top_title)).setText(topTitle);

        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps navigation inside the
                // activity instead of handing links to another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        WebSettings settings = webView.getSettings();
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // LOAD_NO_CACHE fetches resources from the network, so each opening shows the page as it
        // is now.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin gets geolocation; the false retain flag means the grant is not
                // stored beyond this session.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        webView.loadUrl(loadUrl);


        ImageView imageView = (ImageView) findViewById(R.id.iv_top_back);
        imageView.setBackground(getDrawable(R.drawable.ic_top_back));
        imageView.setVisibility(View.VISIBLE);
        // The whole fl_top_back container takes the tap, a larger target than the icon alone.
        findViewById(R.id.fl_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Setting webView to null below means a second pass through onDestroy skips the teardown.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            // The blank page replaces the current content before the view is detached.
            webView.loadUrl("about:blank");
            ((ViewGroup) webView.getParent()).removeView(webView);
            // destroy runs only after removeView has taken the view out of the layout.
            webView.destroy();
            webView = null;
            finish();
        }
        super.onDestroy();
    }
}
