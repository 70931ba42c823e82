/*
 * Builds requests to the ad server. It gathers app, device, location and banner data into a JSON
 * object and sends it over HttpURLConnection, either as a GET query string or as a POST body.
 * Subclasses first call startAsyncTask, which reads the user agent from a temporary WebView. They
 * then call fetchCommonParameters, add their own keys and hand the result to a task; their send
 * methods call httpFunction, which turns the connection into a PAAdResponse. Both managers are
 * held weakly and are checked for null before use. httpFunction and abortRequest share the
 * connection field, and handleResponse removes the request from the API manager's connectionArray
 * and disconnects it.
 */
package com.zenretec.ads.implementation.network;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenretec.ads.exceptions.UnsupportedBannerSizeRequestException;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.location.LocationUpdateRunnable;
import com.zenretec.ads.utilities.PAUniqueIdentifier;
import com.zenretec.ads.utilities.PAUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PAServerRequest {
	/**
	 * Keys written into the request JSON by fetchCommonParameters.
	 */
	private final String kPAAdRequestParamAppId				= "app_id";
	private final String kPAAdRequestParamUID				= "uid";
	private final String kPAAdRequestParamAndroidID			= "android_id";
	private final String kPAAdRequestParamMacId				= "mac_id";
	private final String kPAAdRequestParamLatitude			= "lat";
	private final String kPAAdRequestParamLongitude			= "lon";
	private final String kPAAdRequestParamOsVersion			= "os_version";
	private final String kPAAdRequestParamSDKVersion		= "sdk_version";
	private final String kPAAdRequestParamPlatform			= "platform";
	private final String kPAAdRequestParamProtocolVersion	= "protocol";
	private final String kPAAdRequestParamDeviceFamily		= "device_family";
	private final String kPAAdRequestParamAdSize			= "ad_size";
	private final String kPAAdRequestParamPackageId			= "package";
	
	/**
	 * Keys left protected so subclasses can add per-event data under the same names.
	 */
	protected final String kPAAdRequestParamRequestId		= "request_id";
	protected final String kPAAdRequestParamAdNetwork		= "ad_network";
	protected final String kPAAdParamCategory				= "category";
	protected final String kPAAdRequestParamType			= "type";
	protected final String kPAAdParamTimestamp				= "timestamp";
	
	private final String kPAAdRequestParamLocCity			= "city";
	private final String kPAAdRequestParamLocCountry		= "country";
	private final String kPAAdRequestParamLocRegion			= "region";
	private final String kPAAdRequestParamLocPostal			= "postal";
	private final String kPAAdRequestParamGeoTimestamp		= "geo_timestamp";
	private final String kPAAdRequestParamGeoSource			= "geo_source";
	/**
	 * Values for geo_source: device when coordinates come from the location updater, ip when they
	 * come from pAAdLocationInfo.
	 */
	private final String kPAAdGeoSourceDevice				= "device";
	private final String kPAAdGeoSourceIP					= "ip";
	private final String kPAAdPlatform						= "Android";
	/**
	 * The only sizes sent as ad_size; getBannerSize maps the container onto one of them.
	 */
	private final String kPAAdServerBannerSize320x50		= "320x50";
	private final String kPAAdServerBannerSize300x50		= "300x50";
	private final String kPAAdServerBannerSize768x90		= "768x90";
	
	protected final String kPAAdRequestParamPublisher 		= "publisher";
	
	/**
	 * Timeouts in milliseconds; the tracking subclasses pass the 60000 value as the connect
	 * timeout.
	 */
	protected final int kPAAdDefaultInitRequestTimeoutInMillis			= 3000;
	protected final int kPAAdDefaultHttpRequestTimeoutInMillis			= 60000;
	
	/**
	 * Set by getUserAgent and sent as the User-Agent header, so it stays null until startAsyncTask
	 * has run.
	 */
	protected String userAgent;
	/**
	 * Fallback used only when the WebView reports no user agent string.
	 */
	private final String kDefaultUserAgent		= "Mozilla/5.0 (Linux; U; Android 2.3.1; en-us; sdk Build/GSI11) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	/**
	 * Cast to Activity in several methods, so it must be an Activity.
	 */
	private Context context						= null;
	
	/**
	 * Held weakly so a pending request does not keep the managers reachable; get() can return
	 * null, and the callers then return early.
	 */
	protected WeakReference<PAAdManager> pAAdManagerReference;
	protected WeakReference<PAAdServerAPIManager> pAAdServerAPIManagerReference;
	protected String baseUrl;
	/**
	 * Connection of the request in progress, written by httpFunction and cleared by abortRequest.
	 */
	private HttpURLConnection connection;
	
	public PAServerRequest(Context context, PAAdManager pAAdManager, PAAdServerAPIManager pAAdServerAPIManager, String baseUrl){
		this.context = context;
		this.pAAdManagerReference = new WeakReference<PAAdManager>(pAAdManager);
		this.pAAdServerAPIManagerReference = new WeakReference<PAAdServerAPIManager>(pAAdServerAPIManager);
		this.baseUrl = baseUrl;
		this.connection = null;
	}
	
	private String getSDKVersion(){
		return "0.7.1";
	}
	
	/**
	 * Maps screen density to a family name. Any density other than low, medium or high, such as
	 * xhdpi, falls to the default Android-mdpi.
	 */
	private String getDeviceFamily(){
		Activity activity = (Activity)this.context;
    	int deviceDpi = activity.getResources().getDisplayMetrics().densityDpi;
    	String device_family;
    	switch (deviceDpi) {
		case DisplayMetrics.DENSITY_LOW:
			device_family = "Android-ldpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			device_family = "Android-mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			device_family = "Android-hdpi";
			break;
		default:
			device_family = "Android-mdpi";
			break;
		}
    	
    	return device_family;
	}
	
	private String getProtocolVersion(){
		return "4";
	}
	
	/**
	 * Checks the supported sizes from largest down and picks the first one the container can hold.
	 * For example, 800x100 gives 768x90; 800x60 fails the 90 height and gives 320x50; 310x50 gives
	 * 300x50; 200x30 fits nothing and still gets 300x50. Returns null when the manager is gone and
	 * throws when either side is 0.
	 */
	private String getBannerSize() throws UnsupportedBannerSizeRequestException{
		String bannerSize = null;
    	if(pAAdManagerReference == null) return bannerSize;
		PAAdManager pAAdManager = pAAdManagerReference.get();
		if(pAAdManager == null) return bannerSize;
		
		if (pAAdManager.bannerHeight == 0 || pAAdManager.bannerWidth == 0){
    		throw new UnsupportedBannerSizeRequestException("Server supports banner sizes 320x50, 300x50 and 768x90. " +
    				"They can be stretched to fit the container size");
    	}
    	else{
    		if (pAAdManager.bannerWidth >= 768 && pAAdManager.bannerHeight >= 90){
    			bannerSize = kPAAdServerBannerSize768x90;	//supports container equal to greater than 768x90
    		} else if (pAAdManager.bannerWidth >= 320 && pAAdManager.bannerHeight >= 50){
    			bannerSize = kPAAdServerBannerSize320x50;	//supports container equal to greater than 320x50
    		} else if (pAAdManager.bannerWidth >= 300 && pAAdManager.bannerHeight >= 50){
    			bannerSize = kPAAdServerBannerSize300x50;	//supports container equal to greater than 300x50
    		} else{
    			bannerSize = kPAAdServerBannerSize300x50;
    		}
    	}
    	
		return bannerSize;
	}
	
	/**
	 * Any requestType other than "POST" takes the GET path. PAAdResponse.createCustomResponse
	 * builds the result from the connection, using kind to choose how. Returns null if no
	 * connection could be created. If building throws, the response is built once more from the
	 * same connection inside the catch.
	 */
	protected PAAdResponse httpFunction(String url, JSONObject jsonParam, int kind, int timeout, String requestType) {
		if(pAAdServerAPIManagerReference == null) return null;
		PAAdResponse response = null;
		connection = null;
		
		try{
			if(requestType.equals("POST")){
				connection = getPOSTRequest(url, jsonParam, requestType, timeout);					
			} else{
				connection = getGETRequest(url, jsonParam, requestType, timeout);
			}
			
			if (connection != null) {
				synchronized (connection) {
					response  = PAAdResponse.createCustomResponse(connection, kind);
				}
			}
		}
		catch (Exception e){
			if (connection != null) {
				synchronized (connection) {
					response =  PAAdResponse.createCustomResponse(connection, kind);
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Appends the parameters to the URL as a query string and configures the connection without
	 * connecting it. Only the connect timeout is set. On a bad URL or any of the listed
	 * exceptions, it returns the partly configured connection, or null if openConnection was never
	 * reached.
	 */
	private HttpURLConnection getGETRequest(String genericUrl, JSONObject jsonParam, String requestType, int connectionTimeOut){
		
		URL url;
		HttpURLConnection c = null;
		
		try {
			url = new URL(genericUrl + getParamString(jsonParam));
			
			c = (HttpURLConnection)url.openConnection();
			c.setDoInput(true);
			// No body is sent; with output on, the platform would send the request as POST.
			c.setDoOutput(false);
			c.setUseCaches(true);
			
			c.setRequestMethod(requestType);
			c.setRequestProperty("Content-type", "application/json");
			c.setRequestProperty("Accept", "application/json");
			c.setRequestProperty("User-Agent", userAgent);
			c.setConnectTimeout(connectionTimeOut);

		} catch (MalformedURLException e) {
		} catch (IOException | IllegalArgumentException | NullPointerException | IllegalAccessError | IllegalStateException e) {
		}
		
		return c;
	}
	
	/**
	 * Writes the JSON text as the request body. getOutputStream connects, so every request
	 * property must be set before it. A null jsonParam raises a NullPointerException that is
	 * caught, and the connection is returned without a body.
	 */
	private HttpURLConnection getPOSTRequest(String baseUrl, JSONObject jsonParam, String requestType, int connectionTimeOut) {
		
		URL url;
		HttpURLConnection c = null;
		
		try {
			url = new URL(baseUrl);
			
			c = (HttpURLConnection)url.openConnection();
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(true);
			
			c.setRequestMethod(requestType);
			c.setRequestProperty("Content-type", "application/json");
			c.setRequestProperty("Accept", "application/json");
			c.setRequestProperty("User-Agent", userAgent);
			c.setConnectTimeout(connectionTimeOut);
			
			OutputStreamWriter osw = new OutputStreamWriter(c.getOutputStream());
			osw.write( jsonParam.toString() );
			osw.flush();
		} catch (MalformedURLException e) {
		} catch (IOException | IllegalArgumentException | NullPointerException | IllegalAccessError | IllegalStateException e) {
		}
		
		return c;
	}
	
	/**
	 * Returns null when the activity or the manager is gone. Otherwise it always returns an object
	 * holding the app id, timestamp, OS, SDK, platform, protocol and device family. Identifiers,
	 * location, ad size and package are added only when present, and targeting and testing keys
	 * are merged last.
	 */
	protected JSONObject fetchCommonParameters(){
		Activity activity = (Activity)this.context;
		JSONObject commonParams = new JSONObject();
		if(activity == null) return null;
		
		if(pAAdManagerReference == null) return null;
		
		PAAdManager pAAdManager = pAAdManagerReference.get();
		if(pAAdManager == null) return null;
		
		String uid = PAUniqueIdentifier.uniqueDeviceId(activity);
		String android_id = PAUniqueIdentifier.systemAndroidID(activity);
		String mac_id = PAUniqueIdentifier.deviceMacID(activity);
		String device_family = null;
		Location location = null;
		String bannerSize = null;
		
		// The updater is created and run on the calling thread only the first time; later calls
		// read its last location.
		if (pAAdManager.locationUpdater == null) {
			pAAdManager.locationUpdater = new LocationUpdateRunnable(activity, pAAdManager.locationExpiryInterval);
			pAAdManager.locationUpdater.run();
		}
		location = pAAdManager.locationUpdater.getLocation();
		device_family = getDeviceFamily();
		if (device_family == null || device_family.equalsIgnoreCase("")){
			device_family = "Android-hdpi";
		}
		
		// A zero-sized container throws, and the request then goes out without ad_size.
		try {
			bannerSize = getBannerSize();
    	} catch (UnsupportedBannerSizeRequestException e) {
    	}
		
		try {
			commonParams.put(kPAAdRequestParamAppId, pAAdManager.gameID_PA);
			if(uid != null) {
				commonParams.put(kPAAdRequestParamUID, uid);
			}
			if(android_id != null){
				commonParams.put(kPAAdRequestParamAndroidID, android_id);
			}
			if(mac_id != null){
				commonParams.put(kPAAdRequestParamMacId, mac_id);
			}
			commonParams.put(kPAAdParamTimestamp, PAUtil.getTimestampInRFC3339Format());
			
			// City, country, region, postal and geo timestamp are sent only when the location info
			// reports itself valid, and each null field is skipped.
			if(pAAdManager.pAAdLocationInfo != null && pAAdManager.pAAdLocationInfo.isInfoValid()){
				if(pAAdManager.pAAdLocationInfo.city != null){
					commonParams.put(kPAAdRequestParamLocCity, pAAdManager.pAAdLocationInfo.city);
				}
				if(pAAdManager.pAAdLocationInfo.country != null){
					commonParams.put(kPAAdRequestParamLocCountry, pAAdManager.pAAdLocationInfo.country);
				}
				if(pAAdManager.pAAdLocationInfo.region != null){
					commonParams.put(kPAAdRequestParamLocRegion, pAAdManager.pAAdLocationInfo.region);
				}
				if(pAAdManager.pAAdLocationInfo.postal != null){
					commonParams.put(kPAAdRequestParamLocPostal, pAAdManager.pAAdLocationInfo.postal);
				}
				if(pAAdManager.pAAdLocationInfo.timestamp != null){
					commonParams.put(kPAAdRequestParamGeoTimestamp, pAAdManager.pAAdLocationInfo.timestamp);
				}
			}
			
			// If either coordinate equals -1000, no device coordinates are sent. The coordinates
			// from pAAdLocationInfo are used instead when that info is valid, with geo_source ip.
			if(location != null && location.getLatitude() != -1000 && location.getLongitude() != -1000){
				commonParams.put(kPAAdRequestParamLatitude, location.getLatitude());
				commonParams.put(kPAAdRequestParamLongitude, location.getLongitude());
				commonParams.put(kPAAdRequestParamGeoSource, kPAAdGeoSourceDevice);
			} else{
				if(pAAdManager.pAAdLocationInfo != null && pAAdManager.pAAdLocationInfo.isInfoValid()){
					if(pAAdManager.pAAdLocationInfo.latitude != null){
						commonParams.put(kPAAdRequestParamLatitude, pAAdManager.pAAdLocationInfo.latitude);
					}
					if(pAAdManager.pAAdLocationInfo.longitude != null){
						commonParams.put(kPAAdRequestParamLongitude, pAAdManager.pAAdLocationInfo.longitude);
					}
					commonParams.put(kPAAdRequestParamGeoSource, kPAAdGeoSourceIP);
				}
			}
			
			commonParams.put(kPAAdRequestParamOsVersion, Build.VERSION.RELEASE);
			commonParams.put(kPAAdRequestParamSDKVersion, getSDKVersion());
			commonParams.put(kPAAdRequestParamPlatform, kPAAdPlatform);
			commonParams.put(kPAAdRequestParamProtocolVersion, getProtocolVersion());
			commonParams.put(kPAAdRequestParamDeviceFamily, device_family);
			if(bannerSize!=null){
				commonParams.put(kPAAdRequestParamAdSize, bannerSize);
			}
			
			if(pAAdManager.getPackageID() != null){
				commonParams.put(kPAAdRequestParamPackageId, pAAdManager.getPackageID());
			}
			
			// Targeting keys and then testing keys are copied over the common ones. A key in
			// either replaces a common key of the same name, and testing wins over targeting.
			JSONObject targetingParams = null;
			if (pAAdManager.hasTargetingParams()) {
				targetingParams = pAAdManager.getTargetParams();
			}
			if (targetingParams != null) {
				commonParams = addTargetParams(commonParams, targetingParams);
			}
			
			JSONObject testingParams = null;
			if (pAAdManager.hasTestingParams()) {
				testingParams = pAAdManager.getTestingParams();
			}
			if (testingParams != null) {
				commonParams = addTargetParams(commonParams, testingParams);
			}
			
		} catch (JSONException e) {
		}
		
		// A JSONException stops the filling, and the object is returned with the keys put so far.
		return commonParams;
	}
	
	/**
	 * Adds a 0x0 WebView to the activity's content only to read the system user agent. It must
	 * therefore run where views can be created and added to the activity.
	 */
	protected void getUserAgent() {
		userAgent = null;
		
		// A temporary WebView is attached to read the system user agent string
		WebView webView = new WebView(context);
		Activity activity = (Activity)this.context;
		ViewGroup.LayoutParams params  = new ViewGroup.LayoutParams(0, 0);
		activity.addContentView(webView, params);
		
		if (webView.getSettings().getUserAgentString() != null) {
			userAgent = webView.getSettings().getUserAgentString();
		    ViewGroup viewGroup = ((ViewGroup) webView.getParent());
		    viewGroup.removeView(webView);
		}
		else{
			userAgent = kDefaultUserAgent;
		}
    }
	
	/**
	 * Decodes each key and value and then re-encodes it, so text that is already escaped is not
	 * escaped twice: "a b" and "a%20b" both become "a%20b". A key whose value getString rejects is
	 * skipped. An object with no keys gives null.
	 */
	private String getParamString(JSONObject jsonParam){
		String parameters = null;
		for(Iterator<?> iter = jsonParam.keys(); iter.hasNext();) {
			 String safeKeyString = null;
			 String safeValueString = null;

			 String key = (String)iter.next();
			 
			 try {
				 String value = jsonParam.getString(key);
				 String decodedValue = Uri.decode(value);
				 String decodedKey = Uri.decode(key);
				 safeValueString = Uri.encode(decodedValue);
				 safeKeyString = Uri.encode(decodedKey);
				} catch (JSONException e) {
					
				}
			 
			 if(safeValueString != null){
				 if(parameters == null){
					 parameters = "?" + safeKeyString + "=" + safeValueString;
				 } else{ 
					 parameters += "&" + safeKeyString + "=" + safeValueString;
				 }
			 }
		}
		return parameters;
	}
	
	/**
	 * Copies each key of targetingParams into commonParams as a string, replacing any existing
	 * value. It returns the same commonParams object, not a copy.
	 */
	private JSONObject addTargetParams(JSONObject commonParams, JSONObject targetingParams){
		
		for(Iterator<?> iter = targetingParams.keys(); iter.hasNext();) {
			String key = (String)iter.next();
			String value = null;
			try {
				value = targetingParams.getString(key);
			} catch (JSONException e) {
				
			}
			if(value != null){
				try {
					commonParams.put(key, value);
				} catch (JSONException e) {
				}
			}
		}
		return commonParams;
	}
	
	/**
	 * Synchronized on this request. Clearing the field after disconnect makes a second call do
	 * nothing.
	 */
	public synchronized void abortRequest(){
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	/**
	 * The base step only sets userAgent. Subclasses call it first so the User-Agent header is
	 * known before they send.
	 */
	public void startAsyncTask(){
		getUserAgent();
	}
	
	/**
	 * Removes this request from the API manager's connectionArray under that manager's lock, then
	 * disconnects it. Nothing happens if the manager is gone or its array is null.
	 */
	public void handleResponse(PAAdResponse response){
		if(pAAdServerAPIManagerReference == null) return;
		PAAdServerAPIManager pAAdServerAPIManager = pAAdServerAPIManagerReference.get();
		if(pAAdServerAPIManager == null) return;
		
		synchronized (pAAdServerAPIManager) {
			if(pAAdServerAPIManager.connectionArray != null){
				pAAdServerAPIManager.connectionArray.remove(this);
				abortRequest();
			}		
		}
	}
	
}
