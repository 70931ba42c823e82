package com.zenretec.ads;

import org.json.JSONObject;

/**
 * Implemented by the game to give the targeting values that are sent with every request.
 */
public interface PATargetingParamsListener
{
	/**
	 * Asked on every request, so the values may change between requests.
	 */
	public JSONObject targetingParams();
}
