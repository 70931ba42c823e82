/*
 * Fetches the landing page template. startAsyncTask adds the ad network id from the banner common
 * data to the common parameters and executes a TemplateLandingPageTask. getLandingPageTemplate
 * issues the GET to /api/landing with the default timeout under kPAAdLandingTemplateTask, so
 * PAAdResponse parses the body as JSON. handleResponse passes the result to the PAAdManager if it
 * is still alive.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * PALandingTemplateRequest is responsible for making the http request for fetching the main landing page template
 * You should use this class when the client wants to retrieve the main landing page template
 *
 */
public class PALandingTemplateRequest extends PAServerRequest {

    // ad common data
    private PAAdBannerCommonData commonData;

    public PALandingTemplateRequest(Context context, PAAdManager manager, PAAdServerAPIManager baseAPIManager,
                                    String urlString, PAAdBannerCommonData commonData) {
        super(context,manager,baseAPIManager,urlString);
        this.commonData = commonData;
    }

    @Override
    public void startAsyncTask() {
        super.startAsyncTask();
        TemplateLandingPageTask landingPageRequest = new TemplateLandingPageTask(this);
        JSONObject jsonParams = fetchCommonParameters();
        if(jsonParams != null){

            // Without commonData the request goes out with only the common parameters and no
            // ad_network.
            if(commonData != null){
                try {
                    jsonParams.put("ad_network", commonData.networkId);
                } catch (JSONException e) {
                }
            }

            // Skipped when fetchCommonParameters returns null, in which case no template request
            // is made.
            landingPageRequest.execute(jsonParams);
        }
    }

    @Override
    public void handleResponse(PAAdResponse response) {
        super.handleResponse(response);
        // If the manager has been collected, the template response is discarded after the base
        // handling.
        PAAdManager manager = null;
        if(pAAdManagerReference != null){
            manager = pAAdManagerReference.get();
        }
        if(manager != null){
            manager.handleLandingPageTemplate(response);
        }
    }

    protected PAAdResponse getLandingPageTemplate(JSONObject values){
        String urlString = baseUrl + "/api/landing";
        String connectionType = "GET";
        int connectionDelay = kPAAdDefaultHttpRequestTimeoutInMillis;
        return httpFunction(urlString,values,PAAdServerAPIManager.kPAAdLandingTemplateTask,connectionDelay,connectionType);
    }
}
