package com.dalvibex.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the stream client's messages to the ad activity on the UI thread
 */
class FrameHandler extends Handler {
    private final DalviBexActivity activity;

    FrameHandler(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        activity.handleMessage(message);
    }
}
