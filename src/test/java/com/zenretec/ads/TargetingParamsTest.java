/*
 * Checks that values from the targeting and testing listeners are added to every init, ad and
 * event request sent while one HTML banner is served and its impression tracked.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

public class TargetingParamsTest extends AdTestCase {
  @Test
  public void listenersValuesAreMergedIntoEveryRequest() throws Exception {
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-t','ad_network_type':'type_html','timeout':600,'html_snippet':'<b>Ad</b>'}]}");
    PALayout layout = layout("game-9");
    layout.setPATargetingListener(() -> new JSONObject(Map.of("age", "25")));
    layout.setPATestingListener(() -> new JSONObject(Map.of("test_mode", "on")));
    layout.requestAd(true);
    finishHtmlBanner(layout);
    runUntil(() -> !events("imp").isEmpty());

    for (String path : new String[] {"/api/init", "/api/ads.json", "/api/events"}) {
      List<Map<String, String>> requests = server.received(path);
      // An empty list would pass the inner loop without checking anything, so each path must have
      // at least one request.
      assertFalse(path, requests.isEmpty());
      for (Map<String, String> request : requests) {
        assertEquals(path, "25", request.get("age"));
        assertEquals(path, "on", request.get("test_mode"));
      }
    }
  }
}
