/*
 * Builds an ordered list of child category extractors from the chain array of a configuration
 * object and, when asked for a category, tries them one after another. Each array element goes
 * through PAAdCategoryFactory, so a chain can hold regexp, simple or further chain extractors.
 * Elements that are not objects, or that the factory rejects, are skipped.
 */
package com.zenretec.ads.implementation.banner.category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAAdCategoryChainExtrator extends PAAdCategoryExtractor {
    private ArrayList<PAAdCategoryExtractor> categoryExtractors = null;

    private final String kParamChain = "chain";

    public PAAdCategoryChainExtrator(JSONObject jsonCategoryExtractor) {
        super(jsonCategoryExtractor);
        // The list is created before validation, so tryExtractCategoryFromJson always has a list
        // to iterate; an invalid or unreadable chain leaves it empty and extraction returns null.
        categoryExtractors = new ArrayList<PAAdCategoryExtractor>();
        if(isCategoryExtractorValid(jsonCategoryExtractor)) {
            JSONArray items = null;
            try {
                items = jsonCategoryExtractor.getJSONArray(kParamChain);
            } catch (JSONException e){}
            if(items != null) {
                for (int i=0; i<items.length(); i++) {
                    JSONObject json = null;
                    try {
                        json = items.getJSONObject(i);
                    } catch (JSONException e){}
                    if(json != null) {
                        PAAdCategoryExtractor extractor = PAAdCategoryFactory.tryParseCategoryExtractorFromJson(json);
                        if(extractor != null) {
                            categoryExtractors.add(extractor);
                        }
                    }
                }
            }
        }
    }

    // Returns the first category found by the chained extractors, in order.
    @Override
    public String tryExtractCategoryFromJson(JSONObject jsonResponse) {
        String category = null;
        for(PAAdCategoryExtractor extractor: categoryExtractors) {
            category = extractor.tryExtractCategoryFromJson(jsonResponse);
            if(category != null)
                return category;
        }
        return category;
    }

    @Override
    public boolean isCategoryExtractorValid(JSONObject jsonCategoryExtractor) {
        // isNull is true both when chain is missing and when it holds JSON null.
        if(jsonCategoryExtractor.isNull(kParamChain)) {
            return false;
        } else {
            return true;
        }
    }
}
