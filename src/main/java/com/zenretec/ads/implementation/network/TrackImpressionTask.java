/*
 * Sends impression tracking on a background thread and passes the reply to the request's
 * handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class TrackImpressionTask extends PARequestTask<PATrackImpressionRequest> {

    TrackImpressionTask(PATrackImpressionRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.trackImpression(params);
    }
}
