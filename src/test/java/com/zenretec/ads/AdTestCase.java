package com.zenretec.ads;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PACustomAdView;
import com.zenretec.ads.implementation.browser.PAAdSingletonWebview;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shared by the SDK's tests: a game activity, the ad server stand-in, and the main looper run as the device would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestCase {
  protected Activity activity;
  protected AdServer server;
  protected final List<String> heard = new ArrayList<>();

  @Before
  public void startGame() {
    // The singletons outlive a test. Destroying them keeps one test's game id, base URL and counts
    // out of the next.
    PAAdManager.destroySingleton();
    PAAdStatisticsManager.destroySingleton();
    PAAdSingletonWebview.destroySingletonWebview();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() {
    // server is null when the test served nothing or stopped it itself.
    if (server != null) server.stop();
  }

  /** Starts the stand-in on a free loopback port with the given data, beside the shipped banner image. */
  protected AdServer serve(String dataJson) throws Exception {
    Path dir = Files.createTempDirectory("adserver");
    Files.copy(new File("stubs/adserver/banner.png").toPath(), dir.resolve("banner.png"), StandardCopyOption.REPLACE_EXISTING);
    // Single quotes become double quotes, so test data can't contain a literal single quote.
    Path data = Files.writeString(dir.resolve("ads.json"), dataJson.replace('\'', '"'));
    // Port 0 lets the system pick a free port. getBaseUrl gives the one chosen.
    server = AdServer.start(data.toFile(), 0);
    return server;
  }

  /** A layout in the game's activity, pointed at the stand-in, whose listener's calls are kept in heard. */
  protected PALayout layout(String gameId) {
    PALayout layout = new PALayout(activity, gameId);
    activity.setContentView(layout);
    // The base URL is set before any request, so nothing goes to the real server.
    layout.setBaseUrl(server.getBaseUrl());
    layout.setPAAdListener(new PAAdListener() {
      public void pA_RequestAdSuccess() { heard.add("success"); }
      public void pA_RequestAdFail() { heard.add("fail"); }
      public void pA_WillLeaveActivity(boolean isLP) { heard.add("leave " + isLP); }
      public void pA_WillDismissAdBrowser() { heard.add("dismiss"); }
    });
    return layout;
  }

  /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s of real time at most). */
  protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
    // The limit is in real time because the looper's clock is simulated. The sleep gives the HTTP
    // threads time to answer.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  protected List<Map<String, String>> events(String type) {
    List<Map<String, String>> events = new ArrayList<>();
    for (Map<String, String> event : server.received("/api/events")) if (type.equals(event.get("type"))) events.add(event);
    return events;
  }

  /** The banner that the layout is showing or loading. */
  protected static PACustomAdView banner(PALayout layout) throws Exception {
    // customAdView is private, so renaming that field breaks every test using this.
    java.lang.reflect.Field field = PALayout.class.getDeclaredField("customAdView");
    field.setAccessible(true);
    return (PACustomAdView) field.get(layout);
  }

  /** Taps the banner as the touch screen would: a press and a release. */
  protected static void tapBanner(PALayout layout) throws Exception {
    long now = SystemClock.uptimeMillis();
    // Both events share the down time and point (5, 5), inside the banner, with the release 50 ms
    // later.
    banner(layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    banner(layout).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
  }

  /** Waits for an HTML banner and finishes its page load as the WebView would. */
  protected static WebView finishHtmlBanner(PALayout layout) throws Exception {
    // banner throws a checked exception, which a BooleanSupplier can't, so it is wrapped.
    runUntil(() -> { try { return banner(layout) != null; } catch (Exception e) { throw new AssertionError(e); } });
    WebView webView = (WebView) banner(layout).getChildAt(0);
    // The WebView doesn't finish loading under the test runner, so the client is told here.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    return webView;
  }
}
