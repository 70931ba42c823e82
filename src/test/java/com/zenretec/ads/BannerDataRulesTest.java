/*
 * Checks how PAAdBannerCommonData reads one ad's JSON. A missing ad_network_type, ad_network or
 * timeout, or a timeout that is not a number, sets jsonFailure. Optional keys fall back to
 * defaults when absent. category comes from category_extractor, given as JSON text. A regexp
 * extractor turns a match in a named key through a template, and a chain tries its extractors in
 * order until one gives a category. A malformed or incomplete extractor gives null.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import org.json.JSONObject;
import org.junit.Test;

public class BannerDataRulesTest extends AdTestCase {
  /**
   * The three required keys, which every valid ad below includes.
   */
  private static final String REQUIRED = "'ad_network_type':'type_html','ad_network':'n','timeout':5";
  /**
   * Matches the title and keeps group 1 through the $1 template.
   */
  private static final String REGEXP = "{'type':'regexp','regexp':'([A-Za-z]+) Quest','tmpl':'$1','key':'title'}";

  private static PAAdBannerCommonData data(String keys) throws Exception {
    return new PAAdBannerCommonData(new JSONObject(("{" + keys + "}").replace('\'', '"')));
  }

  private static String category(String extractor, String title) throws Exception {
    JSONObject ad = new JSONObject(("{" + REQUIRED + "}").replace('\'', '"'));
    // The extractor is stored as a JSON string, not as a nested object.
    ad.put("category_extractor", extractor.replace('\'', '"'));
    if (title != null) ad.put("title", title);
    return new PAAdBannerCommonData(ad).category;
  }

  @Test
  public void requiredKeysFailAndOptionalKeysDefault() throws Exception {
    assertTrue(data("'ad_network':'n','timeout':5").jsonFailure);
    assertTrue(data("'ad_network_type':'type_html','timeout':5").jsonFailure);
    assertTrue(data("'ad_network_type':'type_html','ad_network':'n'").jsonFailure);
    // A timeout given as text counts as missing.
    assertTrue(data("'ad_network_type':'type_html','ad_network':'n','timeout':'soon'").jsonFailure);
    PAAdBannerCommonData defaults = data(REQUIRED);
    assertFalse(defaults.jsonFailure);
    // The defaults are 7 for the block timeout, no secondary clicks and landing version 0.
    assertEquals(7, defaults.closeButtonBlockTimeout);
    assertFalse(defaults.needsSecondaryClicks);
    assertEquals(0, defaults.landingVersion);
    PAAdBannerCommonData given = data(REQUIRED + ",'close_button_block_timeout':2,'need_secondary_clicks':true,'landing_version':3");
    assertEquals(2, given.closeButtonBlockTimeout);
    assertTrue(given.needsSecondaryClicks);
    assertEquals(3, given.landingVersion);
  }

  @Test
  public void categoryExtractors() throws Exception {
    // When the title holds two matches, the category is the later one, Word.
    assertEquals("Word", category(REGEXP, "Puzzle Quest and Word Quest"));
    assertNull(category(REGEXP, null));
    String chain = "{'type':'chain','chain':[{'type':'other','category':'x'}," + REGEXP
        + ",{'type':'simple','category':'games'},{'type':'simple','category':'later'}]}";
    // Trace: the other type gives nothing and the regexp has no title to match, so the first
    // simple gives games and later is never reached.
    assertEquals("games", category(chain, null));
    // With a title present, the regexp comes before simple in the chain and wins.
    assertEquals("Puzzle", category(chain, "Puzzle Quest"));
    // A regexp extractor without tmpl gives no category even though it matches.
    assertNull(category("{'type':'regexp','regexp':'(a)','key':'title'}", "a"));
    assertNull(category("{'type':'simple'}", null));
    assertNull(category("{'type':'other','category':'x'}", null));
    // Text that isn't JSON gives null rather than failing the ad.
    assertNull(category("not json", null));
  }
}
