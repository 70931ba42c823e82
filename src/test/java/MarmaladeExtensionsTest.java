/*
 * Runs the extension bridge classes under Robolectric: a mediation banner placed at given
 * coordinates, the Airpush calls, push-notification storage checks, external storage sizes and
 * large-bitmap sampling. Each bridge method returns an int status that the tests assert. The
 * effects are read back from the view tree, the log, the broadcasts sent, the shadow file-system
 * statistics or the files written. Storage figures come only from ShadowStatFs.registerStats, so
 * each storage test registers the numbers it needs before calling the bridge, and
 * pushNotificatioN2 is checked once below and once above its threshold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.ads.AdView;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.zenretec.ads.AdTestCase;
import com.zenretec.ads.implementation.PAAdManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

public class MarmaladeExtensionsTest extends AdTestCase {
  /**
   * The mediation test hands this activity to PAAdManager, so the banner is looked up in this
   * activity's content view.
   */
  private final LoaderActivity host = Robolectric.buildActivity(LoaderActivity.class).setup().get();

  /**
   * Bridge calls post their view work to the main looper, so state is checked only after idle has
   * run what was posted.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  @Test
  public void admobMediationPlacesBannerAtXYAndTracksInstall() throws Exception {
    serve("{'init':{}}");
    PAAdManager.getSingletonManager(host, null, "game-16").setBaseUrl(server.getBaseUrl());
    ZenreTecAdsAdMobMediation ads = new ZenreTecAdsAdMobMediation();
    // Before initAds there is no banner, so hide and show return 1. After it they return 0.
    assertEquals(1, ads.zenreTecMediation_hideAds());
    assertEquals(1, ads.zenreTecMediation_showAds());
    assertEquals(0, ads.zenreTecMediation_initAds("unit", 10, 20));
    idle();
    ViewGroup content = host.findViewById(android.R.id.content);
    AdView banner = (AdView) ((LinearLayout) content.getChildAt(0)).getChildAt(0);
    // Waits for two things: the layout pass, so that getLeft and getTop reflect the margins, and
    // the install request that the init reply leads to.
    runUntil(() -> !banner.isLayoutRequested() && !server.received("/api/install").isEmpty());
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
    assertEquals(10, params.leftMargin);
    assertEquals(20, params.topMargin);
    assertEquals(10, banner.getLeft());
    assertEquals(20, banner.getTop());
    assertEquals(0, ads.zenreTecMediation_hideAds());
    idle();
    assertEquals(View.INVISIBLE, banner.getVisibility());
    assertEquals(0, ads.zenreTecMediation_showAds());
    idle();
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals(0, ads.zenreTecMediation_termAds());
  }

  @Test
  public void airpushCallsReachAirpush() {
    airpush5 airpush = new airpush5();
    assertEquals(0, airpush.airpush_init(""));
    // Each of the six calls returns 0 on success, so any single non-zero status makes the sum
    // non-zero.
    int sum = airpush.airpush_appWall("") + airpush.airpush_pushNotification("") + airpush.airpush_iconAd("")
        + airpush.airpush_dialogAd("") + airpush.airpush_landngPageAd("") + airpush.airpush_smartWallAd("");
    assertEquals(0, sum);
    List<String> logged = ShadowLog.getLogsForTag("Airpush").stream().map(l -> l.msg).collect(Collectors.toList());
    // The log follows the call order exactly, and the first line names the host's package.
    assertEquals(List.of("Airpush started for " + host.getPackageName(), "startAppWall", "startPushNotification test=false",
        "startIconAd", "startDialogAd", "startLandingPageAd", "startSmartWallAd"), logged);
  }

  @Test
  public void pushNotificationBroadcastsMountAndChecksFreeSpace() {
    TestPushNotification push = new TestPushNotification();
    File storage = Environment.getExternalStorageDirectory();
    // pushNotificatioN1 broadcasts a media-mounted intent whose data is a file URI of the external
    // storage path. It is checked as the first broadcast sent.
    assertEquals(0, push.pushNotificatioN1(""));
    Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals(Intent.ACTION_MEDIA_MOUNTED, sent.getAction());
    assertEquals("file://" + storage.getPath(), sent.getDataString());
    // (4096 / 2) * available blocks must exceed 103424: 50 blocks give 102400, 51 give 104448
    assertEquals(4096, ShadowStatFs.BLOCK_SIZE);
    // The arguments are total, free and available blocks. Only the available count decides
    // pushNotificatioN2's result here.
    ShadowStatFs.registerStats(storage, 1000, 1000, 50);
    assertEquals(0, push.pushNotificatioN2(""));
    ShadowStatFs.registerStats(storage, 1000, 1000, 51);
    assertEquals(1, push.pushNotificatioN2(""));
    assertEquals(0, push.pushNotificatioN(""));
  }

  @Test
  public void memorySizeReadsExternalStorage() {
    // Registers 1000 total, 300 free and 200 available blocks. Only the available and total counts
    // are read back unchanged; the block size comes back as 4 while the shadow's block size is
    // 4096.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);
    MemorySize memory = new MemorySize();
    assertEquals(4, memory.MemSize_getBlockSize());
    assertEquals(200, memory.MemSize_getAvailableBlocks());
    assertEquals(1000, memory.MemSize_getTotalBlocks());
  }

  @Test
  public void largeBitmapIsSampledDownAndWritten() throws Exception {
    // Both outputs go to fixed paths, so they are deleted first. Otherwise files left by an
    // earlier run would defeat the existence checks.
    File jpg = new File("/sdcard/ImageLoaded.jpg"), png = new File("/sdcard/ImageLoaded.png");
    jpg.delete();
    png.delete();
    LoadingLargeBitmaps loader = new LoadingLargeBitmaps();
    // A 100 by 100 image gets -1 and leaves neither file behind.
    assertEquals(-1, loader.loadingImage(image(100, 100), 0));
    assertFalse(jpg.exists() || png.exists());

    String large = image(2048, 1024); // sampled by round(1024 / 512) = 2
    // Type 0 writes the JPEG and returns 0, type 1 writes the PNG and returns 1, and type 2 writes
    // nothing and returns 0.
    assertEquals(0, loader.loadingImage(large, 0));
    assertEquals(1, loader.loadingImage(large, 1));
    File[] outs = {jpg, png};
    // The expected first byte of each written file's header, matched by index to outs.
    int[] magic = {0xFF, 0x89}; // JPEG, PNG
    for (int i = 0; i < 2; i++) {
      BufferedImage written = ImageIO.read(outs[i]);
      // 2048 by 1024 divided by the sample size 2 gives 1024 by 512 for both formats.
      assertEquals(1024, written.getWidth());
      assertEquals(512, written.getHeight());
      try (FileInputStream in = new FileInputStream(outs[i])) { assertEquals(magic[i], in.read()); }
    }
    assertEquals(0, loader.loadingImage(large, 2)); // another type writes nothing
    jpg.delete();
    // A directory now sits at the JPEG path, so opening the output fails and loadingImage returns
    // -1.
    jpg.mkdir(); // the output file can't be opened
    assertEquals(-1, loader.loadingImage(large, 0));
    jpg.delete();
  }

  @Test
  public void sampleSizeRoundsShorterSideUnlessLongerStaysOver1024() {
    assertEquals(4, sample(3000, 2000)); // round(3.9) = 4, 750 fits
    // Swapping width and height gives the same size, so sides are compared by length and not by
    // axis.
    assertEquals(4, sample(2000, 3000));
    assertEquals(2, sample(5000, 700)); // round(1.37) = 1 leaves 5000, so ceil = 2
    // For 700 by 5000, rounding 700 / 512 gives 1 and leaves 5000 over 1024, so the shorter side's
    // ratio is rounded up instead.
    assertEquals(2, sample(700, 5000));
    assertEquals(1, sample(2048, 100)); // round(0.2) = 0 is raised to 1
  }

  /**
   * Only outWidth and outHeight are set, as a bounds-only decode would leave them, and the
   * requested size is 512 by 512.
   */
  private static int sample(int width, int height) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.outWidth = width;
    options.outHeight = height;
    return LoadingLargeBitmaps.calculateInSampleSize(options, 512, 512);
  }

  /**
   * Writes an all-black RGB PNG of the given size to a temp file that is removed at exit, and
   * returns its path.
   */
  private static String image(int width, int height) throws Exception {
    File file = File.createTempFile("image", ".png");
    file.deleteOnExit();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file.getPath();
  }
}
