/*
 * Sends click tracking on a background thread and hands the reply to the request's handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class TrackClickTask extends PARequestTask<PATrackClickRequest> {

    TrackClickTask(PATrackClickRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.trackClickUrl(params);
    }
}
