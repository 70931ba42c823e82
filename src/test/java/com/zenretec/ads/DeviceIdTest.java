/*
 * Checks the device ids sent with the init request. The uid is 32 lowercase hex digits, is written
 * to PP_DEVICE_ID on external storage, and is sent again by a later simulated process. The Android
 * id and the Wi-Fi MAC address are each sent as their MD5 hex digest. initOfNewProcess simulates a
 * restart by clearing PAUniqueIdentifier's static cache and the manager singleton, then waits for
 * a fresh init.
 */
package com.zenretec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.utilities.PAUniqueIdentifier;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DeviceIdTest extends AdTestCase {
  @Test
  public void storedUidIsSentOnLaterRunsAndIdsAreHashed() throws Exception {
    // External storage is set to mounted so that the PP_DEVICE_ID file asserted below can exist.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
    serve("{'init':{}}");
    Map<String, String> first = initOfNewProcess();
    String uid = first.get("uid");
    assertTrue(uid, uid.matches("[0-9a-f]{32}"));
    assertEquals(uid, Files.readString(new File(Environment.getExternalStorageDirectory(), "PP_DEVICE_ID").toPath()));
    assertEquals(md5("a1b2c3d4e5"), first.get("android_id"));
    assertEquals(md5(activity.getSystemService(WifiManager.class).getConnectionInfo().getMacAddress()), first.get("mac_id"));

    // The second run must send the stored uid again rather than a new one.
    assertEquals(uid, initOfNewProcess().get("uid"));
  }

  // The ids are cached in PAUniqueIdentifier's static fields for the life of the process.
  private Map<String, String> initOfNewProcess() throws Exception {
    for (Field field : PAUniqueIdentifier.class.getDeclaredFields()) {
      // Only static non-final fields are reset, because setting a static final field through
      // reflection throws IllegalAccessException.
      if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
        field.setAccessible(true);
        field.set(null, null);
      }
    }
    PAAdManager.destroySingleton();
    // Earlier runs' requests stay recorded, so the count taken before the request is the index of
    // this run's init.
    int sent = server.received("/api/init").size();
    layout("game-13").requestAd(true);
    runUntil(() -> server.received("/api/init").size() > sent);
    return server.received("/api/init").get(sent);
  }

  private static String md5(String text) throws Exception {
    // BigInteger with signum 1 reads the digest as unsigned, and %032x pads it with zeros, so a
    // digest with a small top byte still gives 32 digits.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
  }
}
