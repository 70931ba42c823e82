/*
 * Sends the init request on a background thread and passes its reply to the request's
 * handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class InitRequestTask extends PARequestTask<PAInitRequest> {

    InitRequestTask(PAInitRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.initRequest(params);
    }
}
