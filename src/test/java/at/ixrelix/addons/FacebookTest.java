package at.ixrelix.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.ixrelix.murl.MurlPlatform;

import com.facebook.Session;
import com.ixtevex.spw.SlotsPharaohsWay;

import engine.NativeEngine;
import facebook.FacebookGraph;
import facebook.FacebookPages;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Facebook add-on's jobs, each from its JNI entry, against the Facebook stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
  ActivityController<SlotsPharaohsWay> controller;
  SlotsPharaohsWay app;
  long handle;

  @Before
  public void setUp() throws Exception {
    NativeEngine.reset();
    FacebookGraph.reset();
    FacebookPages.reset();
    start(null);
  }

  void start(Bundle saved) throws InterruptedException {
    controller = Robolectric.buildActivity(SlotsPharaohsWay.class);
    controller = saved == null ? controller.setup() : controller.setup(saved);
    app = controller.get();
    handle = app.m_murlPlatform.glView.nativeHandle;
    settle();
  }

  @After
  public void tearDown() {
    Session.getActiveSession().closeAndClearTokenInformation(); // nothing stays for the next test
    restart();
  }

  /** The app ends, as its process does; a saved token stays. */
  void restart() {
    controller.pause().stop().destroy();
    Session.setActiveSession(null);
    FacebookPages.idle();
  }

  /** Waits until the command thread has run every queued command (the plug-in's onResume). */
  void settle() throws InterruptedException {
    MurlPlatform.CommandThread thread = app.m_murlPlatform.commandThread;
    for (int i = 0; i < 500; i++) {
      synchronized (thread) {
        if (thread.commands.isEmpty() && thread.getState() == Thread.State.WAITING)
          break;
      }
      Thread.sleep(10);
    }
    FacebookPages.idle();
  }

  /**
   * Waits until the engine has had n replies of that name and returns the arguments of the last.
   * (The SDK keeps every request's status callback, so a later change may reach older ones too.)
   */
  static List<Object> reply(String name, int n) {
    for (int i = 0; i < 500 && NativeEngine.calls(name).size() < n; i++)
      FacebookPages.idle();
    List<NativeEngine.Call> calls = NativeEngine.calls(name);
    assertTrue(name + ": " + calls, calls.size() >= n);
    return Arrays.asList(calls.get(calls.size() - 1).args);
  }

  void openSession() {
    int n = NativeEngine.calls("DoOpenSessionReply").size();
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "public_profile", "email" }, true);
    assertTrue(NativeEngine.calls().toString(), FacebookPages.signIn(app));
    assertEquals(List.of(""), reply("DoOpenSessionReply", n + 1));
  }

  @Test
  public void opensSessionWithLoginUi() {
    openSession();
    assertTrue(Session.getActiveSession().isOpened());
    assertEquals(List.of("public_profile", "email"), Session.getActiveSession().getPermissions());
    assertEquals("public_profile,email", FacebookPages.pages.get(0).getQueryParameter("scope"));
    assertEquals(List.of(true), reply("SetSessionOpen", NativeEngine.calls("SetSessionOpen").size()));
  }

  @Test
  public void refusedLoginGivesTheErrorReply() {
    FacebookPages.refuse.add("*");
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "email" }, true);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of("User canceled log in."), reply("DoOpenSessionReply", 1));
    assertFalse(Session.getActiveSession().isOpened());
  }

  @Test
  public void opensWithoutUiFromTheSavedTokenOnly() throws Exception {
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "email" }, false);
    assertTrue(FacebookPages.signIn(app)); // no Facebook app on the phone: single sign-on fails
    assertEquals(List.of("Login attempt failed."), reply("DoOpenSessionReply", 1));

    tearDown();
    start(null);
    openSession();
    String token = Session.getActiveSession().getAccessToken();
    restart(); // the app starts again with the token saved
    start(null);
    int n = NativeEngine.calls("DoOpenSessionReply").size();
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "email" }, false);
    assertEquals(List.of(""), reply("DoOpenSessionReply", n + 1));
    assertFalse(FacebookPages.signIn(app));
    assertEquals(token, Session.getActiveSession().getAccessToken());
  }

  @Test
  public void closesSession() {
    openSession();
    int n = NativeEngine.calls("SetSessionOpen").size();
    MurlFacebookJniBridge.DoCloseSession(handle);
    assertTrue(Session.getActiveSession().isClosed());
    assertEquals(List.of(false), reply("SetSessionOpen", n + 1));
  }

  @Test
  public void authorizesReadPermissions() {
    openSession();
    MurlFacebookJniBridge.DoAuthorizeReadPermissions(handle, new String[] { "user_friends" });
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of(""), reply("DoAuthorizeReadPermissionsReply", 1));
    assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));

    FacebookPages.refuse.add("user_likes");
    MurlFacebookJniBridge.DoAuthorizeReadPermissions(handle, new String[] { "user_likes" });
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of("session.requestNewReadPermissions failed"), reply("DoAuthorizeReadPermissionsReply", 2));
  }

  @Test
  public void authorizesPublishPermissionsWithAnAudience() {
    openSession();
    MurlFacebookJniBridge.DoAuthorizePublishPermissions(handle, new String[] { "publish_actions" }, 1);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of(""), reply("DoAuthorizePublishPermissionsReply", 1));
    assertEquals("only_me", FacebookPages.pages.get(1).getQueryParameter("default_audience"));

    FacebookPages.refuse.add("publish_actions");
    MurlFacebookJniBridge.DoAuthorizePublishPermissions(handle, new String[] { "publish_actions" }, 3);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of("session.requestNewPublishPermissions failed"), reply("DoAuthorizePublishPermissionsReply", 2));
    assertEquals("everyone", FacebookPages.pages.get(2).getQueryParameter("default_audience"));
  }
}
