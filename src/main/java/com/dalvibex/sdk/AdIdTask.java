/*
 * Fetches the advertising ID on a background thread and stores it in the DalviBex googleAdId
 * field. If any exception occurs, the field is left as it was and the error is logged.
 */
package com.dalvibex.sdk;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising ID off the UI thread
 */
class AdIdTask extends AsyncTask<Void, Void, Void> {
    private final DalviBex dalviBex;

    AdIdTask(DalviBex dalviBex)
    {
        this.dalviBex = dalviBex;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            dalviBex.googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(dalviBex.activity).getId();
        } catch (Exception ex) {
            DalviBexLog.logException(ex);
        }
        return null;
    }
}
