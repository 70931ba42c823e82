/*
 * Requests an ad. startAsyncTask tags the common parameters with a fresh random UUID as request_id
 * and a fixed publisher name, opens a new banner request record in the statistics singleton, then
 * runs a RequestAdTask on the JSON. requestAd performs the GET to /api/ads.json with the default
 * timeout under kPAAdRequestTask. handleResponse stops the banner stopwatch on the latest request
 * record before passing the response to the PAAdManager.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import com.zenretec.ads.statistics.PABannerRequestInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PAAdRequest is responsible for making the http request for fetching an ad
 * You should use this class when the client wants to retrieve an ad
 *
 */
public class PAAdRequest extends PAServerRequest {


    public PAAdRequest(Context context, PAAdManager manager, PAAdServerAPIManager baseAPIManager, String baseUrl) {
        super(context, manager, baseAPIManager, baseUrl);
    }

    @Override
    public void startAsyncTask() {
        super.startAsyncTask();
        RequestAdTask asyncTask = new RequestAdTask(this);
        JSONObject jsonParams = fetchCommonParameters();
        if(jsonParams != null){
            // A new id is drawn for each call, so two ad requests never share a request_id.
            String requestId = UUID.randomUUID().toString();

            try {
                jsonParams.put("request_id",requestId);
                jsonParams.put("publisher","demopublisher");
            } catch (JSONException e) {
            }
            // Created before the task executes, so the record already exists by the time
            // handleResponse looks up the latest one.
            PAAdStatisticsManager.getSingletonStatisticsManager().createBannerRequestInfo();
            asyncTask.execute(jsonParams);
        }
    }

    @Override
    public void handleResponse(PAAdResponse response) {
        super.handleResponse(response);
        PABannerRequestInfo requestInfo = PAAdStatisticsManager.getSingletonStatisticsManager().getLatestBannerRequestInfo();
        if(requestInfo != null){
            requestInfo.stopBannerStopWatch();
        }
        // The manager is held weakly. If it has been collected, the response is dropped after the
        // stopwatch has been stopped.
        PAAdManager manager = null;
        if(pAAdManagerReference != null){
            manager = pAAdManagerReference.get();
        }
        if(manager != null){
            manager.handleAdRequestResponse(response);
        }
    }

    protected PAAdResponse requestAd(JSONObject values){
        String urlString = baseUrl + "/api/ads.json";
        String connectionType = "GET";
        int connectionDelay = kPAAdDefaultHttpRequestTimeoutInMillis;
        return httpFunction(urlString,values,PAAdServerAPIManager.kPAAdRequestTask,connectionDelay,connectionType);
    }
}
