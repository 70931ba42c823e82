/*
 * Returns a fixed category read from the category key of its configuration and ignores the ad
 * response entirely. When that key is missing or null, the category stays null, so extraction
 * yields nothing and a chain moves on to its next extractor.
 */
package com.zenretec.ads.implementation.banner.category;

import org.json.JSONException;
import org.json.JSONObject;

public class PAAdCategorySimpleExtractor extends PAAdCategoryExtractor {
    private String category = null;
    private final String kParamCategory = "category";

    public PAAdCategorySimpleExtractor(JSONObject jsonCategoryExtractor) {
        super(jsonCategoryExtractor);
        if(isCategoryExtractorValid(jsonCategoryExtractor)) {
            try {
                category = jsonCategoryExtractor.getString(kParamCategory);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public String tryExtractCategoryFromJson(JSONObject jsonResponse) {
        return category;
    }

    @Override
    public boolean isCategoryExtractorValid(JSONObject jsonCategoryExtractor) {
        if(jsonCategoryExtractor.isNull(kParamCategory)) {
            return false;
        } else {
            return true;
        }
    }
}
