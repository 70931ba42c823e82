/*
 * Checks the ad_size chosen from the layout's maximum width and height, and how a targeting value
 * with special characters reaches the server.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;

import com.zenretec.ads.implementation.PAAdManager;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

public class RequestParamsRulesTest extends AdTestCase {
  @Test
  public void bannerSizeForTheContainerAndValuesEncodedOnce() throws Exception {
    serve("{'init':{}}");
    PALayout layout = layout("game-s");
    layout.setPATargetingListener(() -> new JSONObject(Map.of("q", "a b&c=d%20e+f")));
    PAAdManager manager = PAAdManager.getSingletonManager(activity, layout, "game-s");
    // Each case gives the expected size, then the width and height. 768 by 90 gives 768x90. Width
    // 767 drops to 320x50, and width 319 or a height of 49 drops to 300x50. A zero width or height
    // sends no size.
    String[] cases = {"768x90 768 90", "320x50 767 500", "320x50 320 50", "300x50 319 50", "300x50 800 49", "null 0 50", "null 320 0"};
    for (int i = 0; i < cases.length; i++) {
      String[] c = cases[i].split(" ");
      layout.setMaxWidth(Integer.parseInt(c[1]));
      layout.setMaxHeight(Integer.parseInt(c[2]));
      manager.trackInstallation();
      int sent = i + 1;
      runUntil(() -> server.received("/api/install").size() == sent);
      assertEquals(cases[i], c[0], String.valueOf(server.received("/api/install").get(i).get("ad_size")));
    }
    // After the server decodes the query, the space, & and = come back as sent, + stays a plus,
    // and %20 arrives as a space.
    assertEquals("a b&c=d e+f", server.received("/api/install").get(0).get("q"));
  }
}
