package com.dalvibex.sdk;

/**
 * The stream could not start: stops the client and shows the end card, the ad not completed
 */
class FailedStreamRunnable implements Runnable {
    private final DalviBexActivity activity;

    FailedStreamRunnable(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing here sets a reward, so the end card shows with the ad not completed.
        activity.stopClient();
        activity.showDownloadButton();
    }
}
