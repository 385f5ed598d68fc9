/*
 * Drives each job of the Facebook add-on through MurlFacebookJniBridge with the running game's
 * native handle, then checks two things: the engine calls that NativeEngine recorded, and what
 * FacebookGraph and FacebookPages saw. Every test begins with a fresh activity whose command
 * thread has gone idle, so the plug-in's resume step has run before any job is sent. Sign-in and
 * dialog pages complete only when the test calls FacebookPages.signIn or answer. Replies come back
 * asynchronously, so reply polls until the engine has the expected number of them. A saved token
 * outlives restart, which ends the activity as a killed process would, and only tearDown clears
 * it.
 */
package at.ixrelix.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Facebook add-on's jobs, each from its JNI entry, against the Facebook stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
  /**
   * Rebuilt by each start, so after a restart this field and app refer to the new activity.
   */
  ActivityController<SlotsPharaohsWay> controller;
  SlotsPharaohsWay app;
  /**
   * Native handle read from the GL view; every JNI entry below takes it, and it is read again on
   * each start.
   */
  long handle;

  @Before
  public void setUp() throws Exception {
    // These records are static, so without the resets the calls, nodes and refusals of the
    // previous test would still be seen.
    NativeEngine.reset();
    FacebookGraph.reset();
    FacebookPages.reset();
    // the player allowed notifications already (else the push SDK asks at each start)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start(null);
  }

  /**
   * Builds, creates, starts and resumes the activity, from the saved bundle when one is given. It
   * then waits for the command thread to empty its queue.
   */
  void start(Bundle saved) throws InterruptedException {
    controller = Robolectric.buildActivity(SlotsPharaohsWay.class);
    controller = saved == null ? controller.setup() : controller.setup(saved);
    app = controller.get();
    handle = app.m_murlPlatform.glView.nativeHandle;
    settle();
  }

  @After
  public void tearDown() {
    restart();
    new Session(app).closeAndClearTokenInformation(); // no token stays saved for the next test
  }

  /** The app ends, as its process does; a saved token stays. */
  void restart() {
    controller.pause().stop().destroy();
    // Drops the in-memory active session, so only the saved token carries over to the next start.
    Session.setActiveSession(null);
    FacebookPages.idle();
  }

  /** Waits until the command thread has run every queued command (the plug-in's onResume). */
  void settle() throws InterruptedException {
    MurlPlatform.CommandThread thread = app.m_murlPlatform.commandThread;
    // Polls for about 5 s (500 × 10 ms); if the thread never looks idle, the loop just ends and
    // the test goes on.
    for (int i = 0; i < 500; i++) {
      StackTraceElement[] stack = thread.getStackTrace(); // idle: waiting in its own run loop
      int top = 0;
      // Skips the leading java.lang.Object frames, so top is the first frame of other code; top >
      // 0 means the thread is blocked in such a call.
      while (top < stack.length - 1 && stack[top].getClassName().equals("java.lang.Object"))
        top++;
      // Checks the queue under the thread's own monitor, the one commands are posted under, so
      // nothing can be queued between the check and the break.
      synchronized (thread) {
        // Idle means the queue is empty and the frame under the wait is a method whose name ends
        // in run.
        if (thread.commands.isEmpty() && top > 0 && stack[top].getMethodName().endsWith("run"))
          break;
      }
      Thread.sleep(10);
    }
    // Lets FacebookPages finish whatever the resumed plug-in started.
    FacebookPages.idle();
  }

  /**
   * Waits until the engine has had n replies of that name and returns the arguments of the last.
   * (The SDK keeps every request's status callback, so a later change may reach older ones too.)
   */
  static List<Object> reply(String name, int n) {
    // Each pass lets FacebookPages deliver pending work; after 500 passes it gives up and leaves
    // the failure to the assertion below.
    for (int i = 0; i < 500 && NativeEngine.calls(name).size() < n; i++)
      FacebookPages.idle();
    List<NativeEngine.Call> calls = NativeEngine.calls(name);
    assertTrue(name + ": " + calls, calls.size() >= n);
    // Returns the newest call, not the n-th: with n = 2 and three calls recorded, the third call's
    // arguments come back.
    return Arrays.asList(calls.get(calls.size() - 1).args);
  }

  void openSession() {
    // Counting first lets openSession run more than once in a test, as in
    // opensWithoutUiFromTheSavedTokenOnly, and still wait for a new reply.
    int n = NativeEngine.calls("DoOpenSessionReply").size();
    // The last argument allows the login UI; an empty string in the reply means success.
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "public_profile", "email" }, true);
    // signIn returns true when a sign-in page was waiting and got completed; on failure the
    // message lists every engine call.
    assertTrue(NativeEngine.calls().toString(), FacebookPages.signIn(app));
    assertEquals(List.of(""), reply("DoOpenSessionReply", n + 1));
  }

  @Test
  public void opensSessionWithLoginUi() {
    openSession();
    assertTrue(Session.getActiveSession().isOpened());
    assertEquals(List.of("public_profile", "email"), Session.getActiveSession().getPermissions());
    // Page 0 is the login page; its scope lists the requested permissions joined by commas.
    assertEquals("public_profile,email", FacebookPages.pages.get(0).getQueryParameter("scope"));
    // Passing the current count makes reply return at once with the newest SetSessionOpen, which
    // must say open.
    assertEquals(List.of(true), reply("SetSessionOpen", NativeEngine.calls("SetSessionOpen").size()));
  }

  @Test
  public void refusedLoginGivesTheErrorReply() {
    // "*" makes FacebookPages refuse every permission, so the sign-in ends as a cancel.
    FacebookPages.refuse.add("*");
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "email" }, true);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of("User canceled log in."), reply("DoOpenSessionReply", 1));
    assertFalse(Session.getActiveSession().isOpened());
  }

  @Test
  public void opensWithoutUiFromTheSavedTokenOnly() throws Exception {
    // No UI is allowed and no token is saved yet, so this open has to fail.
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "email" }, false);
    assertTrue(FacebookPages.signIn(app)); // no Facebook app on the phone: single sign-on fails
    assertEquals(List.of("Login attempt failed."), reply("DoOpenSessionReply", 1));

    // tearDown clears the token, so the next open needs the login page and saves a new token.
    tearDown();
    start(null);
    openSession();
    String token = Session.getActiveSession().getAccessToken();
    restart(); // the app starts again with the token saved
    start(null);
    int n = NativeEngine.calls("DoOpenSessionReply").size();
    MurlFacebookJniBridge.DoOpenSession(handle, new String[] { "email" }, false);
    assertEquals(List.of(""), reply("DoOpenSessionReply", n + 1));
    // The saved token alone opens the session, so no sign-in page is shown.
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

    // Only user_likes is refused; the session itself stays open.
    FacebookPages.refuse.add("user_likes");
    MurlFacebookJniBridge.DoAuthorizeReadPermissions(handle, new String[] { "user_likes" });
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of("session.requestNewReadPermissions failed"), reply("DoAuthorizeReadPermissionsReply", 2));
  }

  @Test
  public void authorizesPublishPermissionsWithAnAudience() {
    openSession();
    // Audience 1 appears as default_audience only_me on the permission page, which is page 1 after
    // login page 0.
    MurlFacebookJniBridge.DoAuthorizePublishPermissions(handle, new String[] { "publish_actions" }, 1);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of(""), reply("DoAuthorizePublishPermissionsReply", 1));
    assertEquals("only_me", FacebookPages.pages.get(1).getQueryParameter("default_audience"));

    FacebookPages.refuse.add("publish_actions");
    // Audience 3 gives everyone on page 2, even though this grant is refused.
    MurlFacebookJniBridge.DoAuthorizePublishPermissions(handle, new String[] { "publish_actions" }, 3);
    assertTrue(FacebookPages.signIn(app));
    assertEquals(List.of("session.requestNewPublishPermissions failed"), reply("DoAuthorizePublishPermissionsReply", 2));
    assertEquals("everyone", FacebookPages.pages.get(2).getQueryParameter("default_audience"));
  }

  @Test
  public void requestsGraphRowsThenEnd() throws Exception {
    openSession();
    // me/friends resolves to this node, keyed by FacebookGraph.USER plus "/friends".
    FacebookGraph.nodes.put(FacebookGraph.USER + "/friends", new JSONArray()
        .put(new JSONObject().put("id", "7").put("name", "Ann").put("age", 30))
        .put(new JSONObject().put("id", "8").put("name", "Bo").put("from", new JSONObject().put("id", "7"))));
    // The parameter list has an odd length, so the trailing "odd" has no value; the request still
    // goes out with limit=2.
    MurlFacebookJniBridge.DoRequestGraph(handle, "me/friends", new String[] { "limit", "2", "odd" }, "GET");
    reply("DoRequestGraphReplyEnd", 1);
    List<NativeEngine.Call> rows = NativeEngine.calls("DoRequestGraphReply");
    // Each row is a flat array of key, value strings, and Ann's numeric age does not appear in it.
    assertEquals(List.of("id", "7", "name", "Ann"), Arrays.asList((String[]) rows.get(0).args[0]));
    // A nested object comes through as its JSON text.
    assertEquals(List.of("id", "8", "name", "Bo", "from", "{\"id\":\"7\"}"), Arrays.asList((String[]) rows.get(1).args[0]));
    // An end reply of null, null, 0 means no error.
    assertEquals(Arrays.asList(null, null, 0), reply("DoRequestGraphReplyEnd", 1));
    assertTrue(FacebookGraph.requests.get(FacebookGraph.requests.size() - 1).contains("limit=2"));

    MurlFacebookJniBridge.DoRequestGraph(handle, "me/feed", new String[] { "message", "Hi" }, "POST");
    reply("DoRequestGraphReplyEnd", 2);
    // Row 2 is the reply to the POST; its second entry is the new post's id, which the following
    // GET must return.
    String id = ((String[]) NativeEngine.calls("DoRequestGraphReply").get(2).args[0])[1];
    MurlFacebookJniBridge.DoRequestGraph(handle, "me/feed", new String[] { "fields", "message" }, "GET");
    reply("DoRequestGraphReplyEnd", 3);
    assertEquals(List.of("id", id, "message", "Hi"), Arrays.asList((String[]) NativeEngine.calls("DoRequestGraphReply").get(3).args[0]));

    // a nested object with a number, a boolean, a quoted name and an empty object; then an empty node
    FacebookGraph.nodes.put("9", new JSONObject().put("id", "9").put("place", new JSONObject()
        .put("name", "Ann's \"Bar\" C:\\").put("zip", 1010).put("open", true).put("tags", new JSONObject())));
    FacebookGraph.nodes.put("10", new JSONObject());
    MurlFacebookJniBridge.DoRequestGraph(handle, "9", new String[0], "GET");
    assertEquals(Arrays.asList(null, null, 0), reply("DoRequestGraphReplyEnd", 4));
    // Inside nested objects, quotes and backslashes are escaped JSON-style, and numbers, booleans
    // and empty objects keep their JSON form.
    assertEquals(List.of("id", "9", "place", "{\"name\":\"Ann's \\\"Bar\\\" C:\\\\\",\"zip\":1010,\"open\":true,\"tags\":{}}"),
        Arrays.asList((String[]) NativeEngine.calls("DoRequestGraphReply").get(4).args[0]));
    MurlFacebookJniBridge.DoRequestGraph(handle, "10", new String[0], "GET");
    assertEquals(Arrays.asList(null, null, 0), reply("DoRequestGraphReplyEnd", 5));
    // An empty node still gives one row, with no entries.
    assertEquals(0, ((String[]) NativeEngine.calls("DoRequestGraphReply").get(5).args[0]).length);
  }

  @Test
  public void graphErrorGivesItsMessageAndCategory() {
    openSession();
    MurlFacebookJniBridge.DoRequestGraph(handle, "nobody", new String[0], "GET");
    // A missing alias ends with the error text, an empty second field and category 7.
    assertEquals(Arrays.asList("{HttpStatus: 404, errorCode: 803, errorType: OAuthException, errorMessage: (#803) Some of the aliases you requested do not exist: nobody}", "", 7),
        reply("DoRequestGraphReplyEnd", 1));

    FacebookGraph.tokens.clear(); // the person removed the app on Facebook
    MurlFacebookJniBridge.DoRequestGraph(handle, "me", new String[0], "GET");
    // Once the token is no longer known, the category is 2 and no row is sent.
    assertEquals(2, reply("DoRequestGraphReplyEnd", 2).get(2));
    assertTrue(NativeEngine.calls("DoRequestGraphReply").isEmpty());
  }

  @Test
  public void sendsRequestThroughTheDialog() {
    openSession();
    MurlFacebookJniBridge.DoSendRequest(handle, "Play with me", "Invite", new String[] { "to", "7,8", "title", "Spin" });
    // answer lets FacebookPages complete the open dialog; pages.get(1) is that dialog, page 0
    // being the login.
    FacebookPages.answer();
    assertEquals(List.of(true, ""), reply("DoSendRequestReply", 1));
    Uri page = FacebookPages.pages.get(1);
    assertEquals("apprequests", page.getLastPathSegment());
    assertEquals("Play with me", page.getQueryParameter("message"));
    assertEquals("Spin", page.getQueryParameter("title"));
    assertEquals("7,8", page.getQueryParameter("to"));

    // An empty message comes back refused with "Missing message".
    MurlFacebookJniBridge.DoSendRequest(handle, "", "Invite", new String[0]);
    FacebookPages.answer();
    assertEquals(List.of(false, "Missing message"), reply("DoSendRequestReply", 2));
    // cancel makes the next dialog end as cancelled: false with an empty message.
    FacebookPages.cancel = true;
    MurlFacebookJniBridge.DoSendRequest(handle, "Again", "Invite", new String[0]);
    FacebookPages.answer();
    assertEquals(List.of(false, ""), reply("DoSendRequestReply", 3));
  }

  @Test
  public void sharesEachValueUnderItsKey() throws Exception {
    openSession();
    MurlFacebookJniBridge.DoSendShare(handle, "Name", "Caption", "Description", "http://spw.example/", "http://spw.example/p.png");
    FacebookPages.answer();
    assertEquals(List.of(true, ""), reply("DoSendShareReply", 1));
    // The share lands as the first entry of the user's feed node, with each value under its own
    // key.
    JSONObject post = ((JSONArray) FacebookGraph.nodes.get(FacebookGraph.USER + "/feed")).getJSONObject(0);
    assertEquals("Name", post.getString("name"));
    assertEquals("Caption", post.getString("caption"));
    assertEquals("Description", post.getString("description"));
    assertEquals("http://spw.example/", post.getString("link"));
    assertEquals("http://spw.example/p.png", post.getString("picture"));

    FacebookPages.cancel = true;
    // A null picture is accepted; this share is cancelled.
    MurlFacebookJniBridge.DoSendShare(handle, "Name", "Caption", "Description", "http://spw.example/", null);
    FacebookPages.answer();
    assertEquals(List.of(false, ""), reply("DoSendShareReply", 2));
  }

  @Test
  public void lifecycleReachesTheSdk() throws Exception {
    openSession();
    String token = Session.getActiveSession().getAccessToken();
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    // tearDown also clears the saved token, so only the bundle can bring the session back.
    tearDown();
    start(saved); // the session comes back from the saved state alone
    assertEquals(token, Session.getActiveSession().getAccessToken());
    assertTrue(Session.getActiveSession().isOpened());

    int n = NativeEngine.calls("SetSessionOpen").size();
    controller.pause();
    settle();
    // While the activity is paused, closing the session sends no SetSessionOpen to the engine.
    MurlFacebookJniBridge.DoCloseSession(handle); // paused: the helper's callback is gone
    FacebookPages.idle();
    assertEquals(n, NativeEngine.calls("SetSessionOpen").size());
  }

  @Test
  public void passesTheAppLinkOnResume() throws Exception {
    openSession();
    assertTrue(NativeEngine.calls("SetAppLinkUrl").isEmpty());
    app.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("spw://bonus?day=3")));
    controller.pause();
    settle(); // a pause still queued would cancel out with the resume
    // The resume reads the intent set above and hands its URI to the engine.
    controller.resume();
    settle();
    assertEquals(List.of("spw://bonus?day=3"), reply("SetAppLinkUrl", 1));
    controller.pause();
    settle();
    controller.resume();
    settle();
    // A second resume with the same intent does not send the link again.
    assertEquals(1, NativeEngine.calls("SetAppLinkUrl").size());
  }
}
