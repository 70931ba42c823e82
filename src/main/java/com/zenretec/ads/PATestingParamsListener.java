package com.zenretec.ads;

import org.json.JSONObject;

/**
 * Implemented by the game to give the testing values that are sent with every request.
 */
public interface PATestingParamsListener
{
	/**
	 * Asked on every request, so the values may change between requests.
	 */
	public JSONObject testingParams();
}
