/*
 * Calls the bridge's static push entries with the live view handle and with a handle that matches
 * no platform, then checks what the local push server received or what the entries returned. Each
 * test starts from reset static state, a server whose URL is set before the Activity is built, and
 * a device registration already answered.
 */
package com.ixtevex.spw;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import app.push.connection.ConnectionManager;
import app.push.connection.FileBackedList;
import engine.NativeEngine;
import galroren.core.PushConnector;
import galroren.core.PushProcess;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import push.PushServer;

/**
 * The game bridge's push jobs, from their JNI entries, against the push server stand-in: the app
 * (SPWApplication) starts the push SDK, the game's Activity runs, the engine's calls come in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpwPushJobsTest {
  /**
   * A handle that no view owns: the entries return "0" or "" for it and send nothing, and the
   * counts asserted below depend on that.
   */
  private static final long NONE = 1;
  private PushServer server;
  private ActivityController<SlotsPharaohsWay> controller;
  private long handle;

  @Before
  public void setUp() throws Exception {
    PushProcess.reset();
    NativeEngine.reset();
    server = new PushServer().start();
    PushConnector.pendingConfig.serverUrl = server.url();
    controller = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    handle = controller.get().m_murlPlatform.glView.nativeHandle;
    // Waiting for exactly one device update means registration is done, so later requests carry a
    // known device id.
    PushProcess.await("device registered", () -> server.requests("deviceUpdate").size() == 1);
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    server.stop();
    // The connection manager is a static singleton whose handler thread outlives the test unless
    // quit; it stays null if the SDK never started.
    if (ConnectionManager.instance != null) ConnectionManager.instance.handlerThread.quit();
  }


  @Test
  public void eventsReachThePushServer() throws Exception {
    SpwJniBridge.XtremePushLogEvent(handle, "level_up");
    SpwJniBridge.XtremePushLogEvent(NONE, "none");
    // The second event goes out only after the first tag is at the server and the tag list is not
    // loaded, so the two tags arrive in the asserted order.
    PushProcess.await("first tag answered", () -> server.tags.size() == 1 && !FileBackedList.tagsLoaded);
    SpwJniBridge.FlurryEndEvent(handle, "bonus_round");
    SpwJniBridge.FlurryEndEvent(NONE, "none");
    PushProcess.await("two tags", () -> server.tags.size() == 2);
    // Gives any request from the unknown-handle calls time to land before the count is checked.
    Thread.sleep(200);
    assertEquals(2, server.tags.size());
    assertEquals("level_up", server.tags.get(0).getString("tag"));
    assertEquals("bonus_round", server.tags.get(1).getString("tag"));
  }

  @Test
  public void externalIdReachesThePushServer() throws Exception {
    assertEquals("0", SpwJniBridge.SetDeviceIdentifierForXtremePush(NONE, "nobody"));
    assertEquals("1", SpwJniBridge.SetDeviceIdentifierForXtremePush(handle, "player-42"));
    // A stop and start of the Activity sends a device update, which carries the identifier set
    // just before.
    controller.pause().stop().start().resume();
    PushProcess.await("external id", () -> "player-42".equals(server.devices.get("device-1").optString("external_id")));
  }

  @Test
  public void pendingActionsAreWhatAPushLeftThenZero() throws Exception {
    assertEquals("0", SpwJniBridge.GetPendingNotificationAction(handle));
    server.pushes.add(new JSONObject().put("id", "1001").put("title", "Bonus").put("alert", "Coins for you")
        .put("custom_action", "7").put("bonus", "500"));
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
    // With foreground sessions on, the restart sends a session event whose reply carries the
    // queued push.
    prefs.edit().putBoolean("SHARED_START_FOREGROUND_SESSION_ENABLED", true).apply();
    controller.pause().stop().start().resume();
    PushProcess.await("custom action", () -> SPWApplication.pendingNotificationAction == 7);
    // The unknown handle gets "" and consumes nothing, since the live handle still reads 7 next;
    // each value reads as "0" once it has been taken.
    assertEquals("", SpwJniBridge.GetPendingNotificationAction(NONE));
    assertEquals("", SpwJniBridge.GetPendingBonusAction(NONE));
    assertEquals("7", SpwJniBridge.GetPendingNotificationAction(handle));
    assertEquals("0", SpwJniBridge.GetPendingNotificationAction(handle));
    assertEquals("500", SpwJniBridge.GetPendingBonusAction(handle));
    assertEquals("0", SpwJniBridge.GetPendingBonusAction(handle));
  }
}
