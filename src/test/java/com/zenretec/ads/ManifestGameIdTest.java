/*
 * Checks where a PALayout built without an app id finds its game id. It uses the application's
 * ZENRETEC_GAMEID meta-data, sent as text even when stored as an integer. The activity's own entry
 * for that key takes precedence.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.zenretec.ads.implementation.PAAdManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class ManifestGameIdTest extends AdTestCase {
  @Test
  public void gameIdComesFromActivityElseApplicationMetaData() throws Exception {
    assertEquals("com.zenretec.ads", activity.getPackageName()); // read from the manifest's resource APK
    serve("{'init':{}}");
    PackageManager pm = activity.getPackageManager();
    ShadowPackageManager shadowPm = shadowOf(pm);
    Bundle appMeta = new Bundle();
    appMeta.putInt("ZENRETEC_GAMEID", 4242);
    // The integer 4242 must arrive as the string "4242".
    shadowPm.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = appMeta;
    assertEquals("4242", appIdSent());

    ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), 0);
    info.metaData = new Bundle();
    info.metaData.putString("ZENRETEC_GAMEID", "game-14");
    // Once the activity carries the key, its value wins over the application's.
    shadowPm.addOrUpdateActivity(info);
    assertEquals("game-14", appIdSent());
  }

  private String appIdSent() throws Exception {
    // Destroying the singleton makes each call build a new manager, which reads the id again and
    // sends a fresh init.
    PAAdManager.destroySingleton();
    int sent = server.received("/api/init").size();
    PALayout layout = new PALayout(activity);
    layout.setBaseUrl(server.getBaseUrl());
    layout.requestAd(true);
    runUntil(() -> server.received("/api/init").size() > sent);
    return server.received("/api/init").get(sent).get("app_id");
  }
}
