/*
 * Checks that trackInstallation sends only one install request: once the first call sets
 * install_track in the ZenreTecAds preferences, a second call sends nothing.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import com.zenretec.ads.implementation.PAAdManager;
import org.junit.Test;

public class InstallTrackingTest extends AdTestCase {
  @Test
  public void installIsTrackedOnce() throws Exception {
    serve("{'init':{}}");
    PAAdManager manager = PAAdManager.getSingletonManager(activity, null, "game-11");
    manager.setBaseUrl(server.getBaseUrl());
    SharedPreferences prefs = activity.getSharedPreferences("ZenreTecAds", 0);
    PACrossPromotion.trackInstallation(activity, "game-11");
    // Waiting on the preference makes sure the first install is recorded before the second call,
    // which must then be skipped.
    runUntil(() -> prefs.getBoolean("install_track", false));
    PACrossPromotion.trackInstallation(activity, "game-11");
    // The requests go out one after another: once this later one arrives, a second install would have too.
    manager.requestAd();
    runUntil(() -> !server.received("/api/init").isEmpty());

    assertEquals(1, server.received("/api/install").size());
    assertEquals("game-11", server.received("/api/install").get(0).get("app_id"));
  }
}
