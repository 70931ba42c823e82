/*
 * Carries one landing-page record: page type, data, ad type, network id and version, plus a
 * separate response string. It is built either by parsing JSON with the same five keys that
 * getJsonString writes, or directly from values. responseData is never written to that JSON, so it
 * must be supplied again when the record is rebuilt from it.
 */
package com.zenretec.ads.implementation.landing;

import org.json.JSONException;
import org.json.JSONObject;

public class PALandingInfo {

	public String data;
	public String adType;
	public String networkId;
	public String type;
	private String responseData;
	public int landingVersion;

	public final String kLandingPageTypeHTML = "html";
	public final String kLandingPageTypeUrl = "url";
	public final String kLandingPageTypeTemplate = "template";

	private final String kAdType = "adType";
	private final String kLandingVersion = "landingVersion";
	private final String kNetworkId = "networkId";
	private final String kData = "data";
	private final String kType = "type";

	public PALandingInfo(String jsonString, String responseData) {
		try {
			// Keys are read in order, and a missing or mistyped key throws and is swallowed. That
			// field and every later one, including responseData, then stay null or 0, giving a
			// partial record.
			JSONObject json = new JSONObject(jsonString);
			adType = json.getString(kAdType);
			data = json.getString(kData);
			type = json.getString(kType);
			landingVersion = json.getInt(kLandingVersion);
			networkId = json.getString(kNetworkId);
			this.responseData = responseData;
		} catch (JSONException e) {
		}
	}

	public PALandingInfo(String templateType, String data, String adNetworkType, int landingVersion, String networkId, String responseData) {
		type = templateType;
		this.data = data;
		adType = adNetworkType;
		this.landingVersion = landingVersion;
		this.networkId = networkId;
		this.responseData = responseData;
	}

	public String getResponseData() {
		return responseData;
	}

	/**
	 * Returns a JSON representation of the landing info. To be used
	 * when persisting data to disk.
	 */
	public String getJsonString() {
		JSONObject jsonResponse = new JSONObject();
		try {
			// put with a null value leaves that key out, so null fields are absent from the
			// output.
			jsonResponse.put(kAdType, adType);
			jsonResponse.put(kLandingVersion, landingVersion);
			jsonResponse.put(kNetworkId, networkId);
			jsonResponse.put(kData, data);
			jsonResponse.put(kType, type);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If a put throws, only the keys added before it appear in the returned text.
		return jsonResponse.toString();
	}

}
