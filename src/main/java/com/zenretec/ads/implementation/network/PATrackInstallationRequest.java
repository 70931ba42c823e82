/*
 * Reports an app installation by sending only the common parameters, with no event keys, as a GET
 * query to /api/install. startAsyncTask builds the parameters and hands them to a
 * TrackInstallationRequestTask. handleResponse unregisters the request and passes the answer to
 * the manager.
 */
package com.zenretec.ads.implementation.network;

import android.content.Context;

import com.zenretec.ads.implementation.PAAdManager;

import org.json.JSONObject;

public class PATrackInstallationRequest extends PAServerRequest {

	public PATrackInstallationRequest(Context context, PAAdManager pAAdManager, PAAdServerAPIManager pAAdServerAPIManager, String baseUrl){
		super(context, pAAdManager, pAAdServerAPIManager, baseUrl);
	}
	
	/**
	 * Runs the base step for the user agent. The task is started only if the common parameters
	 * could be built.
	 */
	@Override
	public void startAsyncTask() {
		super.startAsyncTask();
		
		TrackInstallationRequestTask trackInstallationRequestTask = new TrackInstallationRequestTask(this);
		JSONObject commonParams = fetchCommonParameters();
		if(commonParams != null){
			trackInstallationRequestTask.execute(commonParams);
		}
	}
	
	/**
	 * Unregisters and disconnects through the base class, then lets the manager handle the
	 * installation response.
	 */
	@Override
	public void handleResponse(PAAdResponse response){
		super.handleResponse(response);

		if(pAAdManagerReference == null) return;
		PAAdManager pAAdManager = pAAdManagerReference.get();
		if(pAAdManager == null) return;
		
		pAAdManager.handleTrackInstallationResponse(response);
	}
	
	/**
	 * Uses the 60-second connect timeout and the installation task kind to build the response.
	 */
	protected PAAdResponse trackInstallationRequest(JSONObject jsonParam){
		String url = baseUrl + "/api/install";
		int timeout = kPAAdDefaultHttpRequestTimeoutInMillis;
		return httpFunction(url, jsonParam, PAAdServerAPIManager.kPAInstallTrackingTask, timeout, "GET");
	}
}
