/*
 * Fetches the landing page template on a background thread and passes the reply to the request's
 * handleResponse.
 */
package com.zenretec.ads.implementation.network;

import org.json.JSONObject;

class TemplateLandingPageTask extends PARequestTask<PALandingTemplateRequest> {

    TemplateLandingPageTask(PALandingTemplateRequest request) {
        super(request);
    }

    @Override
    protected PAAdResponse sendRequest(JSONObject params) {
        return request.getLandingPageTemplate(params);
    }
}
