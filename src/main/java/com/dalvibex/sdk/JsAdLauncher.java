/*
 * Shows an HTML ad tag in a JavaScript-enabled WebView inside a full-screen dialog, forcing an
 * orientation while the dialog is up. show records the activity and its requested orientation.
 * Dismissing the dialog restores that orientation and reports a no-reward close to the listener.
 * show must run before any dismiss, because onDismiss uses the stored activity.
 */
package com.dalvibex.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

/**
 * Shows a JS ad tag full screen; closing it ends the ad without reward
 */
class JsAdLauncher implements DialogInterface.OnDismissListener {
    private Activity activity = null;
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    void show(String tag, Activity activity, int orientation)
    {
        this.activity = activity;
        previousOrientation = activity.getRequestedOrientation();
        // An orientation of 1 selects sensor landscape; any other value, 0 included, selects
        // sensor portrait.
        activity.setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, tag, "text/html", "UTF-8", null);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        activity.setRequestedOrientation(previousOrientation);
        DalviBexListener listener = DalviBex.getInstance().getListener();
        // With no listener set, dismissing only restores the orientation.
        if (listener != null)
            listener.onAdClosed(DalviBexListener.RESULT_CODE_AD_NO_REWARD);
    }
}
