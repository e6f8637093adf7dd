/*
 * On click, reports a "click_download" event to DalviBex first, then opens the campaign URL with
 * an ACTION_VIEW intent started from the ad activity.
 */
package com.dalvibex.sdk;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Reports the click and opens the campaign URL
 */
class DownloadOffClickListener implements View.OnClickListener {
    private final DalviBexActivity activity;

    DownloadOffClickListener(DalviBexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DalviBex.getInstance().reportEvent("click_download");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DalviBex.getInstance().getCampaignUrl())));
    }
}
