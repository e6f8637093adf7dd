package com.dalvibex.sdk;

import android.webkit.JavascriptInterface;

/**
 * The ad pages' "Android" object: close() closes the ad
 */
class JsBridge implements Runnable {
    private final DalviBexActivity activity;

    JsBridge(DalviBexActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        activity.closeAd();
    }
}
