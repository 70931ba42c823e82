/*
 * Drives the custom-event banner that AdMob mediation calls, with one request against the test ad
 * server and each listener callback recorded in heard. The tests check that AdMob hears of success
 * only once even after the cache rotates in a second banner, and that the ad request carries the
 * slot size and targeting. They also check that taps, the browser's Done and a dialer link are
 * forwarded in order, and that an empty ad list reaches AdMob as a failure.
 */
package com.zenretec.admobsample0_7_1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.zenretec.ads.AdTestCase;
import com.zenretec.ads.PALayout;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.browser.PAAdBrowser;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PAAdmobCustomEventBannerTest extends AdTestCase {
  /**
   * The view passed to onReceivedAd. Tests read its size limits and reach its banner through it.
   */
  private PALayout received;

  // AdMob mediation asks for a banner; the host puts the view it receives into its slot.
  private void request(String ads) throws Exception {
    // ad_cache_size 2 makes the manager fetch further ads after the first, so a second banner can
    // be shown during the test.
    serve("{'init':{'ad_cache_size':2},'ads':[" + ads + "]}");
    // The manager singleton is pointed at the server before requestBannerAd runs, so the banner's
    // requests go to it.
    PAAdManager.getSingletonManager(activity, null, "game-15").setBaseUrl(server.getBaseUrl());
    new PAAdmobCustomEventBanner().requestBannerAd(new CustomEventBannerListener() {
      public void onReceivedAd(View view) {
        heard.add("received");
        received = (PALayout) view;
        // The view is attached only if it has no parent yet, because a view can't have two
        // parents.
        if (view.getParent() == null) activity.setContentView(view);
      }
      public void onFailedToReceiveAd() { heard.add("failed"); }
      public void onClick() { heard.add("click"); }
      public void onPresentScreen() { heard.add("present"); }
      public void onLeaveApplication() { heard.add("leave"); }
      public void onDismissScreen() { heard.add("dismiss"); }
    }, activity, "label", "game-15", AdSize.BANNER, new MediationAdRequest());
  }

  @Test
  public void firstSuccessReachesAdMobOnceWithSlotSizeAndTargeting() throws Exception {
    String ad = "{'ad_network':'net-%s','ad_network_type':'type_banner','timeout':1,'image_url':'/banner.png','click_url':'/x'}";
    request(String.format(ad, "a") + "," + String.format(ad, "b"));
    // A timeout of 1 lets the second banner take over within the wait, which tests that a later
    // success doesn't call onReceivedAd again.
    runUntil(() -> events("imp").size() >= 2); // the second banner has rolled in and succeeded too

    assertEquals("[received]", heard.toString());
    // The layout's maximum size is the banner AdSize converted to pixels for this activity.
    assertEquals(AdSize.BANNER.getWidthInPixels(activity), received.maxWidth);
    assertEquals(AdSize.BANNER.getHeightInPixels(activity), received.maxHeight);
    Map<String, String> sent = server.received("/api/ads.json").get(0);
    assertEquals("plugin-package-admob-android", sent.get("package"));
    // The ad size is sent as width x height in dp, so BANNER gives 320x50.
    assertEquals("320x50", sent.get("ad_size"));
    // Several keywords are joined with a pipe.
    assertEquals("food|dining", sent.get("keywords"));
    assertEquals("m", sent.get("gender"));
    assertEquals("25", sent.get("age"));
  }

  @Test
  public void clicksAndBrowserDoneReachAdMob() throws Exception {
    request("{'ad_network':'net-a','ad_network_type':'type_banner','timeout':600,'close_button_block_timeout':1,"
        + "'image_url':'/banner.png','click_url':'/landing.html'}");
    runUntil(() -> !events("imp").isEmpty());
    banner(received).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(PAAdBrowser.class.getName(), browser.getComponent().getClassName());
    // The browser is built from the captured intent. View id 2111 is its Done button.
    View done = Robolectric.buildActivity(PAAdBrowser.class, browser).setup().get().findViewById(2111);
    // close_button_block_timeout 1 keeps Done disabled at first, so the test runs the looper until
    // it is enabled.
    runUntil(done::isEnabled);
    done.performClick();
    // A tel: URL goes to the dialer rather than the browser, so AdMob gets a click and a leave.
    received.loadAdUrl("tel:5550100", 0, false);

    // Trace: the tap gives click then present, Done gives dismiss, and the dialer link gives click
    // then leave.
    assertEquals("[received, click, present, dismiss, click, leave]", heard.toString());
  }

  @Test
  public void noAdReachesAdMobAsFailure() throws Exception {
    // With no ads the server replies with nothing to show, and only onFailedToReceiveAd is called.
    request("");
    runUntil(() -> !heard.isEmpty());
    assertEquals("[failed]", heard.toString());
  }
}
