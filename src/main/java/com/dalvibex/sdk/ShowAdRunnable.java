package com.dalvibex.sdk;

/**
 * The ad has ended: stops the stream and shows the end card
 */
class ShowAdRunnable implements Runnable {
    private final DalviBexActivity activity;

    ShowAdRunnable(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adCompleted = true;
        activity.stopClient();
        activity.showDownloadButton();
    }
}
