/*
 * Checks landing templates for ads with a landing_version. The template is requested once from
 * /api/landing and stored in a file named after the ad network. It is filled with the ad's raw
 * JSON and loaded into the shared web view. A later ad of the same network and version reuses the
 * stored copy, and showAdBrowser hosts that same web view in PAAdBrowser. The second test drives
 * PALandingTemplateManager directly to show when a template is needed.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import com.zenretec.ads.implementation.browser.PAAdBrowser;
import com.zenretec.ads.implementation.browser.PAAdSingletonWebview;
import com.zenretec.ads.implementation.landing.PALandingTemplateManager;
import com.zenretec.ads.implementation.network.PAAdJsonResponse;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LandingTemplateTest extends AdTestCase {
  @Test
  public void templateIsFetchedOnceStoredFilledInAndShownByShowAdBrowser() throws Exception {
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-landing','ad_network_type':'type_banner','timeout':60,'landing_version':1,"
        + "'image_url':'/banner.png','click_url':'/x'}],'landing':{'net-landing':{'type':'template','data':'<script>var ad = ${pa.raw_response};</script>'}}}");
    PALayout layout = layout("game-7");
    PAAdStatisticsManager stats = PAAdStatisticsManager.getSingletonStatisticsManager();
    layout.requestAd(true);
    WebView webView = PAAdSingletonWebview.getSingletonWebview(activity);
    // The first banner is checked only once its page has been loaded and one impression has been
    // counted.
    runUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null && stats.getImpressionSuccesses() == 1);
    assertEquals("net-landing", server.received("/api/landing").get(0).get("ad_network"));
    assertTrue(activity.getFileStreamPath("Landing-net-landing").exists());
    String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
    // ${pa.raw_response} is replaced by the ad's JSON, so the page begins with an object literal
    // that contains its ad_network.
    assertTrue(page, page.startsWith("<script>var ad = {") && page.contains("\"ad_network\":\"net-landing\""));
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=g"));
    assertEquals("market://details?id=g", shadowOf(activity).getNextStartedActivity().getDataString());

    // the next banner has the same network and version: the stored template serves it
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    runUntil(() -> stats.getImpressionSuccesses() == 2);
    assertEquals(1, server.received("/api/landing").size());

    layout.showAdBrowser();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // BrowserMode false with no Url makes the browser show the template's web view instead of
    // loading an address.
    assertFalse(intent.getBooleanExtra("BrowserMode", true));
    assertNull(intent.getStringExtra("Url"));
    PAAdBrowser browser = Robolectric.buildActivity(PAAdBrowser.class, intent).setup().get();
    // The singleton web view is moved into the browser's view with id 1, not rebuilt.
    assertSame(browser.findViewById(1), webView.getParent());
  }

  @Test
  public void templateIsNeededWhenNoneOrAnotherVersionIsStored() throws Exception {
    PALandingTemplateManager templates = new PALandingTemplateManager(activity, PAAdManager.getSingletonManager(activity, null, "game-7"));
    // No template is stored yet, so version 1 needs one.
    assertTrue(templates.needsLandingInfo(ad(1)));
    JSONObject reply = new JSONObject().put("page", "{'type':'template','data':'<p>'}");
    // The page field holds the template as a JSON string, in the same form as the served landing
    // reply.
    assertTrue(templates.createLandingPageTemplate(new PAAdJsonResponse(reply), new PAAdJsonResponse(new JSONObject()), ad(1)));
    assertFalse(templates.needsLandingInfo(ad(1)));
    // A stored version 1 does not serve version 2, and version 0 needs no template at all.
    assertTrue(templates.needsLandingInfo(ad(2)));
    assertFalse(templates.needsLandingInfo(ad(0)));
  }

  private static PAAdBannerCommonData ad(int landingVersion) throws Exception {
    return new PAAdBannerCommonData(new JSONObject("{'ad_network':'net','ad_network_type':'type_html','timeout':1,'landing_version':" + landingVersion + "}"));
  }
}
