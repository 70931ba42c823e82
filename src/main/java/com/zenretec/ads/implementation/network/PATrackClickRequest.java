/*
 * Reports an ad click to the server's events endpoint. startAsyncTask builds the common
 * parameters, adds the ad's network, request id, category and the click markers, and hands them to
 * a TrackClickTask. trackClickUrl sends such parameters as a GET query to /api/events.
 * handleResponse unregisters the request and passes the answer to the manager together with the
 * primary flag.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;

import org.json.JSONException;
import org.json.JSONObject;

public class PATrackClickRequest extends PAServerRequest {
	private final String kPAAdRequestParamSecondaryClick	= "secondary_click";
	private final String kPAAdParamValueClick				= "click";
	
	private PAAdBannerCommonData commonData;
	/**
	 * false marks a secondary click, which is sent as secondary_click "1".
	 */
	private boolean isPrimaryClick;
	
	public PATrackClickRequest(Context context, PAAdManager pAAdManager, PAAdServerAPIManager pAAdServerAPIManager, 
									String baseUrl, PAAdBannerCommonData commonData, boolean isPrimaryClick){
		super(context, pAAdManager, pAAdServerAPIManager, baseUrl);
		
		this.commonData = commonData;
		this.isPrimaryClick = isPrimaryClick;
	}
	
	/**
	 * Calls the base step first so userAgent is set before the task sends anything.
	 */
	@Override
	public void startAsyncTask() {
		super.startAsyncTask();
		
		TrackClickTask trackClickTask = new TrackClickTask(this);
		JSONObject commonParams = fetchCommonParameters();
		// commonParams is null when the activity or manager is gone, and then no task is run.
		if(commonParams != null){
			int secondaryClick;
			// Sent as a string: a primary click gives "0", a secondary click gives "1".
			if(isPrimaryClick){
				secondaryClick = 0;
			} else{
				secondaryClick = 1;
			}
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
				commonParams.put(kPAAdRequestParamSecondaryClick, String.valueOf(secondaryClick));
				commonParams.put(kPAAdRequestParamType, kPAAdParamValueClick);
			} catch (JSONException e) {
				
			}
			// A failed put is swallowed, so the task still runs with whatever keys were added.
			trackClickTask.execute(commonParams);
		}
	}
	
	/**
	 * Unregisters and disconnects through the base class first, then hands the response and the
	 * primary flag to the manager.
	 */
	@Override
	public void handleResponse(PAAdResponse response){
		super.handleResponse(response);
		
		if(pAAdManagerReference == null) return;
		PAAdManager pAAdManager = pAAdManagerReference.get();
		if(pAAdManager == null) return;
		
		pAAdManager.handleTrackClickResponse(response, isPrimaryClick);
	}
	
	/**
	 * Uses the 60-second connect timeout and passes the click task kind so the response is built
	 * for a click.
	 */
	protected PAAdResponse trackClickUrl(JSONObject jsonParam){
		String url = baseUrl + "/api/events";
		int timeout = kPAAdDefaultHttpRequestTimeoutInMillis;
		return httpFunction(url, jsonParam, PAAdServerAPIManager.kPAAdTrackClickTask, timeout, "GET");
	}
}
