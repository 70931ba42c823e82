package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

/**
 * A reply of the ad server that carries json data.
 */
public class PAAdJsonResponse extends PAAdResponse
{
    /**
     * Returned as stored, not copied, so every holder sees the same object.
     */
    private JSONObject jsonValue;

    public PAAdJsonResponse(JSONObject jsonValue) {
        this.jsonValue = jsonValue;
    }

    public JSONObject getJsonValue() {
        return jsonValue;
    }
}
