/*
 * Creates and starts the outgoing server requests for one PAAdManager. Each async method resolves
 * the manager from a weak reference, builds the matching PAServerRequest subclass with the shared
 * context, itself and the current base URL, appends it to connectionArray and starts it. If the
 * manager has been garbage collected, nothing is created. abortRequest aborts all tracked requests
 * and drops the list, and the next async call recreates it.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import com.zenretec.ads.statistics.PABannerRequestInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 *
 * PAAdServerAPIManager function is to manager all requests which are sent to server including
 * - Init Request
 * - Request Ads
 * - Click Impression
 * - Ad Cycle statistics
 *
 * Whenever a new request is added into the manager it is held in connectionArray so that it can be aborted.
 *
 */
public class PAAdServerAPIManager {

    /**
     * Task codes passed to httpFunction and matched in PAAdResponse.createCustomResponse to decide
     * how a response body is handled.
     */
    public static final int kPAAdInitRequestTask = 1;
    public static final int kPAAdRequestTask = 2;
    public static final int kPAAdTrackImpressionTask = 3;
    public static final int kPAAdTrackClickTask = 4;
    public static final int kPAAdLandingTemplateTask = 5;
    public static final int kPAAdCycleStatisticsTask = 6;
    public static final int kPAInstallTrackingTask = 7;

    private Context context = null;
    /**
     * Requests started so far, kept so that abortRequest can cancel them. It is null after
     * abortRequest until the next request is added.
     */
    public ArrayList<PAServerRequest> connectionArray = null;
    private String baseUrl = null;
    /**
     * Held weakly so this object does not keep the PAAdManager alive; every request path checks
     * get() for null.
     */
    private WeakReference<PAAdManager> pAAdManagerReference = null;

    public PAAdServerAPIManager(Context context, PAAdManager adManager) {
        this.context = context;
        pAAdManagerReference = new WeakReference<>(adManager);
        connectionArray = new ArrayList<>();
        // Starts on the default base URL. A later setBaseUrl affects only requests created after
        // it, because each request receives the URL when it is constructed.
        setBaseUrl(null);
    }

    public void setBaseUrl(String serverBaseUrl) {
        // Passing null restores the default base URL.
        if(serverBaseUrl == null){
            baseUrl = "http://ads.example";
        }else {
            baseUrl = serverBaseUrl;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Cancels each tracked request, then sets the list to null, so an immediate second call does
     * nothing.
     */
    public synchronized void abortRequest()
    {
        if(connectionArray != null){
            for(PAServerRequest request: connectionArray)
            {
                request.abortRequest();
            }
            connectionArray.clear();
            connectionArray = null;
        }

    }


    /**
     * Each async method follows the same sequence: resolve the manager, build the request, track
     * it, start it.
     */
    public void asyncTrackInstallationRequest()
    {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                PATrackInstallationRequest request = new PATrackInstallationRequest(context, manager,this,baseUrl);
                // Recreated here because abortRequest leaves the list null.
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                // Added before it starts, so the request is already tracked while startAsyncTask
                // runs.
                request.startAsyncTask();
            }
        }
    }

    public void asyncInitRequest() {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                PAInitRequest request = new PAInitRequest(context, manager,this,baseUrl);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }


    public void asyncRequestAd() {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                // baseUrl is read at call time, so the request targets whatever setBaseUrl last
                // set.
                PAAdRequest request = new PAAdRequest(context, manager,this,baseUrl);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }


    // Tracking ad impression
    public void asyncTrackImpression(PAAdBannerCommonData commonData) {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                PATrackImpressionRequest request = new PATrackImpressionRequest(context, manager,this,baseUrl,commonData);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }


    public void asyncTrackClick(PAAdBannerCommonData commonData, boolean isFullAdClicked) {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                // isFullAdClicked is handed to PATrackClickRequest unchanged.
                PATrackClickRequest request = new PATrackClickRequest(context, manager,this,baseUrl, commonData, isFullAdClicked);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }


    public void asyncGetImage(String url) {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                // Receives both the server baseUrl and the separate url argument.
                PAGetImageRequest request = new PAGetImageRequest(context, manager,this,baseUrl,url);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }


    public void asyncGetLandingTemplate(PAAdBannerCommonData commonData) {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                // When commonData is not null, PALandingTemplateRequest takes the ad_network
                // parameter from it.
                PALandingTemplateRequest request = new PALandingTemplateRequest(context, manager,this,baseUrl,commonData);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }
    
    /**
     * info may be null; PAAdCycleStatisticsRequest then sends -1 for all three durations and a
     * fully-loaded flag of "0".
     */
    public void asyncSendAdCycleStatistics(PAAdBannerCommonData commonData, PABannerRequestInfo info) {
        if(pAAdManagerReference != null){
            PAAdManager manager = pAAdManagerReference.get();
            if(manager != null){
                PAAdCycleStatisticsRequest request = new PAAdCycleStatisticsRequest(context, manager,this,baseUrl, commonData, info);
                if(connectionArray == null){
                    connectionArray = new ArrayList<>();
                }
                // push request to the local buffer
                connectionArray.add(request);
                request.startAsyncTask();
            }
        }
    }
    
 
    
}
