/*
 * Chooses the category extractor class from the type string of a configuration object: regexp,
 * chain or simple. A missing type or any other value yields null, which callers treat as no
 * extractor. Chain extractors call back into this method for each element, so nested chains are
 * built recursively.
 */
package com.zenretec.ads.implementation.banner.category;

import org.json.JSONException;
import org.json.JSONObject;

public class PAAdCategoryFactory {
    private static final String kParamType = "type";

    private static final String kParamTypeRegexp = "regexp";
    private static final String kParamTypeChain = "chain";
    private static final String kParamTypeSimple = "simple";

    public static PAAdCategoryExtractor tryParseCategoryExtractorFromJson(JSONObject jsonCategoryExtractor) {
        String type = null;
        PAAdCategoryExtractor categoryExtractor = null;
        try {
            type = jsonCategoryExtractor.getString(kParamType);
        }
        catch(JSONException e)
        {
            type = null;
        }
        if(type != null) {
            if(type.equals(kParamTypeRegexp)) {
                categoryExtractor = new PAAdCategoryRegExExtractor(jsonCategoryExtractor);
            } else if (type.equals(kParamTypeChain)) {
                categoryExtractor = new PAAdCategoryChainExtrator(jsonCategoryExtractor);
            } else if(type.equals(kParamTypeSimple)) {
                categoryExtractor = new PAAdCategorySimpleExtractor(jsonCategoryExtractor);
            }
        }

        return categoryExtractor;
    }
}
