/*
 * Checks that a category extracted from an ad's title is attached to both its impression event and
 * its click event.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CategoryTest extends AdTestCase {
  @Test
  public void extractedCategoryIsSentWithImpressionAndClick() throws Exception {
    // The regexp captures the word before " Quest" and the template $1 keeps it, so the title
    // "Puzzle Quest" yields "Puzzle".
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-cat','ad_network_type':'type_html','timeout':600,"
        + "'html_snippet':'<b>Ad</b>','title':'Puzzle Quest','category_extractor':'{\\'type\\':\\'regexp\\',"
        + "\\'regexp\\':\\'([A-Za-z]+) Quest\\',\\'tmpl\\':\\'$1\\',\\'key\\':\\'title\\'}'}]}");
    PALayout layout = layout("game-8");
    layout.requestAd(true);
    finishHtmlBanner(layout);
    runUntil(() -> !events("imp").isEmpty());
    tapBanner(layout);
    runUntil(() -> !events("click").isEmpty());

    assertEquals("Puzzle", events("imp").get(0).get("category"));
    assertEquals("Puzzle", events("click").get(0).get("category"));
  }
}
