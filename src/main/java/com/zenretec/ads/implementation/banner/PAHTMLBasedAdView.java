/*
 * Shows an HTML ad snippet in a WebView that this view creates and adds as a full-size child,
 * reporting outcomes to the listener inherited from PACustomAdView. displayAd builds the WebView,
 * loads the snippet and installs a WebViewClient whose callbacks then decide the result. An error
 * marks loadError and reports failure. A finished page with no error makes the WebView visible and
 * reports success. Any link the ad tries to open is passed to the listener instead of loading in
 * place.
 */
package com.zenretec.ads.implementation.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

@SuppressLint("SetJavaScriptEnabled") 
public class PAHTMLBasedAdView extends PACustomAdView {
	
	/**
	 * Shared between displayAd and the WebViewClient callbacks; onPageFinished reveals the ad only
	 * while it is still false.
	 */
	private boolean loadError;
	private WebView webview = null;
	private String html_snippet = null;
	private int timeChunks;
	private int timeOut;
	
	public PAHTMLBasedAdView(Context context,
			PACustomAdViewListener pACustomAdViewListener, String html_snippet, int timeChunks, int timeout, int closeButtonBlockTimeout, boolean needsSecondaryClicks) {
		super(context, pACustomAdViewListener, closeButtonBlockTimeout, needsSecondaryClicks);
		this.html_snippet = html_snippet;
		this.timeChunks = timeChunks;
		this.timeOut = timeout;
	}

	@Override
	public void displayAd() {
		// displayHtmlBasedAd returns true once the WebView is set up, so load errors reach the
		// listener from onReceivedError.
		if(!displayHtmlBasedAd())
		{
			loadError = true;
			if(pACustomAdViewListener != null)
				pACustomAdViewListener.notifyAdFailure();
		}
	}

	@Override
	public int getDisplayTime() {
		// The display time is the product of the two constructor values; for example, timeout 5
		// and timeChunks 3 give 15.
		return timeOut * timeChunks;
	}
	
	private boolean displayHtmlBasedAd()
	{
		// Each call creates a new WebView and clears loadError before loading.
		webview = null;
		loadError = false;
		webview = new WebView(getContext());
		// Kept hidden until the page has finished loading without errors.
		webview.setVisibility(View.INVISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		// A null base URL loads the snippet as inline HTML data.
		webview.loadDataWithBaseURL(null, html_snippet, "text/html", null, null);
        webview.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
        		// Setting loadError first stops onPageFinished, which can still fire after an
        		// error, from showing the view or reporting success.
        		loadError = true;
                if(pACustomAdViewListener != null)
                    pACustomAdViewListener.notifyAdFailure();
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning true keeps the WebView from navigating; the listener receives the URL
            	// with the close-button timeout and secondary-clicks flag held by the superclass.
            	if(pACustomAdViewListener != null)
                	pACustomAdViewListener.loadAdUrl(url, closeButtonBlockTimeout, needsSecondaryClicks);
            	return true;
            }
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		if(!loadError)
        		{
        			webview.setVisibility(View.VISIBLE);
        			if(pACustomAdViewListener != null)
        				pACustomAdViewListener.notifyAdSuccess();
        		}
        		super.onPageFinished(view, url);
        	}
        });
        // The WebView fills its parent and is centered in it; bringToFront then draws it above any
        // siblings already in this view.
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT );
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(webview, webViewParams);
        webview.bringToFront();
        return true;
	}
	
}
