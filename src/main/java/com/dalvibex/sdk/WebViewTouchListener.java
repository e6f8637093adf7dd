package com.dalvibex.sdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the ad's web views from scrolling
 */
class WebViewTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
