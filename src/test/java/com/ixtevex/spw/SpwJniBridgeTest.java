/*
 * Starts the game activity for each test and calls SpwJniBridge's static jobs with the platform
 * handle from its GL view, then checks the result where it lands: return strings, files, shadowed
 * system services, started intents, logs, and requests seen by AdjustServer. Each job is also
 * called with the unknown handle NONE, showing the fallback it answers when no platform is found,
 * mostly "0", "" or "undefined". The activity is rebuilt through start when a test needs another
 * permission state or launch intent, and tearDown takes it down.
 */
package com.ixtevex.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adjust.AdjustServer;

import com.adjust.sdk.Adjust;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import at.ixrelix.murl.MurlJniBridge;

import engine.NativeEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's bridge: each job from its JNI entry (SpwJniBridge's statics with the platform handle
 * the engine stand-in handed out), its result read where it lands. Handle 1 is unknown: the
 * error path.
 */
@RunWith(RobolectricTestRunner.class)
public class SpwJniBridgeTest {
  /**
   * No platform is registered under handle 1, so calls with it take the error path.
   */
  private static final long NONE = 1;
  private ActivityController<SlotsPharaohsWay> controller;
  private SlotsPharaohsWay activity;
  private long handle;

  @Before
  public void setUp() {
    // Both are reset before the activity starts, so what a test reads back comes from its own run.
    NativeEngine.reset();
    AdjustServer.reset();
    // the player allowed notifications already (else the push SDK asks at each start)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start(new Intent());
  }

  private void start(Intent intent) {
    // setup takes the activity through create, start and resume; the handle is read from the GL
    // view's nativeHandle afterwards.
    controller = Robolectric.buildActivity(SlotsPharaohsWay.class, intent).setup();
    activity = controller.get();
    handle = activity.m_murlPlatform.glView.nativeHandle;
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  @Test
  public void dataIsWrittenAndReadBackInPrivateStorage() throws Exception {
    // Without stored data GetData reads empty; setters answer 1 on success and 0 for NONE.
    assertEquals("", SpwJniBridge.GetData(handle));
    assertEquals(1, SpwJniBridge.SetData(handle, "level=7;coins=1200"));
    assertEquals(1, SpwJniBridge.SetSharedData(handle, "uid=42"));
    assertEquals("level=7;coins=1200", SpwJniBridge.GetData(handle));
    assertEquals("uid=42", SpwJniBridge.GetSharedData(handle));
    // Shared data lives as the raw string in the file .com.ixtevex.data.access in the app's files
    // directory.
    assertEquals("uid=42", new String(Files.readAllBytes(
        new File(activity.getFilesDir(), ".com.ixtevex.data.access").toPath())));
    assertEquals(0, SpwJniBridge.SetData(NONE, "x"));
    assertEquals("", SpwJniBridge.GetData(NONE));
    assertEquals("", SpwJniBridge.GetSharedData(NONE));
  }

  @Test
  public void dataIsWrittenAndReadBackOnExternalStorage() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With external storage mounted, data never written reads as doesnotexist rather than the
    // empty string private storage gives.
    assertEquals("doesnotexist", SpwJniBridge.GetData(handle));
    assertEquals("doesnotexist", SpwJniBridge.GetSharedData(handle));
    assertEquals(1, SpwJniBridge.SetData(handle, "level=8"));
    assertEquals(1, SpwJniBridge.SetSharedData(handle, "uid=43"));
    assertEquals("level=8", SpwJniBridge.GetData(handle));
    assertEquals("uid=43", SpwJniBridge.GetSharedData(handle));
    File root = Environment.getExternalStorageDirectory();
    // Writing on external storage creates the backup file .com.ixtevex.spw-backup at the storage
    // root.
    assertTrue(new File(root, ".com.ixtevex.spw-backup").isFile());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    // Once storage turns read-only, data already written still reads back.
    assertEquals("level=8", SpwJniBridge.GetData(handle));
  }

