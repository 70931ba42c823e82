package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * PAInitRequest is responsible for making the init http request and fetching its json response
 * through an async task.
 * You should use this class when the client wants to make an init request.
 *
 */
public class PAInitRequest extends PAServerRequest {


    public PAInitRequest(Context context, PAAdManager manager, PAAdServerAPIManager baseAPIManager, String baseUrl) {
        super(context, manager, baseAPIManager, baseUrl);
    }

    @Override
    public void startAsyncTask() {
        super.startAsyncTask();
        InitRequestTask initRequest = new InitRequestTask(this);
        JSONObject jsonParams = fetchCommonParameters();
        // Without common parameters no init task is executed and the manager receives no init
        // response from this request.
        if(jsonParams != null){
            try {
                // The publisher value is fixed here, the same value PAAdRequest sends.
                jsonParams.put("publisher","demopublisher");
            } catch (JSONException e) {
            }
            initRequest.execute(jsonParams);
        }
    }

    @Override
    public void handleResponse(PAAdResponse response) {
        super.handleResponse(response);
        PAAdManager manager = null;
        if(pAAdManagerReference != null){
            manager = pAAdManagerReference.get();
        }
        if(manager != null){
            manager.handleInitRequestResponse(response);
        }
    }

    protected PAAdResponse initRequest(JSONObject values){
        String urlString = baseUrl + "/api/init";
        String connectionType = "GET";
        // Init uses its own timeout constant, kPAAdDefaultInitRequestTimeoutInMillis. All the
        // other requests shown use the default HTTP timeout.
        int connectionDelay = kPAAdDefaultInitRequestTimeoutInMillis;
        return httpFunction(urlString,values,PAAdServerAPIManager.kPAAdInitRequestTask,connectionDelay,connectionType);
    }
}
