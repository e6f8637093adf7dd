/*
 * Pressing cancel in the exit dialog only clears the ad activity's dialogShown flag, leaving the
 * ad running.
 */
package com.dalvibex.sdk;

import android.content.DialogInterface;

/**
 * Exit dialog, no: the ad goes on
 */
class ExitCancelListener implements DialogInterface.OnClickListener {
    private final DalviBexActivity activity;

    ExitCancelListener(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialogShown = false;
    }
}