  @Test
  public void deviceStateQueries() {
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Other audio is the audio manager's music-active state, answered as "1" or "0".
    assertEquals("0", SpwJniBridge.IsOtherAudioPlaying(handle));
    shadowOf(audio).setIsMusicActive(true);
    assertEquals("1", SpwJniBridge.IsOtherAudioPlaying(handle));
    assertEquals("0", SpwJniBridge.IsOtherAudioPlaying(NONE));

    // Reachability follows the active network: none gives "0", while NONE gives the empty string,
    // unlike the audio query.
    assertEquals("1", SpwJniBridge.NetworkReachable(handle));
    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals("0", SpwJniBridge.NetworkReachable(handle));
    assertEquals("", SpwJniBridge.NetworkReachable(NONE));

    assertFalse(activity.wakeLock.isHeld());
    // Two enables and one disable leave the lock released, so repeated enables do not stack; NONE
    // does not touch the lock.
    SpwJniBridge.SetPreventPhoneFromSleepingEnabled(handle, true);
    SpwJniBridge.SetPreventPhoneFromSleepingEnabled(handle, true);
    assertTrue(activity.wakeLock.isHeld());
    SpwJniBridge.SetPreventPhoneFromSleepingEnabled(handle, false);
    assertFalse(activity.wakeLock.isHeld());
    SpwJniBridge.SetPreventPhoneFromSleepingEnabled(NONE, true);
    assertFalse(activity.wakeLock.isHeld());
  }

