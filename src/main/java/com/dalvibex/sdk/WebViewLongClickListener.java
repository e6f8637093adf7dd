package com.dalvibex.sdk;

import android.view.View;

/**
 * Swallows long presses on the ad's web views
 */
class WebViewLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
