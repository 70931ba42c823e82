/*
 * Runs three host scenarios in order inside one Robolectric test, all pointed at a local AdServer
 * loaded from a json file. The scenarios are a plain activity holding a PALayout, the AdMob custom
 * event, and Marmalade's LoaderActivity calling the extension classes. Listener callbacks set the
 * shared flags, and run() polls them while advancing the main looper. showBanner reads PALayout's
 * private banner field and fires onPageFinished once for each new HTML banner. finishedBanner is
 * kept across scenarios, so a banner is never finished twice.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.zenretec.admobsample0_7_1.PAAdmobCustomEventBanner;
import com.zenretec.ads.PAAdListener;
import com.zenretec.ads.PALayout;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAHTMLBasedAdView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: each host's part, run once under Robolectric (the Android host here) against the ad
 * server stand-in: a game's activity embedding PALayout, AdMob mediation calling the custom event,
 * and Marmalade's loader calling the extensions. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private AdServer server;
  /**
   * Set by pA_RequestAdSuccess and reset before waiting for the next banner, so each wait needs a
   * fresh success callback.
   */
  private boolean shown;
  /**
   * Set by pA_WillLeaveActivity once the tapped banner leaves the activity.
   */
  private boolean left;
  /**
   * The last HTML banner whose page was finished by showBanner; compared by identity to skip it on
   * later polls.
   */
  private Object finishedBanner;

  @Test
  public void run() throws Exception {
    // Each scenario passes getBaseUrl() of this server to the SDK, so every request the SDK makes
    // lands here.
    server = AdServer.start(new File("stubs/adserver/ads.json"), 0);
    try {
      game();
      admobMediation();
      marmalade();
    } finally {
      // Stopped in finally, so a failing scenario still shuts the server down.
      server.stop();
    }
  }

  private void game() throws Exception {
    System.out.println("== A game's activity embeds PALayout");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PALayout layout = new PALayout(activity, "example-game");
    activity.setContentView(layout);
    // Set before requestAd so that the first request already goes to the local server.
    layout.setBaseUrl(server.getBaseUrl());
    layout.setPAAdListener(new PAAdListener() {
      public void pA_RequestAdSuccess() { shown = true; System.out.println("game: pA_RequestAdSuccess"); }
      public void pA_RequestAdFail() { System.out.println("game: pA_RequestAdFail"); }
      public void pA_WillLeaveActivity(boolean isLP) { left = true; System.out.println("game: pA_WillLeaveActivity " + isLP); }
      public void pA_WillDismissAdBrowser() { System.out.println("game: pA_WillDismissAdBrowser"); }
    });
    layout.requestAd(true);
    showBanner(layout, () -> shown);
    System.out.println("game: showing " + layout.getChildAt(0).getClass().getSimpleName());
    // The banner's display time passes and the next banner rolls in
    shown = false;
    // idleFor advances Robolectric's looper clock, so the 10 seconds pass without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    showBanner(layout, () -> shown);
    System.out.println("game: showing " + layout.getChildAt(0).getClass().getSimpleName());
    // The tap's UP event reaches PACustomAdView.dispatchTouchEvent, which reports it to its
    // listener as notifyAdTapped.
    tap(layout.getChildAt(0));
    // Waits for both the leave callback and a recorded event of type "click" at /api/events, since
    // these arrive at different times.
    run(() -> left && server.received("/api/events").stream().anyMatch(e -> "click".equals(e.get("type"))));
    System.out.println("game: started " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    layout.stopAdService();
  }

  private void admobMediation() throws Exception {
    System.out.println("== AdMob mediation requests a banner from the custom event");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The host points the SDK at the ad server stand-in
    PAAdManager.getSingletonManager(activity, null, "example-game").setBaseUrl(server.getBaseUrl());
    final View[] received = new View[1];
    PAAdmobCustomEventBanner customEvent = new PAAdmobCustomEventBanner();
    customEvent.requestBannerAd(new CustomEventBannerListener() {
      public void onReceivedAd(View view) { received[0] = view; System.out.println("admob: onReceivedAd " + view.getClass().getSimpleName()); }
      public void onFailedToReceiveAd() { System.out.println("admob: onFailedToReceiveAd"); }
      public void onClick() { System.out.println("admob: onClick"); }
      public void onPresentScreen() { System.out.println("admob: onPresentScreen"); }
      public void onLeaveApplication() { System.out.println("admob: onLeaveApplication"); }
      public void onDismissScreen() { System.out.println("admob: onDismissScreen"); }
    }, activity, "ZenreTecAds", "example-game", AdSize.BANNER, new MediationAdRequest());
    // The custom event builds its PALayout internally, so the private pALayout field is read by
    // reflection to wait on it and stop it.
    Field layoutField = PAAdmobCustomEventBanner.class.getDeclaredField("pALayout");
    layoutField.setAccessible(true);
    PALayout layout = (PALayout) layoutField.get(customEvent);
    // Done once the mediation listener's onReceivedAd has stored the view.
    showBanner(layout, () -> received[0] != null);
    layout.stopAdService();
  }

  private void marmalade() throws Exception {
    System.out.println("== Marmalade's loader calls the extensions");
    // Built first because the next line reads LoaderActivity.m_Activity as the manager's context.
    Robolectric.buildActivity(LoaderActivity.class).setup();
    PAAdManager.getSingletonManager(LoaderActivity.m_Activity, null, "").setBaseUrl(server.getBaseUrl());
    // The device's storage, as the host would report it
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registers 4096 total, 1024 free and 1000 available blocks of 4096 bytes for the external
    // storage directory; the MemorySize calls below report these.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 1024, 1000);

    ZenreTecAdsAdMobMediation mediation = new ZenreTecAdsAdMobMediation();
    // Called before initAds to show the result when nothing has been set up yet.
    System.out.println("ZenreTecAdsAdMobMediation hideAds before init: " + mediation.zenreTecMediation_hideAds());
    System.out.println("ZenreTecAdsAdMobMediation initAds: " + mediation.zenreTecMediation_initAds("example-unit", 10, 20));
    // Runs the work posted to the main looper by initAds before the ads are hidden.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("ZenreTecAdsAdMobMediation hideAds: " + mediation.zenreTecMediation_hideAds());
    System.out.println("ZenreTecAdsAdMobMediation showAds: " + mediation.zenreTecMediation_showAds());
    System.out.println("ZenreTecAdsAdMobMediation termAds: " + mediation.zenreTecMediation_termAds());

    airpush5 airpush = new airpush5();
    System.out.println("airpush5 init: " + airpush.airpush_init(""));
    System.out.println("airpush5 appWall: " + airpush.airpush_appWall(""));
    System.out.println("airpush5 pushNotification: " + airpush.airpush_pushNotification(""));
    System.out.println("airpush5 iconAd: " + airpush.airpush_iconAd(""));
    System.out.println("airpush5 dialogAd: " + airpush.airpush_dialogAd(""));
    System.out.println("airpush5 landingPageAd: " + airpush.airpush_landngPageAd(""));
    System.out.println("airpush5 smartWallAd: " + airpush.airpush_smartWallAd(""));

    TestPushNotification push = new TestPushNotification();
    System.out.println("TestPushNotification pushNotificatioN: " + push.pushNotificatioN(""));
    System.out.println("TestPushNotification pushNotificatioN1: " + push.pushNotificatioN1(""));
    System.out.println("TestPushNotification pushNotificatioN2: " + push.pushNotificatioN2(""));

    MemorySize memory = new MemorySize();
    System.out.println("MemorySize blockSize: " + memory.MemSize_getBlockSize() + " KB");
    System.out.println("MemorySize availableBlocks: " + memory.MemSize_getAvailableBlocks());
    System.out.println("MemorySize totalBlocks: " + memory.MemSize_getTotalBlocks());

    // A 2048 by 1536 PNG is written to a temp file, giving LoadingLargeBitmaps a large image to
    // read.
    File image = File.createTempFile("large", ".png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("LoadingLargeBitmaps loadingImage jpg: " + new LoadingLargeBitmaps().loadingImage(image.getPath(), 0));
    System.out.println("LoadingLargeBitmaps loadingImage png: " + new LoadingLargeBitmaps().loadingImage(image.getPath(), 1));
  }

  /** Runs the main looper until a banner shows; an HTML banner's page is finished as the WebView would. */
  private void showBanner(PALayout layout, BooleanSupplier shown) throws Exception {
    Field bannerField = PALayout.class.getDeclaredField("customAdView");
    bannerField.setAccessible(true);
    run(() -> {
      try {
        Object banner = bannerField.get(layout);
        // Only a banner not yet finished and based on HTML is handled; image banners need no page
        // load.
        if (banner != finishedBanner && banner instanceof PAHTMLBasedAdView) {
          finishedBanner = banner;
          // The banner's first child is cast to the WebView whose client gets the callback.
          WebView webView = (WebView) ((PAHTMLBasedAdView) banner).getChildAt(0);
          // Robolectric's WebView loads no page, so its client's onPageFinished is called here to
          // let the banner report success.
          shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        }
        return shown.getAsBoolean();
      } catch (IllegalAccessException e) {
        // BooleanSupplier can't throw checked exceptions, so the reflection failure is rethrown
        // unchecked.
        throw new AssertionError(e);
      }
    });
  }

  private static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    // DOWN and UP at point (5, 5), the UP 50 ms later, form one tap.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
  }

  private static void run(BooleanSupplier until) throws InterruptedException {
    // The condition is tested before each step, so an already true condition returns at once. The
    // 5 ms real sleep lets background request threads progress between looper steps.
    for (long end = System.currentTimeMillis() + 10000; !until.getAsBoolean(); Thread.sleep(5)) {
      // The limit is 10 seconds of wall time, not looper time.
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }
}
