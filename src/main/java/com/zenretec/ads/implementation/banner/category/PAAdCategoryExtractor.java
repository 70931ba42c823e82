package com.zenretec.ads.implementation.banner.category;

import org.json.JSONObject;

/**
 * Base of the category extractors, each built from its json description by PAAdCategoryFactory.
 */
public abstract class PAAdCategoryExtractor {

    /**
     * The json is ignored here; each subclass reads what it needs.
     */
    public PAAdCategoryExtractor(JSONObject jsonCategoryExtractor) {
    }

    // Returns the category found in the ad response, null if there is none.
    public abstract String tryExtractCategoryFromJson(JSONObject jsonResponse);

    public abstract boolean isCategoryExtractorValid(JSONObject jsonCategoryExtractor);
}
