package com.zenretec.ads.implementation.network;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Runs a request's http call off the main thread and hands its reply to the request's
 * handleResponse on the main thread.
 */
abstract class PARequestTask<T extends PAServerRequest> extends AsyncTask<JSONObject, Void, PAAdResponse> {

    protected T request;

    PARequestTask(T request) {
        this.request = request;
    }

    protected abstract PAAdResponse sendRequest(JSONObject params);

    @Override
    protected PAAdResponse doInBackground(JSONObject... params) {
        // Only the first parameter is used, so execute must get at least one.
        return sendRequest(params[0]);
    }

    @Override
    protected void onPostExecute(PAAdResponse response) {
        // Runs on the main thread, so handleResponse may touch views.
        request.handleResponse(response);
    }
}
