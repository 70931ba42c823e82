/*
 * Drives a banner ad cycle as a process-wide singleton: an init request configures cache size,
 * retry delays and location, then ads are fetched into a banner cache, shown through the attached
 * layout and rotated by a timer. Server replies come back through the handle…Response methods,
 * which feed the cycle again by caching or showing banners, retrying after errors or recording
 * impressions and clicks. The activity and layout are held only through weak references that
 * updateReferences replaces, so each step that touches them first checks they are still alive.
 * Flags such as adCycleStarted, adCycleHalted, adTracked and displayAdImmediately are shared by
 * the timer, the request path and the response handlers and decide which branch each one takes.
 * Until the init reply has been handled, requestAd only sends the init request.
 */
package com.zenretec.ads.implementation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenretec.ads.PAAdListener;
import com.zenretec.ads.PALayout;
import com.zenretec.ads.PATargetingParamsListener;
import com.zenretec.ads.PATestingParamsListener;
import com.zenretec.ads.exceptions.GameIdNotFoundException;
import com.zenretec.ads.exceptions.NoConnectivityException;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import com.zenretec.ads.implementation.browser.PAAdSingletonWebview;
import com.zenretec.ads.implementation.cache.PABannerCache;
import com.zenretec.ads.implementation.landing.PALandingInfo;
import com.zenretec.ads.implementation.landing.PALandingTemplateManager;
import com.zenretec.ads.implementation.location.LocationUpdateRunnable;
import com.zenretec.ads.implementation.location.PAAdLocationInfo;
import com.zenretec.ads.implementation.network.PAAdJsonResponse;
import com.zenretec.ads.implementation.network.PAAdResponse;
import com.zenretec.ads.implementation.network.PAAdResponseError;
import com.zenretec.ads.implementation.network.PAAdServerAPIManager;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import com.zenretec.ads.statistics.PABannerRequestInfo;
import com.zenretec.ads.utilities.PAUtil;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PAAdManager {
	
	/**
	 * Rotation timer: message 0 triggers rollOver; created by initRefreshTimer, cancelled by
	 * cancelRefreshTimer and dropped by stopRequesting.
	 */
	private Handler adRefreshTimer;
	/**
	 * Image downloaded for the current banner, reused by getImageFromUrl so a redisplay needs no
	 * new download; resetAdCycle clears it at each rotation.
	 */
	private Bitmap ad_image;
	/**
	 * Index into retryTimeoutPatternData for the next retry delay; set back to 0 when a cycle
	 * starts or after total failure is reported.
	 */
	private int retryCount;
	/**
	 * Starts at -1 and is incremented on a rotation while the cache held a banner and when an ad
	 * is shown directly, so the first banner shown counts as 0.
	 */
	public int adIndex;
	public WeakReference<Activity> activityReference; 
	private WeakReference<PALayout> pALayoutReference;
	
	protected PAAdServerAPIManager serverManager;
	protected PAAdSingletonWebview singletonWebview;
	private PALandingTemplateManager pALandingTemplateManager;
	
	public boolean adTracked;
	public boolean adViewVisible;
	public boolean repeatRequest;
	public boolean adCycleStarted;
	public boolean adCycleHalted;
	public boolean shouldResumeAdCycle;
	public boolean totalAdFailure;
	public boolean displayAdImmediately;
	/**
	 * Parsed data of the banner whose cycle is running; click, impression, statistics and landing
	 * calls do nothing while it is null.
	 */
	private PAAdBannerCommonData commonData;
	
	public Random animationRandomGenerator;
	/**
	 * Retry delays in seconds as text tokens; the length of this array is the number of delayed
	 * retries allowed before total failure.
	 */
	private String[] retryTimeoutPatternData;
	public String gameID_PA;
	protected boolean initRequestFinished;
	public int bannerWidth;
	public int bannerHeight;
	public PAAdLocationInfo pAAdLocationInfo;
	public long locationExpiryInterval;
	private PAAdStatisticsManager pAAdStatisticsManager;
	public LocationUpdateRunnable locationUpdater;
	
	private String packageId;
	
	//Singleton
	private static PAAdManager singletonAdManager = null;
	
	//Listeners
	private PATargetingParamsListener pATargetingParamsListener = null;
	private PATestingParamsListener pATestingParamsListener = null;
	private PAAdListener pAAdListener = null;
	
	//CacheData
	private PABannerCache pABannerCache = null;
	/**
	 * Last value the targeting listener returned; it is still returned after the listener is
	 * removed.
	 */
	private JSONObject pATargetingParamCache;
	private JSONObject pATestingParamCache;
	
	//Keys for Init Response Data
	private final String kPAAdInitResponseAdRetryTimeoutPattern = "ad_request_timeout_pattern";
	private final String kPAAdInitResponseAdCacheSize = "ad_cache_size";
	private final String kPAAdInitResponseLocationInfo = "location";
	private final String kPAAdInitResponseLocationExpiry = "location_expiry_interval";
	
	//Defaults
	private final int kPAAdDefaultCacheSize = 3;
	/**
	 * Splits into five tokens of 5 seconds, allowing five delayed retries.
	 */
	private final String kPAAdDefaultRetryPattern = "5.0 5.0 5.0 5.0 5.0";
	private final float kPAAdDefaultRetryTimeout = 5.0f;
	/**
	 * 10*60*1000 = 600000 ms, ten minutes; expiry values from the init reply are converted to
	 * milliseconds to match.
	 */
	private final long kPAAdDefaultLocationInterval = 10*60*1000;
	private final String kPAAdFallbackLocationInfo = "fallback_locationInfo";
	private final String kPAAdGeoTimestamp = "geo_timestamp";
	
	public final String kPAInstallTrack = "install_track";	
	
	private PAAdManager() {
		
	}
	
	/**
	 * A missing game ID is read from manifest metadata; if that fails the error is only printed
	 * and init goes on with a null ID. The cast means the context must be an Activity.
	 */
	private PAAdManager(Context context, PALayout mPALayout, String gameID)
	{
		if(gameID == null){
			try {
				gameID = getPAGameID(context);
			} catch (GameIdNotFoundException e) {
				e.printStackTrace();
			}
		}
		init((Activity) context, mPALayout, gameID);
	}
	
	/**
	 * Clears per-session state, builds the server, webview and landing helpers, starts location
	 * updates, binds the activity and layout, then prepares the rotation timer.
	 */
	private void init(Activity activity, PALayout mPALayout, String gameID_PA){
		
		//Listeners
		this.pATargetingParamsListener = null;
		this.pATestingParamsListener = null;
		
		//CacheData
		this.pABannerCache = null;
		this.packageId = null;
		this.retryTimeoutPatternData = null;
		pAAdLocationInfo = null;
		this.ad_image = null;
		this.adIndex = -1;
		displayAdImmediately = false; //Set when the cache is empty and the next received ad must be shown directly
		
		this.serverManager = new PAAdServerAPIManager(activity,this);
		this.singletonWebview = PAAdSingletonWebview.getSingletonWebview(activity);
		this.pALandingTemplateManager = new PALandingTemplateManager(activity, this);
		this.adViewVisible = true;
		this.locationExpiryInterval = kPAAdDefaultLocationInterval;
		this.locationUpdater = new LocationUpdateRunnable(activity, locationExpiryInterval);
		// run is called directly so the first location update happens on this thread right away.
		locationUpdater.run();
		this.totalAdFailure = false;
		this.initRequestFinished = false;
		
		this.animationRandomGenerator = new Random();
		
		this.pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
		
		// updateReferences calls removeReferences, which sets adViewVisible back to false, so
		// after init it is false until it is set true again.
		this.updateReferences(activity, mPALayout, gameID_PA);
		
		if(mPALayout != null)
			this.setBaseUrl(mPALayout.baseUrl);
		this.resetAdCycle();
		
		// Assigned after updateReferences, so the constructor's ID replaces whatever updateGameID
		// kept, even when it is null.
		this.gameID_PA = gameID_PA;
		this.initRefreshTimer();
	}
	
	private void initRefreshTimer(){
		// A Handler built with no Looper binds to the calling thread's Looper, so this must run on
		// a thread that has one, normally the UI thread.
		this.adRefreshTimer = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (msg.what == 0)
				{
					rollOver();
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * The first call builds the manager; later calls only rebind the activity and layout, and
	 * their game ID is taken only if the current one is null or blank.
	 */
	public static PAAdManager getSingletonManager(Context context, PALayout pALayout, String gameID_PA)
	{
		if(singletonAdManager == null)
			singletonAdManager = new PAAdManager(context, pALayout, gameID_PA);
		else
			singletonAdManager.updateReferences((Activity) context, pALayout, gameID_PA);
		
		return singletonAdManager;
	}
	
	public void setPATargetingParamListener(PATargetingParamsListener listener){
		this.pATargetingParamsListener = listener;
	}
	
	public void setPATestingParamsListener(PATestingParamsListener listener){
		this.pATestingParamsListener = listener;
	}
	
	public void setPAAdListener(PAAdListener listener){
		this.pAAdListener = listener;
	}
	
	public void setBaseUrl(String bUrl){
		if(serverManager!=null)
			serverManager.setBaseUrl(bUrl);
	}
	
	public String getBaseUrl(){
		return serverManager == null ? null : serverManager.getBaseUrl();
	}
	
	public void setPackageID(String packageID){
		this.packageId = packageID;
	}
	
	public String getPackageID(){
		return packageId;
	}
	
	
	/**
	 * Tries the calling activity's metadata first and falls back to application metadata only when
	 * the activity has no metadata bundle at all. A missing key makes toString throw
	 * NullPointerException, which, like an unknown component, is rethrown as
	 * GameIdNotFoundException.
	 */
	private String getPAGameID(Context context) throws GameIdNotFoundException {
		String pkgName = context.getPackageName();
		String activityName = context.getClass().getName();
		PackageManager pm = context.getPackageManager();
		Bundle bundle;
		try{
			ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(pkgName, activityName), PackageManager.GET_META_DATA);
			bundle = activityInfo.metaData;
			if(bundle != null){
				return bundle.get("ZENRETEC_GAMEID").toString();
			}else{
				try {
					ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
					bundle = appInfo.metaData;
					if(bundle != null){
						return bundle.get("ZENRETEC_GAMEID").toString();
					}else{
						throw new GameIdNotFoundException("The Game Id provided by ZenreTec couldn't be retrieved");
					}
				} catch (PackageManager.NameNotFoundException e) {
					throw new GameIdNotFoundException("The Game Id provided by ZenreTec couldn't be retrieved");
				} catch (NullPointerException e){
					throw new GameIdNotFoundException("The Game Id provided by ZenreTec couldn't be retrieved");
				}
			}
		}catch(PackageManager.NameNotFoundException e){
			throw new GameIdNotFoundException("The Game Id provided by ZenreTec couldn't be retrieved");
		}catch(NullPointerException e){
			throw new GameIdNotFoundException("The Game Id provided by ZenreTec couldn't be retrieved");
		}
	}
	
	/**
	 * Old references are dropped first. A live layout also receives the game ID and supplies
	 * banner size limits and both listeners; with a null layout the earlier listeners and banner
	 * size stay as they were.
	 */
	public void updateReferences(Activity activity, PALayout pALayout, String gameID_PA)
	{
		this.removeReferences();
		if(locationUpdater != null){
			locationUpdater.updateActivity(activity);
		}
		this.activityReference = new WeakReference<Activity>(activity);
		if(pALayout!=null)
			this.pALayoutReference = new WeakReference<PALayout>(pALayout);
		else 
			this.pALayoutReference = null;
		updateGameID(gameID_PA);
		if(singletonWebview!=null)
			singletonWebview.updateContext(activity);
		if(pALayoutReference!=null){
			PALayout tempLayout = pALayoutReference.get();
			if(tempLayout!=null){
				tempLayout.gameID = this.gameID_PA; 
				bannerWidth = tempLayout.maxWidth;
				bannerHeight = tempLayout.maxHeight;
				this.setPATargetingParamListener(tempLayout.pATargetingParamsListener);
				this.setPATestingParamsListener(tempLayout.pATestingParamsListener);
			}
		}

	}
	
	/**
	 * Only fills an empty ID: with a current ID of "" and a new one of "abc" the ID becomes "abc",
	 * but a current "xyz" is never replaced, and a null new ID changes nothing.
	 */
	private void updateGameID(String gameID_PA)
	{
		if((this.gameID_PA==null || this.gameID_PA.trim().equals("")) &&
				(gameID_PA!=null && !gameID_PA.equals(this.gameID_PA)))
			this.gameID_PA = gameID_PA;
	}
	
	protected void removeReferences()
	{
		this.activityReference = null; 
		this.pALayoutReference = null;
		this.adViewVisible = false;
	}
	
	public boolean hasTargetingParams()
	{
		return this.pATargetingParamsListener!= null; 
	}
	
	public boolean hasTestingParams(){
		return this.pATestingParamsListener!= null; 
	}
	
	/**
	 * Replaces any earlier cache, so banners cached before a second init reply are discarded.
	 */
	private void initBannerCache(int cacheSize){
		if(pABannerCache != null)
			pABannerCache = null;
		
		pABannerCache = new PABannerCache(cacheSize);
	}
	
	public void notifyAdBrowserDismiss(){
		this.adCycleHalted = false;
		this.shouldResumeAdCycle = true;
		if(this.pAAdListener != null)
			this.pAAdListener.pA_WillDismissAdBrowser();
	}

	/**
	 * Splits on single spaces: "2 4 8" gives three retries of 2, 4 and 8 seconds, while a double
	 * space yields an empty token that parseFloat rejects, so that retry uses the 5-second
	 * default.
	 */
	private void initRetryTimeoutPatternData(String patternString){
		if(retryTimeoutPatternData != null)
			retryTimeoutPatternData = null;
		
		this.retryTimeoutPatternData = patternString.split(" ");
	}
	
	/**
	 * A null location clears the in-memory info but leaves the earlier stored copy; a non-null one
	 * is stored with the current timestamp before being wrapped.
	 */
	private void initLocationInfo(JSONObject locationObj, long expiryInterval){
		if(pAAdLocationInfo != null)
			pAAdLocationInfo = null;
		
		if(locationObj!=null){
			String timeStamp = PAUtil.getTimestampInRFC3339Format();
			saveLocationInfo(locationObj.toString(), timeStamp, expiryInterval);
			pAAdLocationInfo = new PAAdLocationInfo(locationObj, timeStamp, expiryInterval);
		}
	}

	/**
	 * Any missing link (no activity, no ConnectivityManager, no active network) counts as offline.
	 */
	private boolean isOnline() {
		if (this.activityReference == null)
			return false;
		Activity activity = this.activityReference.get();
		if (activity == null)
			return false;
		ConnectivityManager cm= (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo ni= cm.getActiveNetworkInfo();
		if (ni != null) 
		{
			return ni.isConnectedOrConnecting();
		}
		return false;
	}
	
	/**
	 * Offline calls are silently dropped with no later retry here; the stored install flag is set
	 * only by handleTrackInstallationResponse.
	 */
	public void trackInstallation(){
		try{
			startTrackInstallationRequest();
		}catch(NoConnectivityException e){
			
		}
	}
	
	private void startTrackInstallationRequest() throws NoConnectivityException{
		if(!isOnline()){
			throw new NoConnectivityException("The device is not connected to internet");
		}
		if(serverManager!=null){
			serverManager.asyncTrackInstallationRequest();
		}
	}
	
	/**
	 * Before the init reply this only sends the init request; handleInitRequestResponse sets
	 * initRequestFinished and calls back here to show the first banner.
	 */
	public void requestAd(){
		if(!initRequestFinished){
			try{
				startInitRequest();
			}catch(NoConnectivityException e){
				
			}
		}else{
			// When not repeating, a tracked ad in a running cycle is rotated out first, so the
			// banner shown next is a fresh one.
			if(!repeatRequest && adTracked && !adCycleHalted){
				rollOver();
			}
			displayBannerFromCache();
		}
	}
	
	private void startInitRequest() throws NoConnectivityException{
		if(!isOnline()){
			throw new NoConnectivityException("The device is not connected to internet");
		}
		if(serverManager!=null){
			serverManager.asyncInitRequest();
		}
	}
	
	private void startServerAdRequest() throws NoConnectivityException{
		if(!isOnline()){
			throw new NoConnectivityException("The device is not connected to internet");
		}
		if(serverManager!=null){
			serverManager.asyncRequestAd();
		}
	}
	
	/**
	 * Starts a cycle only when none is running: the cached banner becomes commonData, its landing
	 * page is prepared and rotation is scheduled, unless the cycle is halted.
	 */
	public void startRefreshTimer(int seconds){
		if(!adCycleStarted)
		{
			commonData = null;
			
			PAAdJsonResponse adResponse = null;
			if(pABannerCache!=null){
				adResponse = pABannerCache.getAdFromCache();
			}
			if(adResponse!=null){
				
				commonData = new PAAdBannerCommonData(adResponse.getJsonValue());
				startLandingTemplateTask();
				retryCount = 0;
				// The seconds are multiplied by 1000 to get the delay in milliseconds. For example,
				// 30 gives 30000 ms.
				long delay = seconds*1000;
				if(adRefreshTimer == null)
					initRefreshTimer();
				if (adRefreshTimer != null && !adCycleHalted) 
					adRefreshTimer.sendEmptyMessageDelayed(0, delay);  
				adCycleStarted = true;
			}
			// Runs even when the cache had no banner, so the cache keeps being filled while it has
			// room.
			if(pABannerCache!=null && pABannerCache.canAddBanner()){
				startNewAdRequest();
			}
		}
	}
		
	/**
	 * The statistics request needs both stored request info for that index and a current banner.
	 */
	public void startAsyncSendAdCycleStatistics(int adIndex){
		PABannerRequestInfo requestInfo = pAAdStatisticsManager.getBannerRequestInfo(adIndex);
		if(requestInfo!=null && serverManager != null && commonData != null){
			serverManager.asyncSendAdCycleStatistics(commonData, requestInfo);
		}
	}
	
	/**
	 * Recreates the landing manager if it was dropped, then either fetches the landing template
	 * from the server or, when none is needed, loads the landing page straight away.
	 */
	private void startLandingTemplateTask(){
		if(pALandingTemplateManager == null){
			if(activityReference == null)
				return;
			
			Activity activity = activityReference.get();
			if(activity == null)
				return;
			
			pALandingTemplateManager = new PALandingTemplateManager(activity, this);
		}
		if(commonData!=null){
			if(pALandingTemplateManager.needsLandingInfo(commonData)){
				if(this.serverManager != null){
					serverManager.asyncGetLandingTemplate(commonData);
				}
			}else{
				loadLandingInfoInWebview();
			}
		}
	}
	
	private void cancelRefreshTimer()
	{
		if(adRefreshTimer != null)
			adRefreshTimer.removeMessages(0);
	}
	

	/**
	 * Pending rotations are removed; a later resumeAdCycle or notifyAdBrowserDismiss clears the
	 * halted flag.
	 */
	public void haltAdCycle()
	{
		cancelRefreshTimer();
		adCycleHalted = true;
	}
	
	/**
	 * Unlike startRefreshTimer, this schedules a rotation even when a cycle is already running,
	 * and it clears both the halted and resume flags.
	 */
	public void resumeAdCycle(int seconds){
		if(adRefreshTimer == null)
			initRefreshTimer();
		long delay = seconds*1000;
		adRefreshTimer.sendEmptyMessageDelayed(0, delay);
		adCycleHalted = false;
		shouldResumeAdCycle = false;
	}
	
	/**
	 * When an image is already held, the url is ignored and that image is handed to the layout
	 * again.
	 */
	public void getImageFromUrl(String url){
		if(ad_image!=null){
			setImageInLayout(ad_image);
		}
		else{
			if(serverManager != null)
			{
				serverManager.asyncGetImage(url);
			}
		}
	}
	
	public PALandingInfo getLandingInfo(){
		if(pALandingTemplateManager!=null && commonData != null)
			return pALandingTemplateManager.getLandingInfo(commonData);
		else
			return null;
	}
	
	/**
	 * Returns the raw JSON of the banner the cache currently gives out, or null when there is
	 * none.
	 */
	public String getResponseData(){
		PAAdJsonResponse adResponse = null;
		if(pABannerCache!=null){
			adResponse = pABannerCache.getAdFromCache();
		}
		if(adResponse!=null){
			return adResponse.getJsonValue().toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Asks the listener each time so targeting values stay current, keeping the last answer in the
	 * cache field.
	 */
	public JSONObject getTargetParams(){
		if(pATargetingParamsListener!=null){
			pATargetingParamCache = pATargetingParamsListener.targetingParams();
		}
		return pATargetingParamCache;
	}
	
	public JSONObject getTestingParams(){
		if(pATestingParamsListener!=null){
			pATestingParamCache = pATestingParamsListener.testingParams();
		}
		
		return pATestingParamCache;
	}
	
	public void trackClick(boolean primaryOrSecondary){
		if(serverManager!=null && commonData != null){
			serverManager.asyncTrackClick(commonData, primaryOrSecondary);
		}
	}
	
	/**
	 * Skipped once adTracked is set, so each banner is reported at most once per cycle.
	 */
	public void trackImpression(){
		if(!adTracked && serverManager!=null && commonData != null)
			serverManager.asyncTrackImpression(commonData);
	}
	
	/**
	 * Called by the timer or by requestAd. Cancels pending rotations, counts the outgoing banner,
	 * advances the cache and resets the cycle flags; with repeating enabled and a visible view,
	 * the next banner is shown at once.
	 */
	public void rollOver(){
		if(pABannerCache!=null)
		{
			cancelRefreshTimer();
			if(pABannerCache.hasBanner()){
				adIndex++;
			}
			pABannerCache.rollOverCache();
			resetAdCycle();
			if(repeatRequest && adViewVisible){
				displayBannerFromCache();
			}
		}
	}

	private void resetAdCycle(){
		adTracked = false;
		ad_image = null;
		adCycleStarted = false;
		adCycleHalted = false;
		shouldResumeAdCycle = false;
	}
	
	/**
	 * With the default five-entry pattern, errors one to five schedule retries after 5 s each
	 * while retryCount moves from 0 to 5; the sixth consecutive error finds retryCount equal to 5,
	 * resets it and reports total failure.
	 */
	private void retryAdRequestForError(PAAdResponseError response){
		
		if(retryCount == retryTimeoutPatternData.length)
		{
			retryCount = 0;
			notifyTotalAdFailure();
		}
		else
		{
			scheduleRetry(shouldHaveDelayForError(response));
			retryCount++; 
		}
	}
	
	private void scheduleRetry(boolean withDelay){
		if(withDelay){
			float delayInSeconds = kPAAdDefaultRetryTimeout;
			try{
				// A token that is not a number keeps the 5-second default for this retry.
				delayInSeconds = Float.parseFloat(retryTimeoutPatternData[retryCount]);
			}catch(NumberFormatException e){
				
			}
			scheduledRetry(delayInSeconds);
		}else{
			startNewAdRequest();
		}
	}
	
	private boolean shouldHaveDelayForError(PAAdResponseError response){
		return true;
	}
	
	/**
	 * Seconds become milliseconds, for example 2.5 gives 2500; each retry gets its own Handler on
	 * the calling thread.
	 */
	private void scheduledRetry(float delay){
		final long delayInMillis = (long)(delay*1000);
		Handler retryTimer = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					startNewAdRequest();
				}
				super.handleMessage(msg);
			}
		};
		retryTimer.sendEmptyMessageDelayed(0, delayInMillis);
	}
	
	private void startNewAdRequest(){
		try{
			startServerAdRequest();
		}catch(NoConnectivityException e){
			
		}
	}
	
	/**
	 * The cache must exist, which an init reply guarantees; while repeating and not waiting to
	 * show an ad directly, requests continue until the cache is full.
	 */
	private void saveNewBannerToCache(PAAdJsonResponse jsonBanner){
		pABannerCache.addNewBannerToCache(jsonBanner);
		if(repeatRequest && pABannerCache.canAddBanner()){
			if(!displayAdImmediately)
				startNewAdRequest();
		}
	}
	
	/**
	 * Clears displayAdImmediately after saving, so later replies go to the cache instead of
	 * straight to the layout.
	 */
	public void saveBannerToCache(JSONObject jsonBannerObj){
		PAAdJsonResponse jsonBanner = new PAAdJsonResponse(jsonBannerObj);
		saveNewBannerToCache(jsonBanner);
		displayAdImmediately = false;
	}
	
	/**
	 * An empty cache sets displayAdImmediately so the next ad reply is shown directly rather than
	 * cached.
	 */
	private void displayBannerFromCache(){
		PAAdJsonResponse displayAd = null;
		if(pABannerCache!=null){
			displayAd = pABannerCache.getAdFromCache();
		}
		if(displayAd!=null){
			displayAdFromResponse(displayAd);
		}else{
			displayAdImmediately  = true;
			startNewAdRequest();
		}
	}
	
	/**
	 * Does nothing if the layout has been released.
	 */
	private void displayAdFromResponse(PAAdJsonResponse jsonBanner){
		if(pALayoutReference!=null){
			PALayout tempLayout = pALayoutReference.get();
			if(tempLayout!=null){
				tempLayout.setupAdFromJsonString(jsonBanner.getJsonValue());
			}
		}
	}
	
	/**
	 * Used when the init reply is invalid: default cache and retry pattern, with location taken
	 * from the last stored copy.
	 */
	private void setupInitDefaults(){
		initBannerCache(kPAAdDefaultCacheSize);
		initRetryTimeoutPatternData(kPAAdDefaultRetryPattern);
		
		pAAdLocationInfo = getSavedLocationInfo();
	}
	
	/**
	 * Written with commit, so the values are on disk before this returns.
	 */
	private void saveLocationInfo(String jsonObjInfo, String timeStamp, long expInterval){
		if(activityReference != null){
			Activity activity = activityReference.get();
			if(activity != null){
				// The same "ZenreTecAds" preferences file holds the fallback location and the
				// install-tracked flag.
				SharedPreferences locInfoPref = activity.getSharedPreferences("ZenreTecAds", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = locInfoPref.edit();
				prefsEditor.putString(kPAAdFallbackLocationInfo, jsonObjInfo);
				prefsEditor.putString(kPAAdGeoTimestamp, timeStamp);
				prefsEditor.putLong(kPAAdInitResponseLocationExpiry, expInterval);
				prefsEditor.commit();
			}
		}			
	}
	
	/**
	 * The expiry falls back to ten minutes if it was never stored; unparseable stored JSON gives
	 * null.
	 */
	private PAAdLocationInfo getSavedLocationInfo(){
		if(activityReference != null){
			Activity activity = activityReference.get();
			if(activity != null){
				SharedPreferences locInfoPref = activity.getSharedPreferences("ZenreTecAds", Context.MODE_PRIVATE);
				String fallbackLocation = locInfoPref.getString(kPAAdFallbackLocationInfo, null);
				String timeStamp = locInfoPref.getString(kPAAdGeoTimestamp, null);
				long expiryInterval = locInfoPref.getLong(kPAAdInitResponseLocationExpiry, kPAAdDefaultLocationInterval);
				if(fallbackLocation!=null){
					try {
						JSONObject jsonLocationObj = new JSONObject(fallbackLocation);
						return new PAAdLocationInfo(jsonLocationObj, timeStamp, expiryInterval);
					} catch (JSONException e) {
						return null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Each field falls back to its default on its own when absent or malformed. Location expiry
	 * arrives in seconds, so 600 becomes 600000 ms and is also pushed to the running location
	 * updater.
	 */
	private void setupInitParams(JSONObject jsonInitData){
		int adCacheSize;
		long locationExpiry;
		try {
			adCacheSize = jsonInitData.getInt(kPAAdInitResponseAdCacheSize);
		} catch (JSONException e) {
			adCacheSize = kPAAdDefaultCacheSize;
		}
		initBannerCache(adCacheSize);
		
		//The Retry Timeout Pattern
		String retryTimeoutPattern = null;
		try {
			 retryTimeoutPattern = jsonInitData.getString(kPAAdInitResponseAdRetryTimeoutPattern);
		} catch (JSONException e) {
			retryTimeoutPattern = kPAAdDefaultRetryPattern;
		}
		initRetryTimeoutPatternData(retryTimeoutPattern);
		
		try {
			locationExpiry = ((long)jsonInitData.getInt(kPAAdInitResponseLocationExpiry)) * 1000;
		} catch (JSONException e) {
			locationExpiry = kPAAdDefaultLocationInterval;
		}
		locationExpiryInterval = locationExpiry;
		if(locationUpdater!= null){
			locationUpdater.setLocationUpdateInterval(locationExpiryInterval);
		}
		
		//Location
		JSONObject locInfo = null;
		try {
			String jsonString = jsonInitData.getString(kPAAdInitResponseLocationInfo);
			locInfo = new JSONObject(jsonString);
		} catch (JSONException e) {
			locInfo = null;
		}
		initLocationInfo(locInfo, locationExpiryInterval);
	}
	
	/**
	 * A no-ads reply ends the attempt when an ad was due for direct display and otherwise asks
	 * again at once without delay; other errors go through the retry pattern. A good reply is
	 * shown directly or cached.
	 */
	public void handleAdRequestResponse(PAAdResponse response)
	{
		if(!isValidResponse(response))
		{
			if(response!=null)
			{
				// The cast holds because isValidResponse rejects a non-null response only when its
				// class is exactly PAAdResponseError.
				PAAdResponseError responseError = (PAAdResponseError) response;
				if(responseError.getErrorCode() == PAAdResponse.kPANoAdsAvailableResponseCode){
					if(displayAdImmediately)
						notifyTotalAdFailure();
					else{
						startNewAdRequest();
					}
				}
				else
				{
					retryAdRequestForError(responseError);
				}
			}
		}else{
			PAAdJsonResponse rawResponse = (PAAdJsonResponse) response;
			if(displayAdImmediately){
				adIndex++;
				displayAdFromResponse(rawResponse);
			}else{
				saveNewBannerToCache(rawResponse);
			}
		}
	}
	
	/**
	 * Checks the exact class, so a subclass of PAAdResponseError would count as valid.
	 */
	private boolean isValidResponse(PAAdResponse response)
	{
		if(response == null)
			return false;
		if(response.getClass().equals(PAAdResponseError.class))
			return false;
		
		return true;	
	}
	
	/**
	 * The flag is set even when the layout has already been released.
	 */
	private void notifyTotalAdFailure()
	{
		if(pALayoutReference != null)
		{
			PALayout tempLayout = pALayoutReference.get();
			if(tempLayout!=null)
			{
				tempLayout.notifyTotalAdFailure();
			}
		}
		this.totalAdFailure = true;
	}
	
	/**
	 * Passes the raw JSON of the current cached banner along with the landing info to the shared
	 * webview.
	 */
	private void loadLandingInfoInWebview(){
		if(activityReference !=null){
			PALandingInfo landingInfo = getLandingInfo();
			String rawString = this.getResponseData();
			if(landingInfo!=null && singletonWebview!=null){
				singletonWebview.loadLandingPageTemplate(landingInfo, rawString);
			}
		}
	}
	
	/**
	 * Records the install flag in the shared preferences only for a valid reply while the activity
	 * is alive.
	 */
	public void handleTrackInstallationResponse(PAAdResponse response)
	{
		if(isValidResponse(response))
		{
			if(activityReference != null)
			{
				Activity activity = activityReference.get();
				if(activity != null)
				{
					SharedPreferences locInfoPref = activity.getSharedPreferences("ZenreTecAds", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = locInfoPref.edit();
					prefsEditor.putBoolean(kPAInstallTrack, true);
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Whether the init reply is valid or not, configuration is completed and requestAd runs again,
	 * now past the init branch.
	 */
	public void handleInitRequestResponse(PAAdResponse response){
		if(!isValidResponse(response)){
			setupInitDefaults();
		}else{
			PAAdJsonResponse initResponse = (PAAdJsonResponse) response;
			JSONObject initObjData = initResponse.getJsonValue();
			setupInitParams(initObjData);
		}
		initRequestFinished = true;
		requestAd();

	}
	
	/**
	 * The image is kept so getImageFromUrl can reuse it until the next rotation.
	 */
	public void handleGetImageResponse(Bitmap image){
		this.ad_image = image;
		setImageInLayout(image);
	}
	
	private void setImageInLayout(Bitmap image){
		if(pALayoutReference != null){
			PALayout tempPALayout = pALayoutReference.get();
			if(tempPALayout!=null){
				tempPALayout.handleGetImageResponse(image);
			}
		}
	}
	
	/**
	 * Success or failure is counted either way; adTracked becomes true only if the layout is still
	 * there to receive the result.
	 */
	public void handleTrackImpressionResponse(PAAdResponse response){
		if(!isValidResponse(response)){
			this.pAAdStatisticsManager.addImpressionFailed();
		}else
		{
			this.pAAdStatisticsManager.addImpressionSuccess();
		}
		if(pALayoutReference!=null){
			PALayout tempLayout = pALayoutReference.get();
			if(tempLayout!=null){
				tempLayout.handleTrackImpressionResponse(response);
				adTracked = true;
			}
		}
	}

	/**
	 * Only primary clicks are counted in statistics, but the layout is told about both kinds.
	 */
	public void handleTrackClickResponse(PAAdResponse response, boolean primaryOrSecondary){
		//primaryOrSecondary is false for secondary
		if(!isValidResponse(response)){
			if(primaryOrSecondary)
				this.pAAdStatisticsManager.addClickFailed();
		}else{
			if(primaryOrSecondary)
				this.pAAdStatisticsManager.addClickSuccess();
		}
		if(pALayoutReference!=null){
			PALayout tempLayout = pALayoutReference.get();
			if(tempLayout!=null){
				tempLayout.handleTrackClickResponse(response,primaryOrSecondary);
			}
		}
	}
	
	/**
	 * Builds the landing page only when the reply is valid, a cached banner and commonData exist,
	 * and the manager reports the page can be loaded.
	 */
	public void handleLandingPageTemplate(PAAdResponse response){
		if(isValidResponse(response)){
			PAAdJsonResponse bannerCacheObject = null;
			if(pABannerCache!=null){
				bannerCacheObject = pABannerCache.getAdFromCache();
			}
			if(bannerCacheObject != null){
				if(pALandingTemplateManager == null){
					if(activityReference == null)
						return;
					
					Activity activity = activityReference.get();
					if(activity == null)
						return;
					
					pALandingTemplateManager = new PALandingTemplateManager(activity, this);
				}
				if(commonData!=null){
					boolean canLoadPage = pALandingTemplateManager.createLandingPageTemplate(response, bannerCacheObject, commonData);
					if(canLoadPage)
						loadLandingInfoInWebview();
				}
			}
		}
	}
	
	public void handleAdCycleStatisticsResponse(PAAdResponse response){
		if(!isValidResponse(response))
		{
			
		}
	}
	
	/**
	 * Stops location updates, timers and requests, drops caches and helpers and destroys the
	 * shared webview; the static singleton is kept until destroySingleton.
	 */
	public synchronized void stopRequesting()
	{
		if(singletonAdManager != null){
			if(locationUpdater != null)
			{
				locationUpdater.stopUpdating();
				locationUpdater = null;
			}
			this.packageId = null;
			this.pATargetingParamCache = null;
			this.pATestingParamCache = null;
			this.cancelRefreshTimer();
			this.adRefreshTimer = null;
			this.resetAdCycle();
			this.animationRandomGenerator = null;
			if(this.serverManager != null)
			{
				serverManager.abortRequest();
				serverManager = null;
			}
			if(this.pALandingTemplateManager != null){
				this.pALandingTemplateManager = null;
			}
			if(this.singletonWebview != null)
			{
				singletonWebview = null;
				PAAdSingletonWebview.destroySingletonWebview();
			}
		}
	}
	
	@SuppressWarnings("unused")
	public static void destroySingleton(){
		singletonAdManager = null;
	}

}
