/*
 * Checks how failed or odd ad replies turn into listener calls and response kinds. An empty ad
 * list fails at once with one request. A failing ad request is retried once per entry of
 * ad_request_timeout_pattern before the failure is reported. Ads of an unknown type or with a
 * required key missing are skipped for the next ad. PAAdResponse.createCustomResponse is also
 * called directly, to map each pair of HTTP outcome and task to an error code or response class.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenretec.ads.implementation.network.PAAdJsonResponse;
import com.zenretec.ads.implementation.network.PAAdResponse;
import com.zenretec.ads.implementation.network.PAAdResponseError;
import com.zenretec.ads.implementation.network.PAAdServerAPIManager;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;

public class AdErrorsTest extends AdTestCase {
  @Test
  public void noAdFailsAtOnceAndServerErrorIsRetriedPerPatternEntryThenFails() throws Exception {
    // The pattern has two entries, which gives two retries for a failing request.
    serve("{'init':{'ad_request_timeout_pattern':'0.5 0.5'},'ads':[]}"); // no ads: 204
    // Even with a null game id the failure still reaches the listener, and only one ad request is
    // sent.
    layout(null).requestAd(true); // nor a game id anywhere: the failure still reaches the listener
    runUntil(() -> heard.contains("fail"));
    assertEquals(1, server.received("/api/ads.json").size());

    heard.clear();
    PALayout layout = layout("game-4");
    layout.requestAd(true);
    // The layout is pointed at /down only after requestAd, so the init already done stays valid
    // and only the ad requests hit the missing path.
    layout.setBaseUrl(server.getBaseUrl() + "/down"); // the init request already left: ad requests get 404
    runUntil(() -> heard.contains("fail"));
    assertEquals("[fail]", heard.toString());
    // Trace: 1 request plus 1 retry for each of the 2 pattern entries gives 3.
    assertEquals(3, server.received("/down/api/ads.json").size()); // the request and one retry per entry
  }

  @Test
  public void unknownTypeOrMissingKeyRollsOverToTheNextAd() throws Exception {
    // The first ad has the video type, the second lacks ad_network and the third is complete. Only
    // the third should be shown.
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-video','ad_network_type':'type_video','timeout':600},"
        + "{'ad_network_type':'type_banner','timeout':600,'image_url':'/banner.png','click_url':'/x'},"
        + "{'ad_network':'net-good','ad_network_type':'type_banner','timeout':600,'image_url':'/banner.png','click_url':'/x'}]}");
    layout("game-4").requestAd(true);
    runUntil(() -> !events("imp").isEmpty());
    assertEquals("[success]", heard.toString());
    assertEquals("net-good", events("imp").get(0).get("ad_network"));
    // The banner image is fetched once, so the skipped ads fetched nothing.
    assertEquals(1, server.received("/banner.png").size());
  }

  @Test
  public void replyKindFollowsStatusAndTask() throws Exception {
    serve("{'init':{},'ads':[]}");
    String base = server.getBaseUrl();
    // An ad request answered with 204 becomes an error response carrying 204 as its code.
    assertEquals(204, code(reply(base + "/api/ads.json", PAAdServerAPIManager.kPAAdRequestTask)));
    assertEquals(-1000, code(reply(base + "/none", PAAdServerAPIManager.kPAAdInitRequestTask))); // 404
    assertEquals(-2000, code(reply(base + "/banner.png", PAAdServerAPIManager.kPAAdLandingTemplateTask))); // not JSON
    assertTrue(reply(base + "/api/init", PAAdServerAPIManager.kPAAdInitRequestTask) instanceof PAAdJsonResponse);
    // Tracking tasks give a plain PAAdResponse even on a 404, so no error code is read from them.
    assertEquals(PAAdResponse.class, reply(base + "/none", PAAdServerAPIManager.kPAAdTrackClickTask).getClass());
    // server is set to null so stopServer in the base class doesn't stop it a second time.
    server.stop(); // no connection, so no status
    server = null;
    String closed = base + "/api/init";
    // With nothing listening, the request task maps to -3000 while impression tracking still gives
    // a plain PAAdResponse.
    assertEquals(-3000, code(reply(closed, PAAdServerAPIManager.kPAAdRequestTask)));
    assertEquals(PAAdResponse.class, reply(closed, PAAdServerAPIManager.kPAAdTrackImpressionTask).getClass());
  }

  /**
   * The connection is opened but not connected, leaving createCustomResponse to make the request.
   */
  private static PAAdResponse reply(String url, int task) throws Exception {
    return PAAdResponse.createCustomResponse((HttpURLConnection) new URL(url).openConnection(), task);
  }

  private static int code(PAAdResponse response) {
    return ((PAAdResponseError) response).getErrorCode();
  }
}
