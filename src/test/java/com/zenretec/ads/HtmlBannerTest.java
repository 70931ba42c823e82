/*
 * Checks the HTML banner path. An ad with an html_snippet is rendered in a web view inside a
 * PAHTMLBasedAdView, reports one success and records an impression. An ad set up straight from
 * JSON, with no ads or cache size in the init reply, also succeeds.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import com.zenretec.ads.implementation.banner.PAHTMLBasedAdView;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;

public class HtmlBannerTest extends AdTestCase {
  @Test
  public void htmlSnippetIsShownAndItsImpressionTracked() throws Exception {
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-html','ad_network_type':'type_html','timeout':60,'html_snippet':'<b>Play</b>'}]}");
    PALayout layout = layout("game-1");
    layout.requestAd(true);
    WebView webView = finishHtmlBanner(layout);
    runUntil(() -> !events("imp").isEmpty());

    assertEquals("game-1", server.received("/api/init").get(0).get("app_id"));
    assertEquals("[success]", heard.toString());
    assertTrue(layout.getChildAt(0) instanceof PAHTMLBasedAdView);
    // The snippet must reach the web view unchanged through loadDataWithBaseURL.
    assertEquals("<b>Play</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    assertEquals("net-html", events("imp").get(0).get("ad_network"));
  }

  @Test
  public void adSetUpBeforeTheInitReplyIsShownWithNoCacheYet() throws Exception {
    // This init reply lists no ads and no ad_cache_size, so only the ad passed to
    // setupAdFromJsonString can be shown.
    serve("{'init':{}}");
    PALayout layout = layout("game-1");
    layout.setupAdFromJsonString(new JSONObject("{'ad_network':'net-html','ad_network_type':'type_html','timeout':60,'html_snippet':'<b>Play</b>'}"));
    finishHtmlBanner(layout);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the entry animation ends and starts the refresh timer
    assertEquals("[success]", heard.toString());
  }
}
