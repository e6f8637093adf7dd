/*
 * Sends params[1] as a UTF-8 JSON body to the URL in params[0] on a background thread, then reads
 * the whole reply into a string.
 */
package com.dalvibex.sdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON command to the ad server: execute(url, json) gives the response body, or null on any failure
 */
class PostRequestTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params)
    {
        // Declared outside the try so the catch block can disconnect it.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(params[1].getBytes("UTF-8"));
            out.close();

            // getInputStream throws for an HTTP error status, so a 4xx or 5xx reply also yields
            // null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in 4 KiB reads until end of stream, then decodes all the bytes at
            // once, so multibyte characters split across reads stay intact.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception ex) {
            DalviBexLog.logWarning("DalviBex", "Ad server request failed: " + ex.toString());
            if (connection != null)
                connection.disconnect(); // closes its streams too
            return null;
        }
    }
}
