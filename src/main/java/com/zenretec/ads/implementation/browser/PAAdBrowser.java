/*
 * Shows an ad's landing page in a full-screen activity built around the shared WebView, with done,
 * back, forward and reload buttons. onResume builds the screen once, detaches the shared WebView
 * from any earlier parent and, when a Url extra is given, rewrites its dest and clkpxl values and
 * starts the load. In browser mode PAAdBrowserClient records page statistics for the first page
 * and attaches the WebView when that page finishes. The done button stays disabled until the first
 * page finishes or a delayed handler message fires after the block timeout. The activity finishes
 * only from doneButtonAction, which reports statistics and notifies the ad manager first.
 */
package com.zenretec.ads.implementation.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import com.zenretec.ads.statistics.PABannerRequestInfo;
import com.zenretec.ads.utilities.PAUtil;

import java.util.List;

public class PAAdBrowser extends Activity {
	private boolean browserMode;
	private ProgressBar progressBar;
	private PAAdBrowserView pAAdBrowserView;
	/**
	 * True until the first page of this screen finishes; statistics and the one-time attach in
	 * PAAdBrowserClient run only while it is set.
	 */
	private boolean firstLoad;
	/**
	 * backPressed, forwardPressed and reloadPressed mark toolbar navigation so
	 * shouldOverrideUrlLoading does not count it as a secondary click; onPageFinished clears all
	 * three.
	 */
	private boolean backPressed;
	private boolean forwardPressed;
	private boolean reloadPressed;
	private int adIndex;
	private String loadUrl;
	/**
	 * Set by clearHistory to the size of the WebView's earlier history plus one.
	 */
	private int stepCorrection;
	private boolean needsSecondaryClicks;
	/**
	 * Limits secondary click tracking to one per loaded page; onPageFinished resets it.
	 */
	private boolean secondaryClickTracked;
	/**
	 * Request code for the mail, dial and market intents; onActivityResult closes the browser when
	 * a result with this code comes back.
	 */
	private final int PA_SPECIAL_ACTIVITY_LAUNCH = 200;
	private Button doneButton = null;
	private Button backButton = null;
	private Button forwardButton = null;
	private Button reloadButton = null;
	private Handler webViewTimer = null;
	private PAAdManager pAAdManager = null;
	/**
	 * Seconds before the done button is enabled even if the page has not finished; the intent
	 * default is 7.
	 */
	private int closeButtonBlockTimeout;
	private RelativeLayout webviewLayout;
	private RelativeLayout toolBar;
	
