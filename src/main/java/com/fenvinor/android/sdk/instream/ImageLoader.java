/*
 * Fetches a picture from a URL with a fresh background task for each load call, puts the decoded
 * bitmap on the given ImageView, then tells the listener how it went. The listener is read when
 * the result arrives, so one set after load still takes effect.
 */
package com.fenvinor.android.sdk.instream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fenvinor.android.sdk.util.BaseAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an ad image off the UI thread, sets it on the ImageView and reports the result.
 */
public class ImageLoader {

    private ADVSInstreamAdImageLoaderListener listener;

    public void setListener(ADVSInstreamAdImageLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * A null imageView (a layout without that image) still loads and reports.
     */
    public void load(final ImageView imageView, final String url) {
        new BaseAsyncTask<Void, Void, Bitmap>() {
            // There is one task per load, so each error message belongs to its own URL.
            private String errorMessage;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream is = new URL(url).openStream();
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        // decodeStream gives null, without throwing, for data that is not a
                        // decodable image.
                        if (bitmap == null) {
                            errorMessage = "Failed to decode the image";
                        }
                        return bitmap;
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    errorMessage = "Failed to load the image: " + e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Without a listener the bitmap is still set, and the result is dropped.
                if (listener == null) {
                    return;
                }
                if (bitmap != null) {
                    listener.onAdImageLoaded(url);
                } else {
                    listener.onAdImageLoadedFail(url, errorMessage);
                }
            }
        }.execute();
    }
}
