/*
 * Swaps the download button between the activity's pressed and normal scaled bitmaps as a touch
 * goes down, then comes up or is cancelled.
 */
package com.dalvibex.sdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pressed download button while it is held
 */
class DownloadOffTouchListener implements View.OnTouchListener {
    private final DalviBexActivity activity;

    DownloadOffTouchListener(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.downloadButton.setImageBitmap(activity.bmpDownloadOnScaled);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.downloadButton.setImageBitmap(activity.bmpDownloadOffScaled);
                break;
            default:break;
        }
        // Returning false leaves the event unconsumed, so the button still gets its click on
        // release.
        return false;
    }
}
