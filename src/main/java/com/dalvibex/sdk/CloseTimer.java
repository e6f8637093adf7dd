/*
 * A countdown whose ticks do nothing. When it finishes, unless the end card is already shown, it
 * runs ShowAdRunnable, which marks the ad completed, stops the stream client and shows the end
 * card.
 */
package com.dalvibex.sdk;

import android.os.CountDownTimer;

/**
 * The playable's maximum length: when it runs out the ad ends
 */
class CloseTimer extends CountDownTimer {
    private final DalviBexActivity activity;

    CloseTimer(DalviBexActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (!DalviBexActivity.downloadShown)
            new ShowAdRunnable(activity).run();
    }
}
