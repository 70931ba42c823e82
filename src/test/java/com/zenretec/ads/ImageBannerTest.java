/*
 * Checks the image banner path: a type_banner ad's /banner.png is fetched, decoded into the
 * ImageView inside a PAImageBasedAdView, reported as one success and tracked as an impression.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.zenretec.ads.implementation.banner.PAImageBasedAdView;
import org.junit.Test;

public class ImageBannerTest extends AdTestCase {
  @Test
  public void bannerImageIsFetchedShownAndItsImpressionTracked() throws Exception {
    serve("{'init':{'ad_cache_size':1},'ads':[{'ad_network':'net-image','ad_network_type':'type_banner','timeout':600,'image_url':'/banner.png','click_url':'/landing.html'}]}");
    PALayout layout = layout("game-2");
    layout.requestAd(true);
    runUntil(() -> !events("imp").isEmpty());

    // Exactly one fetch is expected, so the image must not be downloaded twice for the same
    // banner.
    assertEquals(1, server.received("/banner.png").size());
    assertEquals("[success]", heard.toString());
    ImageView image = (ImageView) ((PAImageBasedAdView) layout.getChildAt(0)).getChildAt(0);
    assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // banner.png is 320 x 50
    assertEquals("net-image", events("imp").get(0).get("ad_network"));
  }
}
