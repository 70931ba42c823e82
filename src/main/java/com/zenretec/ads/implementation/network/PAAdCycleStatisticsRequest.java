/*
 * Builds and sends the ad cycle statistics call. startAsyncTask takes the shared parameters from
 * fetchCommonParameters and adds the banner load, page load and page close durations from the
 * PABannerRequestInfo, a derived fully-loaded flag and the request id, then hands the JSON to an
 * AdCycleStatisticsTask. sendAdCycleStatisticsData issues a GET to the base URL plus /api/stats
 * with the default timeout, tagged kPAAdCycleStatisticsTask, so PAAdResponse builds a plain
 * response for it. handleResponse forwards the result to the PAAdManager if the weak reference
 * still holds it.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import com.zenretec.ads.statistics.PABannerRequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * PAAdCycleStatisticsRequest is responsible for making the http request that sends ad cycle statistics
 * You should use this class when the client wants to send ad cycle durations
 *
 */
public class PAAdCycleStatisticsRequest extends PAServerRequest {


    /**
     * Keys under which the durations and the fully-loaded flag are put into the request JSON.
     */
    private final String kPAAdCycleParamBannerLoaded = "banner_loaded";
    private final String kPAAdCycleParamPageLoaded = "page_loaded";
    private final String kPAAdCycleParamPageFullyLoaded = "page_loaded_fully";
    private final String kPAAdCycleParamPageClosed = "page_closed";

    private PAAdBannerCommonData commonData;
    private PABannerRequestInfo requestInfo;


    public PAAdCycleStatisticsRequest(Context context, PAAdManager manager, PAAdServerAPIManager baseAPIManager,
                                      String urlString, PAAdBannerCommonData commonData, PABannerRequestInfo requestInfo) {
        super(context,manager,baseAPIManager,urlString);
        this.commonData = commonData;
        this.requestInfo = requestInfo;
    }

    @Override
    public void startAsyncTask() {
        super.startAsyncTask();
        AdCycleStatisticsTask cycleStatisticsRequest = new AdCycleStatisticsTask(this);
        JSONObject jsonParams = fetchCommonParameters();
        if(jsonParams != null){

            // -1 marks a duration as unknown. When requestInfo is null all three stay -1 and are
            // sent as "-1.0", because appending a double to "" formats it with a decimal point.
            double bannerLoadDuration = -1;
            double pageLoadDuration = -1;
            double pageCloseDuration = -1;
            if(requestInfo != null){
                bannerLoadDuration = requestInfo.getBannerRequestDuration();
                pageLoadDuration = requestInfo.getPageLoadDuration();
                pageCloseDuration = requestInfo.getPageCloseDuration();
            }

            // The flag is "1" only when both page durations are known and the close came later
            // than the load. For example, load 2.5 and close 8.0 give "1", while load 2.5 with
            // close -1 keeps "0".
            String fullyLoaded = "0";
            if (pageLoadDuration != -1.0 && pageCloseDuration != -1) {
                if (pageCloseDuration > pageLoadDuration) {
                    fullyLoaded = "1";
                } else {
                    fullyLoaded = "0";
                }
            }

            try {
                jsonParams.put(kPAAdCycleParamBannerLoaded, bannerLoadDuration+"");
                jsonParams.put(kPAAdCycleParamPageLoaded, pageLoadDuration+"");
                jsonParams.put(kPAAdCycleParamPageFullyLoaded, fullyLoaded);
                jsonParams.put(kPAAdCycleParamPageClosed, pageCloseDuration+"");
                // request_id comes from the banner's common data and is left out when commonData
                // is null.
                if(commonData != null){
                    jsonParams.put("request_id", commonData.requestId);
                }
            } catch (JSONException e) {
            }
            // Runs only when the common parameters were available; otherwise the task is created
            // but never executed.
            cycleStatisticsRequest.execute(jsonParams);
        }
    }


    @Override
    public void handleResponse(PAAdResponse response) {
        super.handleResponse(response);
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                manager.handleAdCycleStatisticsResponse(response);
            }
        }
    }


    protected PAAdResponse sendAdCycleStatisticsData(JSONObject values){
        String urlString = baseUrl + "/api/stats";
        String connectionType = "GET";
        int connectionDelay = kPAAdDefaultHttpRequestTimeoutInMillis;
        return httpFunction(urlString,values,PAAdServerAPIManager.kPAAdCycleStatisticsTask,connectionDelay,connectionType);
    }
}
