/*
 * Fetches the first URL on a background thread, decodes it to a bitmap and sets it on the view
 * from onPostExecute on the UI thread.
 */
package com.dalvibex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image into an ImageView; a missing image leaves the view as it is
 */
class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Any failure, such as a malformed URL or a network error, returns null; decodeStream
            // also returns null for data it can't decode.
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            DalviBexLog.logWarning("DalviBex", "Image not loaded: " + urls[0]);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result leaves whatever image the view already shows.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
