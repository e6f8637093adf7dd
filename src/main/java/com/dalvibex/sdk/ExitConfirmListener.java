/*
 * Confirming the exit dialog calls closeAd on the ad activity; the dialog and button arguments are
 * ignored.
 */
package com.dalvibex.sdk;

import android.content.DialogInterface;

/**
 * Exit dialog, yes: closes the ad
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {
    private final DalviBexActivity activity;

    ExitConfirmListener(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.closeAd();
    }
}
