/*
 * Follows the banner rotation cycle against the test ad server. The first banner shows while
 * further requests fill the cache, and each banner's timeout rolls the next one in with one refill
 * request. haltAdService stops the cycle and empties the layout until requestAd resumes it, and
 * stopAdService ends the cycle for good. A second test drives PABannerCache directly: a first-in,
 * first-out queue that holds one banner more than its size, where reading peeks and rollOverCache
 * drops the head.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.zenretec.ads.implementation.cache.PABannerCache;
import com.zenretec.ads.implementation.network.PAAdJsonResponse;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import java.time.Duration;
import org.junit.Test;

public class AdRotationTest extends AdTestCase {
  @Test
  public void cacheFillsTimerRollsOverHaltResumesAndStopEndsTheCycle() throws Exception {
    // A timeout of 60 means the looper must advance 60 seconds before the next banner is rolled
    // in.
    String ad = "{'ad_network':'net-%s','ad_network_type':'type_banner','timeout':60,'image_url':'/banner.png','click_url':'/x'}";
    serve("{'init':{'ad_cache_size':2},'ads':[" + String.format(ad, "a") + "," + String.format(ad, "b") + "]}");
    PALayout layout = layout("game-3");
    // waits on impression replies handled, as a late one marks the next banner as tracked
    PAAdStatisticsManager stats = PAAdStatisticsManager.getSingletonStatisticsManager();
    layout.requestAd(true);
    // the banner shown, then ad_cache_size more requests fill the cache
    runUntil(() -> stats.getImpressionSuccesses() == 1 && server.received("/api/ads.json").size() == 3);
    // Moves the looper clock past the first banner's timeout.
    pass(60);
    runUntil(() -> stats.getImpressionSuccesses() == 2);
    assertEquals("net-b", events("imp").get(1).get("ad_network"));

    layout.haltAdService();
    // While halted, 70 seconds pass with no new impression and no banner in the layout.
    pass(70);
    assertEquals(2, events("imp").size());
    assertEquals(0, layout.getChildCount());

    // requestAd resumes the halted cycle. The banner shown after the next timeout is net-a again,
    // since the ads are served in the same order.
    layout.requestAd(true);
    runUntil(() -> layout.getChildCount() == 1);
    pass(60);
    runUntil(() -> stats.getImpressionSuccesses() == 3);
    assertEquals("net-a", events("imp").get(2).get("ad_network"));
    assertEquals(5, server.received("/api/ads.json").size()); // one refill a rollover

    layout.stopAdService();
    // After stop, 70 seconds bring no further ad request, impression or child view.
    pass(70);
    assertEquals(5, server.received("/api/ads.json").size());
    assertEquals(3, events("imp").size());
    assertEquals(0, layout.getChildCount());
  }

  @Test
  public void bannerCacheIsFifoWithOneSlotMoreThanItsSize() {
    PABannerCache cache = new PABannerCache(2);
    PAAdJsonResponse a = new PAAdJsonResponse(null), b = new PAAdJsonResponse(null);
    cache.addNewBannerToCache(a);
    cache.addNewBannerToCache(b);
    assertTrue(cache.canAddBanner());
    // The third add fills the one extra slot, so a size of 2 holds 3 banners and refuses a fourth.
    cache.addNewBannerToCache(a);
    assertFalse(cache.canAddBanner());
    assertSame(a, cache.getAdFromCache());
    assertSame(a, cache.getAdFromCache()); // peeks
    // Rolling over drops the head, a, so b is next and room opens again.
    cache.rollOverCache();
    assertSame(b, cache.getAdFromCache());
    assertTrue(cache.canAddBanner());
    cache.rollOverCache();
    // Trace: b and the second a are dropped, and the third rollover on an empty cache is harmless,
    // so getAdFromCache gives null.
    cache.rollOverCache();
    cache.rollOverCache();
    assertNull(cache.getAdFromCache());
  }

  /** Runs the main looper for the given seconds of its clock, leaving the HTTP threads time to answer. */
  static void pass(int seconds) throws InterruptedException {
    // Each second is 4 steps of 250 ms on the looper clock, with a 5 ms real sleep between steps
    // for replies from other threads.
    for (int i = 0; i < seconds * 4; i++, Thread.sleep(5)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
  }
}
