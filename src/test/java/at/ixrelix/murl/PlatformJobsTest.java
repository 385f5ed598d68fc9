/*
 * Drives each platform job through its MurlJniBridge entry with the handle of a freshly started
 * EngineRun, then checks where the result lands: the return value, the activity's started intents,
 * its window and task state, the shadowed system services, or fields of run.platform. Each test
 * gets its own EngineRun from start and closes it in stop, so no preference, kept file descriptor
 * or started intent carries over to another test. Integer results in these tests read as 1 for
 * success or present and 0 for failure or absent.
 */
package at.ixrelix.murl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;

import app.murl.ActivityHooks;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The engine's calls into the platform: preferences, files, intents, system UI, device facts. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
  /**
   * The engine session under test; h is its platform handle, passed as the first argument of the
   * bridge calls below.
   */
  private EngineRun run;
  private long h;

  @Before
  public void start() throws InterruptedException {
    run = new EngineRun();
    h = run.handle;
  }

  @After
  public void stop() { run.close(); }

  @Test
  public void preferencesAreKeptAndMissingKeysReadEmpty() {
    // Preferences are strings: the value is set as "250" and read back unchanged, and once removed
    // PreferenceExists reports 0.
    assertEquals(1, MurlJniBridge.SetPreferenceValue(h, "coins", "250"));
    assertEquals("250", MurlJniBridge.GetPreferenceValue(h, "coins"));
    assertEquals(1, MurlJniBridge.PreferenceExists(h, "coins"));
    assertEquals(1, MurlJniBridge.PreferenceRemove(h, "coins"));
    assertEquals(0, MurlJniBridge.PreferenceExists(h, "coins"));
    // A key that was never set reads as the empty string rather than null, and does not count as
    // existing.
    assertEquals("", MurlJniBridge.GetPreferenceValue(h, "never"));
    assertEquals(0, MurlJniBridge.PreferenceExists(h, "never"));
  }

  @Test
  public void filePlacesAreRealAndFilesMapToTheirBytes() throws Exception {
    Context c = run.activity;
    String[][] places = {
        { "ROOT", "/" }, { "APPLICATION", c.getApplicationInfo().dataDir }, { "CURRENT", "" },
        { "RESOURCE", "" }, { "SHARED", Environment.getExternalStorageDirectory().getPath() },
        { "PRIVATE", c.getFilesDir().getPath() }, { "CACHE", c.getCacheDir().getPath() },
        { "TEMPORARY", c.getCacheDir().getPath() }, { "LIBRARY", c.getApplicationInfo().nativeLibraryDir },
        { "OTHER", "" } };
    // The place name doubles as the assertion message, so a failure names the category whose path
    // differs; CURRENT, RESOURCE and OTHER are expected to have no file-system path at all.
    for (String[] place : places)
      assertEquals(place[0], place[1], MurlJniBridge.GetCategoryPath(h, place[0]));

    String dir = MurlJniBridge.GetCategoryPath(h, "PRIVATE") + "/saves/slot1";
    assertEquals(0, MurlJniBridge.FolderExists(h, dir));
    // Creating a folder that already exists still returns 1, so callers need not check
    // FolderExists first; the first call makes both saves and slot1, neither of which existed
    // before.
    assertEquals(1, MurlJniBridge.CreateFolder(h, dir));
    assertEquals(1, MurlJniBridge.CreateFolder(h, dir));
    assertEquals(1, MurlJniBridge.FolderExists(h, dir));
    // FileExists answers 0 for a directory, even an existing one.
    assertEquals(0, MurlJniBridge.FileExists(h, dir));
    byte[] bytes = "level=7".getBytes(StandardCharsets.UTF_8);
    Files.write(new File(dir, "game.sav").toPath(), bytes);
    assertEquals(1, MurlJniBridge.FileExists(h, dir + "/game.sav"));
    // MapFileOldVersion takes a path relative to the named category and returns the whole file as
    // bytes; a missing file gives null, not an empty array.
    assertArrayEquals(bytes, MurlJniBridge.MapFileOldVersion(h, "saves/slot1/game.sav", "PRIVATE"));
    assertNull(MurlJniBridge.MapFileOldVersion(h, "saves/none.sav", "PRIVATE"));

    // RESOURCE files are the package's assets (src/test/assets here)
    byte[] asset = "reels=5\n".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(asset, MurlJniBridge.MapFileOldVersion(h, "data/reels.dat", "RESOURCE"));
    // the numeric descriptor is read from Android's FileDescriptor.descriptor, which the JVM's
    // FileDescriptor lacks: here the handle is null, but the descriptor is opened and kept
    assertNull(MurlJniBridge.GetResourceFileHandle(h, "data/reels.dat"));
    // The opened asset descriptor stays in run.platform.assetDescriptors under its asset path, so
    // the test reads the bytes itself: seek to the start offset, then read exactly its length,
    // since an asset descriptor may cover only part of the underlying file.
    AssetFileDescriptor kept = run.platform.assetDescriptors.get("data/reels.dat");
    try (FileInputStream in = new FileInputStream(kept.getFileDescriptor())) {
      in.getChannel().position(kept.getStartOffset());
      assertArrayEquals(asset, in.readNBytes((int) kept.getLength()));
    }
    // Release answers 1 only while a descriptor is kept; the first call drops it, so a second
    // release of the same path answers 0.
    assertEquals(1, MurlJniBridge.ReleaseResourceFileHandle(h, "data/reels.dat"));
    assertEquals(0, MurlJniBridge.ReleaseResourceFileHandle(h, "data/reels.dat"));
    // A missing asset yields null as well.
    assertNull(MurlJniBridge.GetResourceFileHandle(h, "data/none.dat"));
  }

  @Test
  public void browserAndEmailStartTheirIntents() {
    // The URL goes out as an ACTION_VIEW intent whose data is the parsed URI.
    MurlJniBridge.OpenUrlInSystemBrowser(h, "https://example.com/help");
    Intent view = shadowOf(run.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/help"), view.getData());

    String[] to = { "a@example.com" }, cc = { "b@example.com" }, bcc = { "c@example.com" };
    // SendEmail wraps an ACTION_SEND intent in a chooser; the to, cc and bcc arrays, subject and
    // text travel as the standard email extras of the inner intent.
    assertEquals(1, MurlJniBridge.SendEmail(h, "Hi", "Text", to, cc, bcc));
    Intent chooser = shadowOf(run.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertArrayEquals(to, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertArrayEquals(cc, send.getStringArrayExtra(Intent.EXTRA_CC));
    assertArrayEquals(bcc, send.getStringArrayExtra(Intent.EXTRA_BCC));
    assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void navigationBarFlagsSetTheSystemUi() {
    int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    // Bit 1 selects low profile and bit 2 immersive sticky; with both set (3) the immersive flags
    // win, and 0 clears the system UI visibility again.
    int[] expected = { View.SYSTEM_UI_FLAG_LOW_PROFILE, immersive, immersive, 0 };
    int[] flags = { 1, 2, 3, 0 };
    MurlConfiguration config = run.platform.configuration;
    for (int i = 0; i < flags.length; i++) {
      MurlJniBridge.SetNavigationBarFlags(h, flags[i]);
      // Each call also records both bits in the shared configuration, overwriting the previous
      // call's values.
      assertEquals((flags[i] & 1) != 0, config.mLowProfileNavigationBarEnabled);
      assertEquals((flags[i] & 2) != 0, config.mHideNavigationBarImmersiveStickyEnabled);
      assertEquals("flags " + flags[i], expected[i], run.activity.getWindow().getDecorView().getSystemUiVisibility());
    }
  }

  @Test
  public void suspendMovesTheTaskBackAndTerminateFinishes() {
    // Suspend sends the task to the back without finishing the activity; only terminate finishes
    // it.
    MurlJniBridge.PostSuspendRequest(h);
    assertTrue(shadowOf(run.activity).isTaskMovedToBack());
    MurlJniBridge.PostTerminateRequest(h);
    assertTrue(run.activity.isFinishing());
  }

  @Test
  public void rumbleRunsTheVibrator() {
    MurlJniBridge.Rumble(h, 300);
    Vibrator vibrator = run.activity.getSystemService(Vibrator.class);
    assertTrue(shadowOf(vibrator).isVibrating());
    // The vibration is a one-shot pattern of no delay, then 300 ms on; repeat index -1 means the
    // pattern does not repeat.
    assertArrayEquals(new long[] { 0, 300 }, shadowOf(vibrator).getPattern());
    assertEquals(-1, shadowOf(vibrator).getRepeat());
  }

  @Test
  public void telephonyCodesComeFromTheSimOperator() {
    TelephonyManager telephony = run.activity.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setSimOperator("310260");
    shadowOf(telephony).setNetworkOperatorName("T-Mobile");
    // The SIM operator string splits after its third character: 310260 gives country code 310 and
    // network code 260, while the carrier name comes from the network operator name.
    assertEquals("260", MurlJniBridge.GetTelephonyNetworkCode(h));
    assertEquals("310", MurlJniBridge.GetTelephonyCountryCode(h));
    assertEquals("T-Mobile", MurlJniBridge.GetTelephonyCarrierName(h));
    // The test clock's wall time starts at boot: boot time is 0 s and stays there as time passes.
    assertEquals("0", MurlJniBridge.GetBootTimeSeconds());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    assertEquals("0", MurlJniBridge.GetBootTimeSeconds());
  }

  @Test
  public void shortOrMissingSimOperatorGivesEmptyCodes() {
    TelephonyManager telephony = run.activity.getSystemService(TelephonyManager.class);
    // An operator shorter than three characters, such as 31, or a null one yields empty codes for
    // both queries rather than an exception.
    for (String operator : new String[] { "31", null }) {
      shadowOf(telephony).setSimOperator(operator);
      assertEquals("", MurlJniBridge.GetTelephonyNetworkCode(h));
      assertEquals("", MurlJniBridge.GetTelephonyCountryCode(h));
    }
  }

  @Test
  public void storeSwitchKeepsTheStoreForAnUnknownId() {
    ActivityHooks store = run.platform.appStore;
    // An unknown store id 7 answers 0 and leaves the very same store object in place; id 1 answers
    // 1 and installs a new store that reports type 1.
    assertEquals(0, MurlJniBridge.SwitchAppStoreImplementation(h, 7));
    assertSame(store, run.platform.appStore);
    assertEquals(1, MurlJniBridge.SwitchAppStoreImplementation(h, 1));
    assertNotSame(store, run.platform.appStore);
    assertEquals(1, run.platform.appStore.getStoreType());
  }
}
