/*
 * Shows a web page inside the app, under the toolbar titled with the page's title. Pages of the
 * side drawer show the drawer button; pages opened from a tile, a post or a preroll show the back
 * arrow. Links the web view cannot load (market:, whatsapp:, intent: and the like) are handed to
 * the app that handles them, unless the page is forced to stay inside the app.
 */
package com.sollavo.v2.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.bralevio.v2.rc.R;

import java.net.URISyntaxException;

public class WebActivity extends DrawerBaseActivity {

    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";
    protected static final String FORCE_INTERNAL_KEY = "com.sollavo.kiss.WebActivity.FORCE_INTERNAL_KEY";

    protected WebView webView;
    private View progress;

    /**
     * @param allowLandscape the page may turn with the device; otherwise it stays in portrait
     * @param showMenuButton the toolbar shows the drawer button instead of the back arrow
     * @param forceInternal every link stays in the web view, even those another app would open
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean allowLandscape,
                                              boolean showMenuButton, boolean forceInternal) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        intent.putExtra(FORCE_INTERNAL_KEY, forceInternal);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.web_activity);
        progress = findViewById(R.id.web_activity_progress);
        webView = (WebView) findViewById(R.id.web_activity_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openOutside(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra(URL_KEY);
        if (!TextUtils.isEmpty(url) && !openOutside(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Hands a link that is not a web address to the app that handles it. Returns true when the
     * link left the web view.
     */
    private boolean openOutside(String url) {
        if (getIntent().getBooleanExtra(FORCE_INTERNAL_KEY, false) || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (url.startsWith("intent:")) {
                // The link names its own intent; as in a browser, it may open only browsable pages.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        String title = getIntent().getStringExtra(TITLE_KEY);
        setToolbarTitle(TextUtils.isEmpty(title) ? SollavoDataStore.getInstance().getCurrentStationName() : title);
    }

    @Override
    protected int getNavigationResId() {
        return getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false) ? R.drawable.ic_drawer : 0;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.WEB;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void retryMainModelRequest() {
        webView.reload();
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
    }
}
