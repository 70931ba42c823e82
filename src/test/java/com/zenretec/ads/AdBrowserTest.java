/*
 * Follows a banner tap into the landing-page browser and out again. A tapped image banner starts
 * PAAdBrowser with the click URL. The browser keeps Done disabled until the page finishes or the
 * close-button block timeout runs out, and it keeps its views and WebView client across pause and
 * resume. On Done it sends the cycle statistics and a secondary click, then finishes. A second
 * test checks that the dest and clkpxl query values are percent-encoded once before loading.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import com.zenretec.ads.implementation.browser.PAAdBrowser;
import com.zenretec.ads.implementation.browser.PAAdSingletonWebview;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdBrowserTest extends AdTestCase {
  @Test
  public void landingPageLoadsDoneSendsTheCycleStatisticsAndDismisses() throws Exception {
    // The ad asks for secondary clicks and blocks Done for 5 seconds. Both settings are checked
    // later through the clicks tracked and the timer.
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-image','ad_network_type':'type_banner','timeout':600,"
        + "'close_button_block_timeout':5,'need_secondary_clicks':true,'image_url':'/banner.png','click_url':'/landing.html'}]}");
    PALayout layout = layout("game-6");
    layout.requestAd(true);
    runUntil(() -> !events("imp").isEmpty());
    tapBanner(layout);
    // The tap's handler posts the activity start, so the looper must run before the intent can be
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(activity).getNextStartedActivity();

    ActivityController<PAAdBrowser> controller = Robolectric.buildActivity(PAAdBrowser.class, intent).setup();
    PAAdBrowser browser = controller.get();
    // The browser shows the shared singleton WebView, which was cleared in startGame so each test
    // gets a fresh one.
    WebView webView = PAAdSingletonWebview.getSingletonWebview(browser);
    String url = server.getBaseUrl() + "/landing.html";
    assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    Button done = browser.findViewById(2111);
    assertFalse(done.isEnabled());
    // The three other views the browser builds must exist. Only 2111, the Done button, is driven.
    for (int id : new int[] {2121, 2131, 2141}) assertNotNull(browser.findViewById(id));
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Robolectric's WebView loads nothing, so the test calls the page callbacks itself, which
    // enables Done.
    client.onPageStarted(webView, url, null);
    client.onPageFinished(webView, url);
    assertTrue(done.isEnabled());
    controller.pause().resume(); // e.g. the screen locked and unlocked: the page and Done stay as they were
    assertSame(done, browser.findViewById(2111));
    assertTrue(done.isEnabled());
    assertSame(client, shadowOf(webView).getWebViewClient());
    // Two further navigations, yet only one secondary click is tracked below, so secondary clicks
    // are counted once a page, not once a URL.
    client.shouldOverrideUrlLoading(webView, url + "?page=2");
    client.shouldOverrideUrlLoading(webView, url + "?page=3");
    done.performClick();
    runUntil(() -> !server.received("/api/stats").isEmpty());
    Map<String, String> stats = server.received("/api/stats").get(0);
    // Each timing in the statistics must parse as a number that is zero or more.
    for (String key : new String[] {"banner_loaded", "page_loaded", "page_closed"}) assertTrue(key, Double.parseDouble(stats.get(key)) >= 0);
    assertEquals(2, events("click").size()); // the tap's primary click, one secondary click for the page
    assertEquals("1", events("click").get(1).get("secondary_click"));
    assertTrue(browser.isFinishing());
    // The tap gives success's successor leave true, since it opened a landing page, and Done gives
    // dismiss.
    assertEquals("[success, leave true, dismiss]", heard.toString());

    // opened again, Done is enabled by the block timer when no page finishes
    done = Robolectric.buildActivity(PAAdBrowser.class, intent).setup().get().findViewById(2111);
    // With no page finished, 4 seconds of looper time leave Done disabled and the fifth second
    // enables it, matching the block timeout of 5.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertFalse(done.isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(done.isEnabled());
  }

  @Test
  public void landingUrlDestAndClkpxlValuesAreReEncoded() {
    // A layout is created before any browser opens, and the test uses it no further.
    new PALayout(activity, "game-6");
    String dest = "http://h.example/c?a=1&dest=http%3A%2F%2Fx.example%2Fp%3Fq%3D1%26r%3D2";
    // The dest value, with its own colon, slashes, ? and &, is encoded so that r=2 stays inside it
    // rather than becoming an outer parameter.
    assertEquals(dest, loaded("http://h.example/c?a=1&dest=http://x.example/p?q=1&r=2"));
    assertEquals(dest, loaded(dest)); // not encoded twice
    // clkpxl is encoded the same way, while the outer a=1 stays as it is.
    assertEquals("http://h.example/c?a=1&clkpxl=http%3A%2F%2Fp.example%2Fpx%3Fid%3D5", loaded("http://h.example/c?a=1&clkpxl=http://p.example/px?id=5"));
  }

  /**
   * Opens the browser with only the Url extra and returns the URL its WebView was last asked to
   * load.
   */
  private String loaded(String url) {
    Intent intent = new Intent(activity, PAAdBrowser.class).putExtra("Url", url);
    PAAdBrowser browser = Robolectric.buildActivity(PAAdBrowser.class, intent).setup().get();
    return shadowOf(PAAdSingletonWebview.getSingletonWebview(browser)).getLastLoadedUrl();
  }
}
