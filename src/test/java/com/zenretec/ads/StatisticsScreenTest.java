/*
 * Checks the PAAdStatistics screen after one impression and one click: its counter views, the app
 * id, the list of ad requests and the status lines. It also checks that a screen opened after
 * stopStatisticsModule lists no requests.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.zenretec.ads.statistics.PAAdStatistics;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatisticsScreenTest extends AdTestCase {
  @Test
  public void screenShowsCountsAppIdRequestsAndStatus() throws Exception {
    // ad_cache_size 0 is served so that the status line below reads "Cache size: 0".
    serve("{'init':{'ad_cache_size':0},'ads':[{'ad_network':'net-stats','ad_network_type':'type_html','timeout':600,'html_snippet':'<b>Ad</b>'}]}");
    PALayout layout = layout("game-12");
    layout.requestAd(true);
    finishHtmlBanner(layout);
    runUntil(() -> !events("imp").isEmpty());
    tapBanner(layout);
    PAAdStatisticsManager stats = PAAdStatisticsManager.getSingletonStatisticsManager();
    runUntil(() -> stats.getClickSuccesses() == 1 && stats.getImpressionSuccesses() == 1);

    Intent intent = new Intent(activity, PAAdStatistics.class).putExtra("APP_ID", "game-12");
    Activity screen = Robolectric.buildActivity(PAAdStatistics.class, intent).setup().get();
    // After one impression and one click, each of the two counter views must read "1/0".
    assertEquals("1/0", ((TextView) screen.findViewById(112)).getText().toString());
    assertEquals("1/0", ((TextView) screen.findViewById(122)).getText().toString());
    assertEquals("game-12", ((TextView) screen.findViewById(132)).getText().toString());
    ListView list = screen.findViewById(2);
    // The list has one row per ad request the server received, numbered from 1 and starting with
    // the ad network.
    assertEquals(server.received("/api/ads.json").size(), list.getAdapter().getCount());
    String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    assertTrue(row, row.startsWith("1. net-stats: "));
    assertEquals("Cache size: 0", stats.cacheSize.getText().toString());
    assertEquals("Ad shown", stats.adDisplayState.getText().toString());
    // Each status line must be attached to this screen's window and must hold some text.
    for (TextView status : new TextView[] {stats.cacheSize, stats.pageState, stats.landingTemplateState, stats.adDisplayState, stats.locationState}) {
      assertSame(screen.getWindow().getDecorView(), status.getRootView());
      assertFalse(status.getText().toString().isEmpty());
    }

    stats.stopStatisticsModule(); // opened again after the module stopped, the screen has no rows
    screen = Robolectric.buildActivity(PAAdStatistics.class, intent).setup().get();
    assertEquals(0, ((ListView) screen.findViewById(2)).getAdapter().getCount());
  }
}
