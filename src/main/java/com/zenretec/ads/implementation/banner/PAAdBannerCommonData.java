/*
 * Parses the fields shared by banner ad responses from a JSON object into public fields, all
 * inside the constructor. Three keys (ad_network_type, ad_network, timeout) are required and the
 * rest fall back to defaults. A missing required key sets jsonFailure and stops parsing, so
 * callers should check that flag before relying on any other field. The last step turns an
 * embedded extractor description into an extractor through PAAdCategoryFactory and runs it over
 * the same response to fill category.
 */
package com.zenretec.ads.implementation.banner;

import com.zenretec.ads.implementation.banner.category.PAAdCategoryExtractor;
import com.zenretec.ads.implementation.banner.category.PAAdCategoryFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PAAdBannerCommonData {
	private final String kPAAdResponseAdNetwork = "ad_network";
	private final String kPAAdResponseAdNetworkType = "ad_network_type";
	private final String kPAAdResponseTimeout = "timeout";
	private final String kPAAdResponseNetworkNeedSecondaryClicks = "need_secondary_clicks";
	private final String kPAAdResponseCloseButtonBlockTimeout = "close_button_block_timeout";
	private final String kPAAdResponseRequestId = "request_id";
    private final String kPAAdResponseLandingVersion = "landing_version";
    private final String kPAAdResponseCacheResponse = "cache_response";
    private final String kPAAdResponseCatergoryExtractor = "category_extractor";
    /**
     * Used only when close_button_block_timeout is absent or not an int; when parsing stops early
     * on a required key, the field stays at 0 instead.
     */
    private final int kPAAdDefaultCloseButtonBlockTimeout = 7;
	
	public String adNetworkType;
	public String networkId;
	public int timeout;
	public String requestId;
    public int landingVersion;
	public int closeButtonBlockTimeout;
	public boolean needsSecondaryClicks;
    public boolean cacheResponse;
    /**
     * Set when ad_network_type, ad_network or timeout is missing or unreadable; the constructor
     * returns at that point, so every later field keeps its Java default (null, 0 or false) and
     * category stays null.
     */
    public boolean jsonFailure = false;
    public String category;
	
	public PAAdBannerCommonData(JSONObject jsonResponse)
	{
		try
		{
			adNetworkType = jsonResponse.getString(kPAAdResponseAdNetworkType);
		}catch(JSONException e)
		{
			adNetworkType = null;
            jsonFailure = true;
			return;
		}
		
		networkId = null;
		try
		{
			networkId = jsonResponse.getString(kPAAdResponseAdNetwork);
		}catch(JSONException e)
		{
			networkId = null;
            jsonFailure = true;
			return;
		}
		
		try
		{
			timeout = jsonResponse.getInt(kPAAdResponseTimeout);
		}catch(JSONException e)
		{
			timeout = 0;
            jsonFailure = true;
			return;
		}
		
		// From here on, keys are optional: a failed read picks a default and parsing continues.
		try
		{
			requestId = jsonResponse.getString(kPAAdResponseRequestId);
		}
		catch(JSONException e)
		{
			requestId = null;
		}
		
		try
		{
			closeButtonBlockTimeout = jsonResponse.getInt(kPAAdResponseCloseButtonBlockTimeout);
		}
		catch(JSONException e)
		{
			closeButtonBlockTimeout = kPAAdDefaultCloseButtonBlockTimeout;
		}
		
		try
		{
			needsSecondaryClicks = jsonResponse.getBoolean(kPAAdResponseNetworkNeedSecondaryClicks);
		}
		catch(JSONException e)
		{
			needsSecondaryClicks = false;
		}

        // Checking has() first means an absent key and an unreadable value both end up as 0.
        if(jsonResponse.has(kPAAdResponseLandingVersion)){
            try{
                landingVersion = jsonResponse.getInt(kPAAdResponseLandingVersion);
            }catch (JSONException e){
                landingVersion = 0;
            }
        }else{
            landingVersion = 0;
        }

        // With no else branch, an absent cache_response leaves the field at its Java default of
        // false.
        if(jsonResponse.has(kPAAdResponseCacheResponse)) {
            try {
                cacheResponse = jsonResponse.getBoolean(kPAAdResponseCacheResponse);
            } catch (JSONException e) {
                cacheResponse = false;
            }
        }
        // Reached only when all three required keys parsed, and run after every other field is
        // set.
        tryParseCategory(jsonResponse);

	}

    // The extractor description arrives as a JSON string nested inside the response.
    private void tryParseCategory(JSONObject jsonResponse) {
        category = null;
        if(jsonResponse.has(kPAAdResponseCatergoryExtractor)) {
            // Any failure along the way (key missing, string not valid JSON, unknown extractor
            // type) leaves category null and does not set jsonFailure.
            String categoryExtractorString = null;
            try {
                categoryExtractorString = jsonResponse.getString(kPAAdResponseCatergoryExtractor);
            } catch (JSONException e) {
            }
            if(categoryExtractorString != null) {
                JSONObject jsonCategoryExtractor = null;
                try {
                    jsonCategoryExtractor = new JSONObject(categoryExtractorString);
                } catch (JSONException e) {
                }
                if (jsonCategoryExtractor != null) {
                    PAAdCategoryExtractor categoryExtractor = PAAdCategoryFactory.tryParseCategoryExtractorFromJson(jsonCategoryExtractor);
                    if (categoryExtractor != null) {
                        // The extractor is applied to the full response, not to its own
                        // description, so a regexp extractor searches whichever response field its
                        // key names.
                        category = categoryExtractor.tryExtractCategoryFromJson(jsonResponse);
                    }
                }
            }
        } else {
            category = null;
        }
    }
}