  @Test
  public void busyAtStartupWhileTheNotificationPermissionRequestIsOpen() {
    assertEquals("0", SpwJniBridge.IsBusyAtStartup(handle)); // granted before the start: no request
    assertEquals("0", SpwJniBridge.IsBusyAtStartup(NONE));
    controller.pause().stop().destroy();
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start(new Intent());
    // Restarted with the permission denied, the activity asks for it at start and reports busy
    // until the answer arrives.
    assertEquals("1", SpwJniBridge.IsBusyAtStartup(handle));
    // the system's permission screen answers (refused) through the Activity's result
    Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.POST_NOTIFICATIONS })
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_DENIED });
    // Any answer ends the busy state, a refusal included.
    shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, answer);
    assertEquals("0", SpwJniBridge.IsBusyAtStartup(handle));
  }

  @Test
  public void platformInfo() {
    String id = SpwJniBridge.GetDeviceIdentifier(handle);
    // The identifier is 32 lowercase hex digits and the same value the platform configuration
    // keeps as mUniqueDeviceId.
    assertTrue(id, id.matches("[0-9a-f]{32}"));
    assertEquals(activity.m_murlPlatform.configuration.mUniqueDeviceId, id);
    assertEquals("1.0", SpwJniBridge.GetBundleVersionString(handle));
    assertEquals(Build.VERSION.RELEASE, SpwJniBridge.GetPlatformVersionString(handle));
    // The boot timestamp is the same string MurlJniBridge gives for boot time in seconds.
    assertEquals(MurlJniBridge.GetBootTimeSeconds(), SpwJniBridge.GetBootTimestamp(handle));
    assertEquals("00000000000000000000000000000000", SpwJniBridge.GetDeviceIdentifier(NONE));
    assertEquals("0", SpwJniBridge.GetBundleVersionString(NONE));
    assertEquals("0", SpwJniBridge.GetPlatformVersionString(NONE));
    assertEquals("0", SpwJniBridge.GetBootTimestamp(NONE));
  }

  @Test
  public void appOpenUrlIdComesFromTheLaunchingLink() {
    // A launch without data leaves the open URL id empty.
    assertEquals("", SpwJniBridge.GetAppOpenUrlId(handle));
    controller.pause().stop().destroy();
    // A VIEW launch keeps its full URI string as the id until ResetAppOpenUrlId clears it.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("spw://open/bonus/77")));
    assertEquals("spw://open/bonus/77", SpwJniBridge.GetAppOpenUrlId(handle));
    SpwJniBridge.ResetAppOpenUrlId(handle);
    assertEquals("", SpwJniBridge.GetAppOpenUrlId(handle));
    assertEquals("", SpwJniBridge.GetAppOpenUrlId(NONE));
  }

  @Test
  public void fileJobs() throws Exception {
    File dir = activity.getFilesDir();
    File source = new File(dir, "a.dat");
    File moved = new File(dir, "b.dat");
    Files.write(source.toPath(), "payload".getBytes());
    source.setLastModified(1_700_000_000_000L);
    // The expected text uses the pattern dd-MM-yyyy HH:mm:ss in the default time zone.
    String time = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new java.util.Date(1_700_000_000_000L));
    assertEquals(time, SpwJniBridge.GetItemModificationTime(handle, source.getPath()));
    // Creation time is not reported: the job answers with the text not available.
    assertEquals("not available", SpwJniBridge.GetItemCreationTime(handle, source.getPath()));
    assertEquals("true", SpwJniBridge.FileExists(handle, source.getPath()));
    assertEquals("true", SpwJniBridge.MoveFile(handle, source.getPath(), moved.getPath()));
    assertEquals("false", SpwJniBridge.FileExists(handle, source.getPath()));
    assertEquals("payload", new String(Files.readAllBytes(moved.toPath())));
    // A second move fails because the source is gone, and a directory does not count as a file.
    assertEquals("false", SpwJniBridge.MoveFile(handle, source.getPath(), moved.getPath()));
    assertEquals("false", SpwJniBridge.FileExists(handle, dir.getPath()));
    // Disk space is given in whole MiB: bytes / 1024 / 1024 with integer division, rounded down.
    assertEquals(String.valueOf(dir.getUsableSpace() / 1024 / 1024), SpwJniBridge.GetAvailableDiskSpace(handle, dir.getPath()));
    assertEquals(String.valueOf(dir.getTotalSpace() / 1024 / 1024), SpwJniBridge.GetTotalDiskSpace(handle, dir.getPath()));
    // Deleting succeeds once; the second call finds nothing and answers false.
    assertEquals("true", SpwJniBridge.DeleteFile(handle, moved.getPath()));
    assertEquals("false", SpwJniBridge.DeleteFile(handle, moved.getPath()));
    // With NONE the boolean jobs answer "0" rather than "false", and the time and space jobs
    // answer undefined.
    for (String result : new String[] { SpwJniBridge.MoveFile(NONE, "a", "b"), SpwJniBridge.FileExists(NONE, "a"),
        SpwJniBridge.DeleteFile(NONE, "a") })
      assertEquals("0", result);
    assertEquals("undefined", SpwJniBridge.GetItemModificationTime(NONE, "a"));
    assertEquals("undefined", SpwJniBridge.GetItemCreationTime(NONE, "a"));
    assertEquals("undefined", SpwJniBridge.GetAvailableDiskSpace(NONE, "a"));
    assertEquals("undefined", SpwJniBridge.GetTotalDiskSpace(NONE, "a"));
  }

  @Test
  public void emailAndOtherApps() {
    // The mail becomes a mailto URI: the body <b>Coins</b> missing loses its tags and its space is
    // encoded, giving Coins%20missing, and subject and body are query parameters.
    SpwJniBridge.SendEmail(handle, "help@example.com", "Hi", "<b>Coins</b> missing");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:help@example.com?subject=Hi&body=Coins%20missing", mail.getDataString());

    assertEquals("true", SpwJniBridge.DoesAppExist(handle, "com.ixtevex.spw"));
    assertEquals("false", SpwJniBridge.DoesAppExist(handle, "com.example.none"));
    // Opening an installed app starts its launch activity, which for the game's own package is
    // SlotsPharaohsWay.
    assertEquals("true", SpwJniBridge.OpenApp(handle, "com.ixtevex.spw"));
    Intent launch = shadowOf(activity).getNextStartedActivity();
    assertEquals(SlotsPharaohsWay.class.getName(), launch.getComponent().getClassName());
    // An unknown package still answers true, because the job falls back to a market details link
    // for it.
    assertEquals("true", SpwJniBridge.OpenApp(handle, "com.example.none"));
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.example.none", store.getDataString());
    // an installed package with no launcher screen, and no store app to take the market link
    PackageInfo noLauncher = new PackageInfo();
    noLauncher.packageName = "com.example.service";
    shadowOf(activity.getPackageManager()).installPackage(noLauncher);
    assertEquals("false", SpwJniBridge.OpenApp(handle, "com.example.service"));
    // checkActivities(true) makes starting an unresolvable intent throw, so the market link finds
    // no store and OpenApp answers false.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("false", SpwJniBridge.OpenApp(handle, "com.example.none"));

    SpwJniBridge.SendEmail(NONE, "a@b.c", "s", "b");
    assertEquals("0", SpwJniBridge.OpenApp(NONE, "com.ixtevex.spw"));
    assertEquals("0", SpwJniBridge.DoesAppExist(NONE, "com.ixtevex.spw"));
    // None of the NONE calls started an activity, the email included.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void localNotificationIsScheduledPostedAndRemoved() throws Exception {
    long before = System.currentTimeMillis();
    SpwJniBridge.ScheduleLocalNotification(handle, "Old", "old", 60);
    // Scheduling again replaces the earlier alarm, leaving one; the 1.5 argument becomes a delay
    // of 1500 ms, checked with up to 1 s slack for the time the call takes.
    SpwJniBridge.ScheduleLocalNotification(handle, "Free spins", "Your daily bonus is ready", 1.5);
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    long delay = alarm.getTriggerAtMs() - before;
    assertTrue("delay " + delay, delay >= 1500 && delay < 1500 + 1000);

    // Firing the alarm's pending intent and idling the main looper posts the notification under id
    // 0 with the scheduled title and text.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(notifications).getNotification(0);
    assertNotNull(posted);
    assertEquals("Free spins", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your daily bonus is ready", posted.extras.getString(Notification.EXTRA_TEXT));

    // Removal with NONE leaves the notification, and with the handle clears it; scheduling with
    // NONE adds no alarm.
    SpwJniBridge.RemoveLocalNotification(NONE);
    assertEquals(1, shadowOf(notifications).size());
    SpwJniBridge.RemoveLocalNotification(handle);
    assertEquals(0, shadowOf(notifications).size());
    SpwJniBridge.ScheduleLocalNotification(NONE, "t", "m", 5);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
  }

  @Test
  public void adTrackingEventsReachAdjust() throws Exception {
    // Robolectric grants no install-time permission: as the phone would have, grant INTERNET,
    // then start Adjust as the app did (it found no INTERNET permission then)
    SPWApplication app = (SPWApplication) RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    app.startAdjust();
    Adjust.onResume();
    SpwJniBridge.AdTrackingEventFirstDeposit(handle, 4.99f, "EUR");
    SpwJniBridge.AdTrackingEventAnyPurchase(handle, 19.99f, "USD");
    // Each event is sent with the handle and with NONE; only the handle's reach the server, so
    // seven events are expected in all.
    for (long token : new long[] { handle, NONE }) {
      SpwJniBridge.AdTrackingEventSmallUser(token);
      SpwJniBridge.AdTrackingEventBigUser(token);
      SpwJniBridge.AdTrackingEventLevel10(token);
      SpwJniBridge.AdTrackingEventLevel2(token);
      SpwJniBridge.AdTrackingEventLevelLastAvailable(token);
    }
    List<String> expected = List.of("6jhe3c 4.99000 EUR", "blr36u 19.99000 USD", "r4g585", "7z4yjt", "pzlw5h", "wpzn5x", "snbqgm");
    List<String> events = new ArrayList<>();
    // The request list is rebuilt every 10 ms, for up to 1000 rounds or about 10 s, until all
    // seven events are there.
    for (int i = 0; i < 1000 && events.size() < expected.size(); i++) {
      Thread.sleep(10);
      events.clear();
      for (AdjustServer.Request request : AdjustServer.requests()) {
        Map<String, String> params = request.params;
        if (request.path.equals("/event"))
          events.add(params.get("event_token") + (params.containsKey("revenue") ? " " + params.get("revenue") + " " + params.get("currency") : ""));
      }
    }
    assertEquals(expected, events);
    for (AdjustServer.Request request : AdjustServer.requests())
      assertEquals("000000000000", request.params.get("app_token"));
  }

  @Test
  public void otherGameCallbacks() throws Exception {
    ShadowLog.clear();
    SpwJniBridge.SetFacebookOptout(handle, true);
    assertTrue(activity.facebookReportingAllowed);
    SpwJniBridge.SetFacebookOptout(handle, false);
    assertFalse(activity.facebookReportingAllowed);
    // Events are logged under tag SPW, a parameter event adding key=value after its name; the NONE
    // call logs nothing, leaving exactly four entries.
    SpwJniBridge.FlurryLogEvent(handle, "spin", false);
    SpwJniBridge.FlurryLogEventWithParameters(handle, "purchase", "sku", "coins_100", true);
    SpwJniBridge.AdTrackingEventLevel(handle, "3");
    SpwJniBridge.AdTrackingSetIsExistingUser(handle, true);
    SpwJniBridge.FlurryLogEvent(NONE, "none", false);
    List<String> log = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SPW"))
      log.add(item.msg);
    assertEquals(List.of("event: spin", "event: purchase sku=coins_100", "loading started", "loading finished"), log);

    // The result shows only in the Murl log, so it is polled every 10 ms for up to 500 rounds; no
    // advertising id is available here.
    SpwJniBridge.AdTrackingSetIsUsingGoogleAdvertisingID(handle);
    String found = null;
    for (int i = 0; i < 500 && found == null; i++) {
      Thread.sleep(10);
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Murl"))
        if (item.msg.startsWith("Advertising id"))
          found = item.msg;
    }
    assertTrue(found, found.startsWith("Advertising id not available"));

    // TestMethod1 reports the int argument and the array length, so 3 with a 4-byte array gives
    // Success: 3 len=4, while NONE gives Error.
    assertEquals("Success: 3 len=4", SpwJniBridge.TestMethod1(handle, 3, new byte[4]));
    assertEquals("Error", SpwJniBridge.TestMethod1(NONE, 3, new byte[4]));
  }
}
