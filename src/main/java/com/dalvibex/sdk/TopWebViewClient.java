package com.dalvibex.sdk;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The top banner: once it has loaded, the video is uncovered after the start delay
 */
class TopWebViewClient extends WebViewClient implements Runnable {
    private final DalviBexActivity activity;

    TopWebViewClient(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.postDelayed(this, DalviBex.getInstance().getStartDelay());
    }

    @Override
    public void run() {
        activity.videoCover.setVisibility(View.GONE);
        if (DalviBex.getInstance().getHtmlBeginUrl() == null)
            activity.mainWebView.setVisibility(View.GONE);
        activity.closeTimer.start();
    }
}
