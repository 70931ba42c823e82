/*
 * Sends the ad request on a background thread and hands its reply to the request's handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class RequestAdTask extends PARequestTask<PAAdRequest> {

    RequestAdTask(PAAdRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.requestAd(params);
    }
}
