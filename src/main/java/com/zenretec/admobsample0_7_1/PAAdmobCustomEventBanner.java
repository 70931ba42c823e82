/*
 * Adapts a ZenreTecAds PALayout banner into an AdMob custom event. requestBannerAd builds a new
 * PALayout sized to the AdMob slot, registers this object as both its ad listener and its
 * targeting source, and starts the request. The layout then calls the pA_ methods, which turn
 * success, failure, clicks and landing-page dismissal into CustomEventBannerListener calls.
 * customListener and pALayout are set in requestBannerAd, so it must run before any callback
 * arrives.
 */
package com.zenretec.admobsample0_7_1;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.zenretec.ads.PAAdListener;
import com.zenretec.ads.PALayout;
import com.zenretec.ads.PATargetingParamsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges ZenreTecAds events to AdMob mediation: one instance serves one banner request and
 * forwards each PALayout callback to the listener given in requestBannerAd.
 */
public class PAAdmobCustomEventBanner implements CustomEventBanner, PAAdListener , PATargetingParamsListener {

	private CustomEventBannerListener customListener;
	private PALayout	pALayout = null;
	/**
	 * Set true for each request and cleared on the first success, so onReceivedAd fires at most
	 * once per requestBannerAd even if the layout reports success again.
	 */
	private boolean needNotifyServer;
	private JSONObject targetParams;
	
	
	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String pubkey, String appKey, AdSize adSize, 
			MediationAdRequest mediationAdRequest)
	{
		customListener = listener;
		if (pALayout != null) {
			pALayout = null;
		}
		pALayout =  new PALayout(activity, appKey);
        ViewGroup.LayoutParams lp = new 
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);        
        pALayout.setLayoutParams(lp);
        pALayout.setPAAdListener(this);
        pALayout.setPATargetingListener(this); // Add some targeting
        pALayout.setPackageId("plugin-package-admob-android");
        // Caps the ZenreTecAds creative to the pixel size of the AdMob slot on this activity's
        // display.
        pALayout.setMaxWidth(adSize.getWidthInPixels(activity));
        pALayout.setMaxHeight(adSize.getHeightInPixels(activity));		
        Log.d("PA", "ZenreTecAds requesting ad");  
		needNotifyServer = true;
        pALayout.requestAd(true);
	}

	@Override
	public void pA_RequestAdSuccess() {
		if (needNotifyServer) {
			Log.d("PA", "ZenreTecAds ad request success");
			needNotifyServer = false;
			// Hands the PALayout view itself to AdMob as the banner to show.
			customListener.onReceivedAd(pALayout);
		}
	}

	@Override
	public void pA_RequestAdFail() {
		Log.d("PA", "ZenreTecAds ad request failure");
		// Not gated by needNotifyServer, so every failure callback is forwarded.
		customListener.onFailedToReceiveAd();
	}

	@Override
	public void pA_WillLeaveActivity(boolean isLP){
		// Each leave-activity event counts as a click first; isLP then picks an in-app landing
		// page (onPresentScreen) over leaving the app (onLeaveApplication).
		customListener.onClick();
		if (isLP) {
			Log.d("PA", "ZenreTecAds will show ad landing page");
			customListener.onPresentScreen();
		}
		else {
			Log.d("PA", "ZenreTecAds will launch system activity");
			customListener.onLeaveApplication();
		}
	}

	@Override
	public void pA_WillDismissAdBrowser() {
		Log.d("PA", "ZenreTecAds will dismiss ad landing page");
		customListener.onDismissScreen();
	}
	
	@Override
	public JSONObject targetingParams() {
		// A new object replaces targetParams on each call, and the values are fixed literals, so
		// every request sends the same targeting; if a put throws, the partly filled object is
		// still returned.
		targetParams = new JSONObject();
		try 
		{
			targetParams.put("keywords", "food|dining");
			targetParams.put("gender", "m");
			targetParams.put("age", "25");
			targetParams.put("marital","1");
			targetParams.put("income","4");
			targetParams.put("edu", "2");
			targetParams.put("eth","9");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Log.d("PA DEBUG", "In PATargetingParamsListener Json parameters:"+targetParams.toString() );
		return targetParams;
	}
	

}
