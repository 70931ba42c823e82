/*
 * Sends the ad cycle statistics data on a background thread through PARequestTask, which hands the
 * reply to the request's handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class AdCycleStatisticsTask extends PARequestTask<PAAdCycleStatisticsRequest> {

    AdCycleStatisticsTask(PAAdCycleStatisticsRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.sendAdCycleStatisticsData(params);
    }
}
