/*
 * When the countdown runs out, marks the activity's ad as completed and sets its result code to
 * rewarded.
 */
package com.dalvibex.sdk;

import android.os.CountDownTimer;

/**
 * Once the user has played this long, the ad is rewarded
 */
class RewardTimer extends CountDownTimer {
    private final DalviBexActivity activity;

    RewardTimer(DalviBexActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    /**
     * Nothing happens on a tick; only the end of the countdown matters.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        activity.resultCode = DalviBexListener.RESULT_CODE_AD_REWARDED;
        activity.adCompleted = true;
    }
}
