package com.dalvibex.sdk;

/**
 * The stream could not start: stops the client and shows the end card, the ad not completed
 */
class FailedNativeRunnable implements Runnable {
    private final DalviBexActivity activity;

    FailedNativeRunnable(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.stopClient();
        activity.showDownloadButton();
    }
}
