/*
 * Downloads a banner image on an AsyncTask thread and decodes it into a bitmap. Any failure
 * becomes null. Back on the main thread, the request's handleResponse is called with null first.
 * After that, the bitmap or null goes to the manager's handleGetImageResponse, but only if the
 * manager reference still yields a manager.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zenretec.ads.implementation.PAAdManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * PAGetImageRequest downloads the image of an image based banner and hands the decoded bitmap, or
 * null when it failed, to the ad manager.
 */
public class PAGetImageRequest extends PAServerRequest {

    private String imageUrl;

    public PAGetImageRequest(Context context, PAAdManager manager, PAAdServerAPIManager baseAPIManager, String baseUrl, String imageUrl) {
        super(context, manager, baseAPIManager, baseUrl);
        this.imageUrl = imageUrl;
    }

    @Override
    public void startAsyncTask() {
        super.startAsyncTask();
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... urls) {
                // Runs on the background thread, so the network call stays off the main thread.
                return getImage(urls[0]);
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                // Runs on the main thread with the result of doInBackground.
                handleImage(image);
            }
        }.execute(imageUrl);
    }

    // A relative image url is taken from the base url
    private Bitmap getImage(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(baseUrl), url).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(kPAAdDefaultHttpRequestTimeoutInMillis);
            try {
                InputStream inputStream = connection.getInputStream();
                try {
                    // decodeStream gives null for data it can't decode, which is passed on the
                    // same way as a failed download.
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } finally {
                // Disconnects even when reading or decoding throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A bad url or network error yields null rather than an exception.
            return null;
        }
    }

    private void handleImage(Bitmap image) {
        // The base request's handling runs with no reply before the image is delivered.
        handleResponse(null);
        PAAdManager manager = null;
        // With no reference, or a reference that returns null, the image is dropped.
        if(pAAdManagerReference != null){
            manager = pAAdManagerReference.get();
        }
        if(manager != null){
            manager.handleGetImageResponse(image);
        }
    }
}