	private PAAdSingletonWebview webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	protected void onResume() {
		// The screen is built and the page loaded once; a later resume keeps both as they are.
		if(pAAdBrowserView != null){
			super.onResume();
			return;
		}
		pAAdBrowserView = new PAAdBrowserView(this);
		this.setContentView(pAAdBrowserView);
		pAAdManager = PAAdManager.getSingletonManager(this, null, null);
		pAAdManager.adViewVisible = false;
		progressBar = (ProgressBar) pAAdBrowserView.findViewById(11);
		progressBar.setVisibility(ProgressBar.GONE);
		Intent intent = getIntent();
        loadUrl = intent.getStringExtra("Url");
        stepCorrection = 0;
        needsSecondaryClicks = intent.getBooleanExtra("NeedsSecondaryClicks", false);
        closeButtonBlockTimeout = intent.getIntExtra("CloseButtonBlockTimeout", 7);
        doneButton = (Button) pAAdBrowserView.findViewById(2111);
        // The done button and both arrows start disabled; the timer or onPageFinished turns them
        // on.
        setDoneButtonState(false);
        backButton = (Button)pAAdBrowserView.findViewById(2121);
        forwardButton = (Button)pAAdBrowserView.findViewById(2131);
        reloadButton = (Button)pAAdBrowserView.findViewById(2141);
        setBrowserButtons(false);
        secondaryClickTracked = false;
        firstLoad = true;
        backPressed = false;
        forwardPressed = false;
        reloadPressed = false;
        // Kept in a field so every statistics call on this screen uses the ad index that was
        // current when it opened.
        adIndex = pAAdManager.adIndex;
        
        webviewLayout = (RelativeLayout) pAAdBrowserView.findViewById(1);
        toolBar = (RelativeLayout) pAAdBrowserView.findViewById(2);
        // The WebView is shared across screens; getSingletonWebview rebinds it to this activity.
        webView = PAAdSingletonWebview.getSingletonWebview(this);
        
        browserMode = intent.getBooleanExtra("BrowserMode", true);
        
        // Without browser mode no client is installed, so the client callbacks never run: page
        // statistics, the attach in onPageFinished and cancelBlockTimer are skipped, and only the
        // timer enables the done button.
        if(!browserMode){
        	webView.setWebViewClient(null);
        }
        else{
        	webView.setWebViewClient(new PAAdBrowserClient());
        }

		// Message 0 is the block timeout; cancelBlockTimer removes it once the first page has
		// finished.
		webViewTimer = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					setDoneButtonState(true);
					super.handleMessage(msg);
				}
			}
		};
		
        doneButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		doneButtonAction();
        	}
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
            	 backPressed = true;
                 webView.goBack();
             }
        });
        
        forwardButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
            	 forwardPressed = true;
                 webView.goForward();
             }
        });
        
        reloadButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
            	 reloadPressed = true;
                 webView.reload();
             }
        });
        
        
        
        // Runs before the load so stepCorrection counts only history from earlier screens and the
        // WebView is detached from any old parent before being re-added.
        clearHistory();
        
        if(loadUrl != null){
        	// Without a Url extra nothing is loaded and the WebView is shown with whatever page it
        	// already holds.
        	formatLandingUrl();
        	loadLandingPage();
        }
        else{
        	try{
        		webviewLayout.addView(webView);
        		webView.setVisibility(View.VISIBLE);
        	}
        	catch(Exception e){
        		
        	}
        }
        
        // With the default of 7 seconds this posts message 0 after 7000 ms.
        webViewTimer.sendEmptyMessageDelayed(0, closeButtonBlockTimeout*1000);
        super.onResume();
	}

	/**
	 * Hardware back is ignored, leaving doneButtonAction as the way out.
	 */
	@Override
	public void onBackPressed() {
		
	}

	/**
	 * Nulling the handler after removing message 0 makes later calls do nothing.
	 */
	private void cancelBlockTimer(){
		if (webViewTimer != null) {
			webViewTimer.removeMessages(0);
			webViewTimer = null;
		}
	}
	
	private void doneButtonAction(){
		PAAdStatisticsManager manager = PAAdStatisticsManager.getSingletonStatisticsManager();
		PABannerRequestInfo requestInfo = manager.getBannerRequestInfo(adIndex);
		if (requestInfo != null) {
			requestInfo.stopCloseStopWatch();
		}
		
		// The WebView is kept in place only when this is not browser mode and the first page has
		// not finished.
		if(!firstLoad || browserMode){
			webView.setWebViewClient(null);
			webView.stopLoading();
			webviewLayout.removeAllViews();
		}
		if(pAAdManager != null) {
			pAAdManager.startAsyncSendAdCycleStatistics(adIndex);
			pAAdManager.notifyAdBrowserDismiss();
		}
		finish();
	}
	
	/**
	 * Decodes then encodes the dest value and the clkpxl value, so a value that arrives raw or
	 * already encoded ends up encoded once.
	 */
	private void formatLandingUrl(){
		if(loadUrl.contains("dest=")){
			String subParam = loadUrl.substring(loadUrl.indexOf("dest=")+5);
			if(subParam != null){
				String decodedSubParam = Uri.decode(subParam);
				
				String encodedSubParam = Uri.encode(decodedSubParam);
				if(encodedSubParam != null){
					// replace swaps every occurrence of the old text in the URL, not only the one
					// after dest=.
					loadUrl = loadUrl.replace(subParam, encodedSubParam);
				}
			}
		}
		
		if(loadUrl.contains("clkpxl=")){
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(loadUrl);
			String clkpxl = sanitizer.getValue("clkpxl");
			if(clkpxl != null){
				UrlQuerySanitizer clkpxlSanitizer = new UrlQuerySanitizer(clkpxl);
				// The clkpxl value is rewritten only when it parses as a URL carrying exactly one
				// parameter of its own.
				if(clkpxlSanitizer.getParameterList().size() == 1){
					List<UrlQuerySanitizer.ParameterValuePair> parameterList = sanitizer.getParameterList();
					int count = 0;
					String nextParam = null;
					int nextParamIndex = -1;

					// When clkpxl sits at position p and at least five parameters follow it, the
					// parameter at p + 4 marks where the clkpxl slice ends; with ten parameters
					// and clkpxl at 2, 2 < 5 so the name at 6 is the marker, while with clkpxl at
					// 6 there is none and the slice runs to the end.
					for(UrlQuerySanitizer.ParameterValuePair pair: parameterList){
						if(pair.mParameter.equals("clkpxl")){
							if(count < parameterList.size() - 1 - 4){
								nextParamIndex = count + 4;
							}
							
						}
						if(count == nextParamIndex){
							nextParam = pair.mParameter;
						}
						count++;
					}

					String subParam = null;
					try{
						if(nextParam == null){
							subParam = loadUrl.substring(loadUrl.indexOf("clkpxl=")+7);
						}
						else{
							// The slice ends at the first "&name" in the whole URL; if that is
							// missing or comes before clkpxl=, substring throws, the exception is
							// caught and subParam stays null, leaving the URL unchanged.
							subParam = loadUrl.substring(loadUrl.indexOf("clkpxl=")+7, loadUrl.indexOf("&"+nextParam));
						}
					}
					catch(IndexOutOfBoundsException e){
						
					}
					if(subParam != null){
						String encodedSubParam = Uri.encode(Uri.decode(subParam));
						if(encodedSubParam != null){
							loadUrl = loadUrl.replace(subParam, encodedSubParam);
						}
					}
				}
			}
		}
	}
	
	private void loadLandingPage(){
		// Set again so the client's first-load statistics and attach apply to this load.
		firstLoad = true;
		
		webView.loadUrl(loadUrl);
	}
	
	private void clearHistory(){
		webView.stopLoading();
		
		//the close button stays disabled until the block timer fires or the first page finishes loading
		setDoneButtonState(false);
		// The shared WebView may still sit in an earlier screen's layout; clearing that parent
		// frees it to be added to webviewLayout later.
		ViewGroup vg = (ViewGroup)(webView.getParent());
		if (vg != null) {
			vg.removeAllViews();
		}
		// Input stays off until onPageFinished re-enables it in browser mode.
		webviewLayout.setClickable(false);
		webView.setClickable(false);
		webView.setEnabled(false);
		stepCorrection = webView.copyBackForwardList().getSize() + 1;
	}

	// Back navigation must not reach the history recorded before this landing page
	private boolean canGoBack(){
		// With three earlier entries stepCorrection is 4, so back turns on only when the WebView
		// can move four steps back.
		int steps = -stepCorrection;
		if(webView.canGoBackOrForward(steps)){
			return true;
		}
		else{
			return false;
		}
	}
	
	private boolean canGoForward(){
		return webView.canGoForward();
	}
	
	/**
	 * false disables both arrows while a page loads; true enables each arrow by whether that
	 * direction is currently possible.
	 */
	private void setBrowserButtons(boolean click){
		if(click){
			if(canGoBack()){
				backButton.setEnabled(true);
			}
			else{
				backButton.setEnabled(false);
			}
			
			if(canGoForward()){
				forwardButton.setEnabled(true);
			}
			else{
				forwardButton.setEnabled(false);
			}
		}
		else{
			backButton.setEnabled(false);
			forwardButton.setEnabled(false);
		}
	}
	
	private void setDoneButtonState(boolean state){
		doneButton.setEnabled(state);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // The toolbar's share comes from the weights: landscape gives it 20 of 100, or 20%,
	    // portrait 85 of 725, about 11.7%, and the rest goes to the WebView area.
	    float webviewX;
	    float toolbarY;
	    
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	webviewX = 80;
	    	toolbarY = 20;
	    } else {
	    	webviewX = 640;
	    	toolbarY = 85;
	    }
	    
	    float weightSum = webviewX + toolbarY;
		pAAdBrowserView.setWeightSum(weightSum);
		
		LinearLayout.LayoutParams webviewParams = (LinearLayout.LayoutParams) webviewLayout.getLayoutParams();
		webviewParams.weight = webviewX;
		LinearLayout.LayoutParams toolBarParams = (LinearLayout.LayoutParams) toolBar.getLayoutParams();
		toolBarParams.weight = toolbarY;
		
	    super.onConfigurationChanged(newConfig);
	}

	private class PAAdBrowserClient extends WebViewClient {
		/**
		 * Set by onReceivedError during the first load so onPageFinished does not also mark the
		 * banner a success.
		 */
		private boolean loadError = false;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only the first page starts the page and close stopwatches; later navigations just
			// show the progress bar.
			if(firstLoad){
				loadError = false;
 
				PAAdStatisticsManager manager = PAAdStatisticsManager.getSingletonStatisticsManager();
				PABannerRequestInfo requestInfo = manager.getBannerRequestInfo(adIndex);
				if(requestInfo != null){
					requestInfo.startPageStopWatch();
					requestInfo.startCloseStopWatch();
				}
			}
			progressBar.setVisibility(ProgressBar.VISIBLE);
			progressBar.bringToFront();
			setBrowserButtons(false);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if(firstLoad){
				loadError = true;
				
				PAAdStatisticsManager manager = PAAdStatisticsManager.getSingletonStatisticsManager();
				PABannerRequestInfo requestInfo = manager.getBannerRequestInfo(adIndex);
				manager.setTextInPageState("Page failed", Color.RED);
				if(requestInfo != null){
					requestInfo.stopPageStopWatch();
					requestInfo.setPageFailed();
				}
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(firstLoad){
				if(!loadError){
					PAAdStatisticsManager manager = PAAdStatisticsManager.getSingletonStatisticsManager();
					PABannerRequestInfo requestInfo = manager.getBannerRequestInfo(adIndex);
					manager.setTextInPageState("Page loaded", Color.GREEN);
					if(requestInfo != null){
						requestInfo.stopPageStopWatch();
						requestInfo.setBannerSuccess();
					}
				}
				// The first finished page enables the done button even after an error, and cancels
				// the block timer.
				setDoneButtonState(true);
				cancelBlockTimer();
				firstLoad = false;
				if(browserMode){
					webviewLayout.setClickable(true);
					webView.setClickable(true);
					webView.setEnabled(true);
					// addView throws if the WebView already has a parent; that exception is caught
					// and the screen carries on.
					try{
						webviewLayout.addView(webView);
			    		webView.setVisibility(View.VISIBLE);
			    	}
			    	catch(Exception e){
			    		
			    	}
				}
				else{
					webviewLayout.setClickable(false);
					webView.setClickable(false);
					webView.setEnabled(false);
				}
			}
			setBrowserButtons(true);
			progressBar.setVisibility(ProgressBar.GONE);
			webView.setClickable(true);
			// Resetting these flags lets the next link click on the new page count as one
			// secondary click.
			secondaryClickTracked = false;
			backPressed = false;
			forwardPressed = false;
			reloadPressed = false;
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(!firstLoad){
				// After the first page, the first navigation per page that did not come from back,
				// forward or reload is tracked as a secondary click when the intent asked for it.
				if(needsSecondaryClicks && !secondaryClickTracked && !reloadPressed && !backPressed && !forwardPressed){
					pAAdManager.trackClick(false);
					secondaryClickTracked = true;
				}
			}
			
			// mailto, tel and market links go to other apps under request code 200, and returning
			// true keeps the WebView from loading them; when no app is found the browser simply
			// stays open.
			if(url.startsWith("mailto:")){
				MailTo mt;
				try{
					mt = MailTo.parse(url);
					Intent i= PAUtil.newEmailIntent(PAAdBrowser.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					
					PAAdBrowser.this.startActivityForResult(i,PA_SPECIAL_ACTIVITY_LAUNCH);
				}
				catch(ParseException e){
					
				}
				catch(ActivityNotFoundException e){
					
				}
				return true;
			}
			else if(url.startsWith("tel:")){
				try{
					Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
					PAAdBrowser.this.startActivityForResult(i,PA_SPECIAL_ACTIVITY_LAUNCH);
				}
				catch(ActivityNotFoundException e){
					
				}
				return true;
			}
			else if(url.startsWith("market:")){
				try{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					PAAdBrowser.this.startActivityForResult(i,PA_SPECIAL_ACTIVITY_LAUNCH);
				}
				catch(ActivityNotFoundException e){
					
				}
				return true;
			}
			
			
			// Otherwise let the WebView load it
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from a mail, dial or store app closes the browser whatever the result code.
		if(requestCode == PA_SPECIAL_ACTIVITY_LAUNCH){
			doneButtonAction();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
