/*
 * Extracts a category by running a regular expression over one string field of the ad response and
 * taking a chosen capture group. The pattern, the group template and the field name all come from
 * the configuration object given to the constructor. If any of the three is missing, none is read
 * and the fields stay null or 0.
 */
package com.zenretec.ads.implementation.banner.category;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PAAdCategoryRegExExtractor extends PAAdCategoryExtractor {
    private String pattern = null;
    /**
     * Group index taken from the template; 0 selects the whole match.
     */
    private int capture = 0;
    private String key = null;

    private final String kParamPattern = "regexp";
    private final String kParamTemplate = "tmpl";
    private final String kParamJsonKey = "key";

    public PAAdCategoryRegExExtractor(JSONObject jsonCategoryExtractor) {
        super(jsonCategoryExtractor);
        if(isCategoryExtractorValid(jsonCategoryExtractor)) {
            try {
                pattern = jsonCategoryExtractor.getString(kParamPattern);
                String template = jsonCategoryExtractor.getString(kParamTemplate);
                // For example, a template of "$2" gives capture group 2.
                capture = extractCaptureFromString(template);
                key = jsonCategoryExtractor.getString(kParamJsonKey);
            } catch (JSONException e)
            {}
        }
    }

    // The last match in the value under the key wins.
    @Override
    public String tryExtractCategoryFromJson(JSONObject jsonResponse) {
        String searchString = null;
        try {
            searchString = jsonResponse.getString(key);
        }catch (JSONException e) {}
        if(searchString == null) {
            return null;
        }

        String category = null;
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(searchString);
        // Each match overwrites the previous result: for the value "a1 b2", pattern "[a-z]([0-9])"
        // and capture 1, the matches "a1" then "b2" leave "2".
        while(m.find()) {
            String nextCategory = null;
            try {
                // group returns null when that group took no part in the match, so such a match
                // keeps the earlier result.
                nextCategory = m.group(capture);
            } catch(IllegalStateException e) {}
            if(nextCategory != null) {
                // quoteReplacement escapes backslashes and dollar signs, so the stored category
                // reads as a literal replacement string.
                category = Matcher.quoteReplacement(nextCategory);
            }
        }

        return category;
    }

    @Override
    public boolean isCategoryExtractorValid(JSONObject jsonCategoryExtractor) {
        if(jsonCategoryExtractor.isNull(kParamPattern) ||
                jsonCategoryExtractor.isNull(kParamTemplate) ||
                jsonCategoryExtractor.isNull(kParamJsonKey)) {
            return false;
        } else {
            return true;
        }
    }

    // Reads the group number that follows the template's first character; 0 if absent or invalid.
    private int extractCaptureFromString(String template) {
        int capture = 0;
        // A template of one character or less gives 0; "$12" gives 12, while "$x" fails to parse
        // and gives 0.
        if(template.length() > 1) {
            try {
                String strCapture = template.substring(1);
                capture = Integer.parseInt(strCapture);
            } catch (NumberFormatException e) {
                capture = 0;
            }
        }
        return capture;
    }

}
