/*
 * Checks location data on ad events. The IP location in the init reply is sent with the impression
 * and saved to preferences with its timestamp and expiry. A later device fix replaces it on the
 * click and is saved as a fallback. Saved fixes and location info stop being used once older than
 * their expiry interval. The RFC 3339 timestamp helpers are checked as well.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import com.zenretec.ads.implementation.location.LocationUpdateRunnable;
import com.zenretec.ads.implementation.location.PAAdLocationInfo;
import com.zenretec.ads.utilities.PAUtil;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

public class LocationTest extends AdTestCase {
  @Test
  public void ipLocationThenDeviceFixAreSentAndSaved() throws Exception {
    serve("{'init':{'ad_cache_size':1,'location_expiry_interval':600,'location':{'city':'Springfield','country':'US',"
        + "'region':'IL','postal':'62701','latitude':39.78,'longitude':-89.65}},"
        + "'ads':[{'ad_network':'net-loc','ad_network_type':'type_html','timeout':600,'html_snippet':'<b>Ad</b>'}]}");
    PALayout layout = layout("game-10");
    layout.requestAd(true);
    finishHtmlBanner(layout);
    runUntil(() -> !events("imp").isEmpty());
    Map<String, String> imp = events("imp").get(0);
    // geo_source names where the coordinates came from: here ip, from the init reply's location.
    assertEquals("Springfield US IL 62701 39.78 -89.65 ip", String.join(" ", imp.get("city"), imp.get("country"),
        imp.get("region"), imp.get("postal"), imp.get("lat"), imp.get("lon"), imp.get("geo_source")));
    SharedPreferences prefs = activity.getSharedPreferences("ZenreTecAds", 0);
    assertEquals("Springfield", new JSONObject(prefs.getString("fallback_locationInfo", "{}")).optString("city"));
    assertEquals(imp.get("geo_timestamp"), prefs.getString("geo_timestamp", null));
    // The init reply's interval of 600 is stored as 600000, so it is read as seconds and kept in
    // milliseconds.
    assertEquals(600000, prefs.getLong("location_expiry_interval", 0));

    // A fix from the system's location service, as the device would deliver it.
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix(48.5, 2.25, System.currentTimeMillis()));
    tapBanner(layout);
    runUntil(() -> !events("click").isEmpty());
    Map<String, String> click = events("click").get(0);
    assertEquals("48.5 2.25 device", String.join(" ", click.get("lat"), click.get("lon"), click.get("geo_source")));
    // The fallback is saved as a float, and 48.5 is exact in a float, so a delta of 0 holds.
    assertEquals(48.5f, prefs.getFloat("fallback_latitude", 0), 0);
  }

  @Test
  public void locationInfoExpiresAndTimestampsRoundTrip() throws Exception {
    String now = PAUtil.getTimestampInRFC3339Format();
    // A fresh timestamp must parse back to the current time within 1500 ms.
    assertEquals(System.currentTimeMillis(), PAUtil.dateForTimestampInRFC3339Format(now).getTime(), 1500);
    assertNull(PAUtil.dateForTimestampInRFC3339Format(null));
    assertNull(PAUtil.dateForTimestampInRFC3339Format("yesterday"));

    // The text "null" for city is read as no city, while country is kept.
    JSONObject json = new JSONObject("{\"city\":\"null\",\"country\":\"US\"}");
    PAAdLocationInfo fresh = new PAAdLocationInfo(json, now, 60000);
    assertTrue(fresh.isInfoValid());
    assertNull(fresh.city);
    assertEquals("US", fresh.country);
    // A timestamp years old is stale under a 60-second expiry, and the unparseable "null" also
    // counts as invalid.
    assertFalse(new PAAdLocationInfo(json, "2020-01-01T00:00:00+00:00", 60000).isInfoValid());
    assertFalse(new PAAdLocationInfo(json, "null", 60000).isInfoValid());
  }

  @Test
  public void savedDeviceFixIsTheFallbackUntilItExpires() {
    // A fix one second old is within the 60000 ms expiry, so a new runnable still returns it, and
    // it is also saved in preferences.
    new LocationUpdateRunnable(activity, 60000).onLocationChanged(fix(48.5, 2.25, System.currentTimeMillis() - 1000));
    Location back = new LocationUpdateRunnable(activity, 60000).getLocation();
    assertEquals(48.5, back.getLatitude(), 0);
    assertEquals(2.25, back.getLongitude(), 0);
    assertEquals(48.5f, activity.getSharedPreferences("ZenreTecAds", 0).getFloat("fallback_latitude", 0), 0);

    // A fix two minutes old is past the 60-second expiry, so it is not returned.
    new LocationUpdateRunnable(activity, 60000).onLocationChanged(fix(1.5, 2.5, System.currentTimeMillis() - 120000));
    assertNull(new LocationUpdateRunnable(activity, 60000).getLocation());
  }

  private static Location fix(double lat, double lon, long time) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setTime(time);
    return fix;
  }
}
