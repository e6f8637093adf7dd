package com.dalvibex.sdk;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The begin page: tapping through it hides it and starts the reward timer
 */
class MainWebViewClient extends WebViewClient {
    private final DalviBexActivity activity;

    MainWebViewClient(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.mainWebView.setVisibility(View.GONE);
        activity.rewardTimer.start();
        // Any link tap counts as the start of play; true keeps the WebView from loading the link.
        return true;
    }
}
