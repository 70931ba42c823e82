/*
 * Taps an HTML banner and follows its links. The tap tracks a primary click for the banner's
 * network. Links in the banner's WebView open by scheme: tel, mailto and market start a dial, send
 * or view intent, and an http link opens PAAdBrowser with the ad's close-block timeout and
 * secondary-click setting. Each link tells the listener the activity will be left, and regaining
 * window focus brings the banner back with a fresh success.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.zenretec.ads.implementation.browser.PAAdBrowser;
import org.junit.Test;

public class BannerClickTest extends AdTestCase {
  @Test
  public void tapTracksPrimaryClickAndLinksStartTheirActivity() throws Exception {
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-html','ad_network_type':'type_html','timeout':600,"
        + "'close_button_block_timeout':3,'need_secondary_clicks':true,'html_snippet':'<a href=http://ads.example/landing>Play</a>'}]}");
    PALayout layout = layout("game-5");
    layout.requestAd(true);
    // Waits for the HTML banner and finishes its page, since the impression follows the page load.
    WebView webView = finishHtmlBanner(layout);
    runUntil(() -> !events("imp").isEmpty());

    tapBanner(layout);
    runUntil(() -> !events("click").isEmpty());
    // The tap's click is primary, so secondary_click is 0.
    assertEquals("0", events("click").get(0).get("secondary_click"));
    assertEquals("net-html", events("click").get(0).get("ad_network"));

    WebViewClient client = shadowOf(webView).getWebViewClient();
    String[][] links = {{"tel:5550100", Intent.ACTION_DIAL}, {"mailto:a@b.example", Intent.ACTION_SEND}, {"market://details?id=g", Intent.ACTION_VIEW}};
    for (String[] link : links) {
      // Each special scheme is handled by the client, so it returns true, and the started intent's
      // action is checked per link.
      assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
      assertEquals(link[0], link[1], shadowOf(activity).getNextStartedActivity().getAction());
    }
    client.shouldOverrideUrlLoading(webView, "http://ads.example/landing");
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(PAAdBrowser.class.getName(), browser.getComponent().getClassName());
    // The browser gets the link unchanged, with the ad's block timeout of 3 and its
    // secondary-click flag.
    assertEquals("http://ads.example/landing", browser.getStringExtra("Url"));
    assertEquals(3, browser.getIntExtra("CloseButtonBlockTimeout", 0));
    assertTrue(browser.getBooleanExtra("NeedsSecondaryClicks", false));
    assertTrue(browser.getBooleanExtra("BrowserMode", false));
    // The three app links each give leave false and the landing page gives leave true.
    assertEquals("[success, leave false, leave false, leave false, leave true]", heard.toString());

    layout.onWindowFocusChanged(true); // back from the dialer, store or mail app, which halted the cycle
    finishHtmlBanner(layout);
    // The new banner is attached to this layout again.
    assertEquals(layout, banner(layout).getParent());
    assertTrue(heard.toString(), heard.get(heard.size() - 1).equals("success"));
  }
}
