package com.zenretec.ads.implementation.landing;

import android.content.Context;
import android.graphics.Color;

import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import com.zenretec.ads.implementation.network.PAAdJsonResponse;
import com.zenretec.ads.implementation.network.PAAdResponse;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import com.zenretec.ads.utilities.PAUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and loads one landing template per network on disk, keyed by networkId, and decides when
 * a newer template must be fetched.
 */
public class PALandingTemplateManager {

	private Context context = null;
	/**
	 * Weak reference so this manager does not keep the ad manager alive; lookups return null once
	 * it has been collected.
	 */
	private WeakReference<PAAdManager> pAAdManagerReference;

	// Keys for retrieving the landing page fields from the template response
	private final String kPAAdTemplatePageTemplateType = "type";
	private final String kPAAdTemplatePageData = "data";
	private final String kPAAdTemplateResponsePage = "page";

	public PALandingTemplateManager(Context context, PAAdManager pAAdManager) {
		this.context = context;
		pAAdManagerReference = new WeakReference<PAAdManager>(pAAdManager);
	}

	/**
	 * Helper to write PALandingInfo instance to disk.
	 * 
	 * @param type
	 * @param data
	 * @param commonData
	 */
	private void writeTemplateToFile(String type, String data, PAAdBannerCommonData commonData, String responseData) {
		final PALandingInfo landingInfo = new PALandingInfo(type, data, commonData.adNetworkType, commonData.landingVersion, commonData.networkId, responseData);

		String fileBody = landingInfo.getJsonString();
		// Writing overwrites any earlier template for the same network, so only the latest version
		// is kept.
		String fileName = getFileNameForLandingTemplate(commonData.networkId);
		PAUtil.writeData(context, fileName, fileBody);
	}

	/**
	 * Retrieve the landing info saved to disk for the network, if available.
	 * 
	 * @return pALandingInfo
	 */
	public PALandingInfo getLandingInfo(PAAdBannerCommonData commonData) {
		if(pAAdManagerReference == null ) {
			return null;
		}
		
		PAAdManager pAAdManager = pAAdManagerReference.get();

		if (pAAdManager == null) {
			return null;
		}

		if (commonData == null) {
			return null;
		}

		// A network with a template has landing version > 0
		if (commonData.landingVersion <= 0) {
			return null;
		}

		PALandingInfo landingInfo = null;

		String fileName = getFileNameForLandingTemplate(commonData.networkId);
		String jsonString = PAUtil.readData(context, fileName);
		if (jsonString != null) {
			// The stored file holds no response data, so the ad manager's current value is
			// attached on each read.
			String responseData = pAAdManager.getResponseData();
			landingInfo = new PALandingInfo(jsonString, responseData);
		}

		return landingInfo;
	}

	private String getFileNameForLandingTemplate(String networkId) {
		// For example, networkId "42" maps to "Landing-42"; a null networkId gives "Landing-null".
		return "Landing-" + networkId;
	}

	/**
	 * Checks if the template is present on disk and the template version matches the response or not.
	 * Returns true: If the landing version is set and 1. No template on disk or 2. Template is on disk but with different version
	 * Returns false: If 1. commonData is null 2. landing version is not set 3. template version on disk is same as one in response.
	 */
	public boolean needsLandingInfo(PAAdBannerCommonData commonData) {
		boolean needsLandingTemplate = false;
		if (commonData == null) {
			return false;
		}
		// A null result covers no file on disk, no ad manager, and landingVersion <= 0, so the
		// else branch below only returns true when the version is set.
		PALandingInfo landingInfo = getLandingInfo(commonData);
		if (landingInfo != null) {
			// This means that there is landing version on disk
			// if the landing version in response is > 0 and its not the same as one on disc
			if (commonData.landingVersion > 0 && commonData.landingVersion != landingInfo.landingVersion) {
				// Then template is modified
				needsLandingTemplate = true;
			}
		} else {
			if (commonData.landingVersion > 0) {
				// Landing template not found on disk and the landing version is set
				// Then update the template
				needsLandingTemplate = true;
			}
		}

		return needsLandingTemplate;
	}

	/**
	 * For current ad network, create landing page from the template
	 * response and save it to disk.
	 * 
	 * @param commonData
	 */
	public boolean createLandingPageTemplate(PAAdResponse response, PAAdJsonResponse adResponse, PAAdBannerCommonData commonData) {
		if (commonData == null) {
			return false;
		}

		PAAdJsonResponse adTemplateResponse = null;
		if (response != null) {
			// The cast throws ClassCastException for a response of any other type; that exception
			// is not caught here.
			adTemplateResponse = (PAAdJsonResponse) response;
		}

		if (adTemplateResponse == null) {
			return false;
		}

		JSONObject jsonTemplateResponse = adTemplateResponse.getJsonValue();
		if (jsonTemplateResponse == null) {
			return false;
		}
		String page;
		try {
			// The "page" value is itself a JSON string, so it is parsed a second time below.
			page = jsonTemplateResponse.getString(kPAAdTemplateResponsePage);

			JSONObject pageResponse = new JSONObject(page);

			if (pageResponse != null) {
				String templateType = pageResponse.getString(kPAAdTemplatePageTemplateType);
				String data = pageResponse.getString(kPAAdTemplatePageData);

				if (adResponse == null) {
					return false;
				}
				// getJsonValue() is not null-checked here; the result is the response data saved
				// with the template.
				String responseData = adResponse.getJsonValue().toString();
				writeTemplateToFile(templateType, data, commonData, responseData);
				PAAdStatisticsManager.getSingletonStatisticsManager().setTextInLandingTemplateState(templateType, Color.GREEN);
			}
		} catch (JSONException e) {
			// A missing "page", "type" or "data" key, or a page that is not valid JSON, reports
			// failure without writing anything.
			PAAdStatisticsManager.getSingletonStatisticsManager().setTextInLandingTemplateState("Template failed", Color.RED);
			return false;
		}

		return true;
	}
}
