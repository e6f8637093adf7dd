/*
 * Makes the top web view visible again and clears topWebViewHidden, keeping the flag in step with
 * the view.
 */
package com.dalvibex.sdk;

import android.view.View;

/**
 * Shows the top banner again
 */
class ShowTopWebViewRunnable implements Runnable {
    private final DalviBexActivity activity;

    ShowTopWebViewRunnable(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.topWebView.setVisibility(View.VISIBLE);
        activity.topWebViewHidden = false;
    }
}
