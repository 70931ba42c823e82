/*
 * Sends installation tracking on a background thread and hands the reply to the request's
 * handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class TrackInstallationRequestTask extends PARequestTask<PATrackInstallationRequest> {

    TrackInstallationRequestTask(PATrackInstallationRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.trackInstallationRequest(params);
    }
}
