/*
 * Keeps one WebView in a static field so every screen reuses the same instance and its history.
 * getSingletonWebview builds it on the first call and otherwise only rebinds the weak activity
 * reference; the context passed must be an Activity or the cast throws. loadLandingPageTemplate
 * loads a landing page of one of three types under a client that hands tel, mailto and market
 * links to other apps, and destroySingletonWebview drops the instance so the next call builds a
 * new one.
 */
package com.zenretec.ads.implementation.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenretec.ads.implementation.landing.PALandingInfo;
import com.zenretec.ads.statistics.PAAdStatisticsManager;

import java.lang.ref.WeakReference;

public class PAAdSingletonWebview extends WebView {
	private static PAAdSingletonWebview singletonWebview = null;
	/**
	 * Weak so the shared view does not keep a finished activity reachable; DefaultWebviewClient
	 * reads it when launching another app.
	 */
	protected WeakReference<Activity> activityReference;
	private PAAdStatisticsManager pAAdStatisticsManager;
	
	public static PAAdSingletonWebview getSingletonWebview(Context context) {
		if (singletonWebview == null) {
			singletonWebview = new PAAdSingletonWebview(context);
		}
		else {
			singletonWebview.updateContext((Activity)context);
		}
		return singletonWebview;
	}
	
	private PAAdSingletonWebview(Context context) {
		super(context);
		updateContext((Activity)context);
		// Starts invisible at full size; the browser screen makes it visible when attaching it.
		this.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(false);
		this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.setScrollbarFadingEnabled(true);
		this.getSettings().setLoadsImagesAutomatically(true);
		pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
	}
	
	public void updateContext(Activity context) {
		this.activityReference = new WeakReference<Activity>(context);
	}
	
	//Loads the landing page described by the landing info and returns whether a load was started.
	public boolean loadLandingPageTemplate(PALandingInfo info, String rawResponse){
		// True for html and url types whenever info is set, but for template only when both
		// rawResponse and info.data are present; other or missing types return false without
		// loading.
		boolean isValidLanding = false;
		// Replaces any client set earlier, such as the browser screen's PAAdBrowserClient.
		this.setWebViewClient(new DefaultWebviewClient());
		if(info != null && "template".equals(info.type)){
			if(rawResponse != null){

				// Escaping "</" as "<\/" keeps a sequence like </script> in the response from
				// closing a script block of the template once it replaces ${pa.raw_response}.
				rawResponse = rawResponse.replace("</", "<\\/");

				String template = info.data;
				if(template != null){
					isValidLanding = true;
					template = template.replace("${pa.raw_response}", rawResponse);
					this.loadDataWithBaseURL(null, template, "text/html", "utf-8", null);
				}
			}
		}
		else if(info != null && "html".equals(info.type)){
			isValidLanding = true;
			String data = info.data;
			this.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}
		else if(info != null && "url".equals(info.type)){
			isValidLanding = true;
			String url = info.data;
			this.loadUrl(url);
		}
		return isValidLanding;
	}

	public synchronized static void destroySingletonWebview(){
		singletonWebview = null;
	}
	
	private class DefaultWebviewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(!url.contains("about")){
			}
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("market:")){
				// If the activity is gone the link is dropped; returning true keeps the WebView
				// from loading it either way.
				PAAdSingletonWebview.this.stopLoading();
				// These links open in their own app: the dialer, mail or store.
				Activity activity = activityReference.get();
				if(activity != null){
					try{
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch(ActivityNotFoundException e){
					}
				}
				return true;
			}
			
			return false;
		}
	}
}
