/*
 * Reports an ad impression. It adds the ad's network, request id and category and type "imp" to
 * the common parameters and hands them to a TrackImpressionTask. trackImpression sends them as a
 * GET query to /api/events, and the answer goes to the manager through handleResponse.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;

import org.json.JSONException;
import org.json.JSONObject;

public class PATrackImpressionRequest extends PAServerRequest {
	private final String kPAAdParamValueImpression			= "imp";
	
	private PAAdBannerCommonData commonData;
	
	public PATrackImpressionRequest(Context context, PAAdManager pAAdManager, PAAdServerAPIManager pAAdServerAPIManager, String baseUrl, PAAdBannerCommonData commonData){
		super(context, pAAdManager, pAAdServerAPIManager, baseUrl);
		
		this.commonData = commonData;
	}
	
	/**
	 * Calls the base step first so userAgent is set before the task sends anything.
	 */
	@Override
	public void startAsyncTask() {
		super.startAsyncTask();
		
		TrackImpressionTask trackImpressionTask = new TrackImpressionTask(this);
		JSONObject commonParams = fetchCommonParameters();
		// commonParams is null when the activity or manager is gone, and then no impression is
		// sent.
		if(commonParams != null){
			try {
				if(commonData != null){
					commonParams.put(kPAAdRequestParamAdNetwork, commonData.networkId);
					if(commonData.requestId != null){
						commonParams.put(kPAAdRequestParamRequestId, commonData.requestId);
					}
					if(commonData.category != null){
						commonParams.put(kPAAdParamCategory, commonData.category);
					}
				}
				commonParams.put(kPAAdRequestParamType, kPAAdParamValueImpression);
			} catch (JSONException e) {
				
			}
			// A failed put is swallowed, so the task still runs with whatever keys were added.
			trackImpressionTask.execute(commonParams);
		}
	}
	
	/**
	 * Unregisters and disconnects through the base class before the manager handles the response.
	 */
	@Override
	public void handleResponse(PAAdResponse response){
		super.handleResponse(response);
		
		if(pAAdManagerReference == null) return;
		PAAdManager pAAdManager = pAAdManagerReference.get();
		if(pAAdManager == null) return;
		
		pAAdManager.handleTrackImpressionResponse(response);
	}
	
	/**
	 * Same endpoint as click tracking; the two are told apart by the type key and the task kind
	 * passed on.
	 */
	protected PAAdResponse trackImpression(JSONObject jsonParam){
		String url = baseUrl + "/api/events";
		int timeout = kPAAdDefaultHttpRequestTimeoutInMillis;
		return httpFunction(url, jsonParam, PAAdServerAPIManager.kPAAdTrackImpressionTask, timeout, "GET");
	}
}
