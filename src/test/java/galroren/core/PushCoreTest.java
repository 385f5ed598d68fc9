/*
 * Starts the app's push SDK against a local server and checks each job end to end: device
 * registration and updates, action hits, tags, sessions, pushes carried in replies, the inbox, the
 * halt after an unknown device, and a logging edge case. Work runs on the connection manager's
 * handler thread and on the main looper. Tests therefore poll with PushProcess.await, run the main
 * looper for a while with settle, or move the handler thread's clock forward with advance so
 * delayed retries fall due. Each test gets reset static state and a fresh server, and tearDown
 * closes the Activity run, the server and the connection thread.
 */
package galroren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.push.connection.ConnectionManager;
import app.push.connection.FileBackedList;
import app.push.core.Logger;
import app.push.core.PushPreferences;
import app.push.core.SessionManager;
import at.ixrelix.murl.EngineRun;
import com.ixtevex.spw.SPWApplication;
import com.ixtevex.spw.SlotsPharaohsWay;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import push.PushServer;

/**
 * The push SDK's jobs, each from the app's start (SPWApplication, the main Activity built and
 * resumed) against the push server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCoreTest {
    private PushServer server;
    private EngineRun run;
    private ActivityController<SlotsPharaohsWay> controller;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        PushProcess.reset();
        server = new PushServer().start();
        app = RuntimeEnvironment.getApplication();
        // The configured address is checked once before it is pointed at this test's server, so
        // both the app's setting and the redirect are covered.
        assertEquals("the app's setting names the server", "http://127.0.0.1:18089", PushConnector.pendingConfig.serverUrl);
        PushConnector.pendingConfig.serverUrl = server.url();
        prefs = app.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (run != null) run.close();
        server.stop();
        if (ConnectionManager.instance != null) ConnectionManager.instance.handlerThread.quit();
    }


    /** runs the main looper for a while, so what the SDK does in the background lands */
    private void settle() throws InterruptedException {
        // Twenty-five rounds of draining the main looper and sleeping 20 ms, about half a second,
        // let background threads post their results and the main thread run them.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** lets the fake clock run on, so the SDK's delayed work (retries, time-outs) is due */
    private void advance(Duration duration) {
        // Runs the tasks that fall due on the connection thread within the given time by moving
        // its looper's clock, then drains the main looper for anything those tasks posted.
        shadowOf(ConnectionManager.getInstance().handlerThread.getLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tagStore() {
        // Reads the stored tag file back as text, so tests can check for a tag by substring.
        return new FileBackedList<>(new java.io.File(app.getFilesDir(), "tags_log.txt"), 10).readFile();
    }

    private void startApp() throws InterruptedException {
        run = new EngineRun();
        controller = run.controller;
        PushProcess.await("device update after registration", () -> server.requests("deviceUpdate").size() == 1);
        // Also waiting for the saved language and an idle manager means the first update's answer
        // is stored, so tests start with no request in flight and with saved fields to compare
        // against.
        PushProcess.await("device update saved", () -> prefs.contains("SHARED_SAVED_LANGUAGE") && !ConnectionManager.getInstance().processing);
    }

    @Test
    public void appStartRegistersTheDeviceAndDrainsTheQueue() throws Exception {
        startApp();
        assertNotNull(PushConnector.instance);
        assertEquals(server.url(), PushPreferences.getServerUrl(app));
        assertEquals(PushServer.APP_KEY, PushPreferences.getServerAppKey(app));
        assertEquals(1, server.requests("deviceCreate").size());
        assertEquals("device-1", PushPreferences.getServerDeviceId(app));
        assertTrue(ConnectionManager.getInstance().enabled);
        JSONObject update = server.requests("deviceUpdate").get(0).body;
        assertEquals("device-1", update.getString("xp_device_id"));
        assertEquals(Locale.getDefault().getLanguage(), server.devices.get("device-1").getString("language"));
    }

    @Test
    public void theSdkRestoredOnAWorkerThreadWithALooperRegistersTheDevice() throws Exception {
        // the process started for FCM (no activity); the SDK is restored on a worker thread that has a looper
        HandlerThread worker = new HandlerThread("worker");
        worker.start();
        new Handler(worker.getLooper()).post(() -> PushConnector.PushConfig.restoreConnector(app));
        try {
            // Registration counts as done once the server's id is stored and the manager is
            // enabled; the single create request shows it happened only once.
            PushProcess.await("registered", () -> "device-1".equals(PushPreferences.getServerDeviceId(app)) && ConnectionManager.getInstance().enabled);
            assertEquals(1, server.requests("deviceCreate").size());
            assertTrue(ConnectionManager.getInstance().enabled);
        } finally {
            // The worker is quit even when the wait fails, so its thread does not outlive the
            // test.
            worker.quit();
        }
    }

    @Test
    public void anActionHitCarriesTheExtrasItWasQueuedWith() throws Exception {
        startApp();
        // The extras JSON given here must come back under "extras" in the hit's body.
        ConnectionManager.getInstance().queueAction(app, "1001", "claim", 1, null, new JSONObject().put("source", "lobby"), false);
        PushProcess.await("action hit", () -> server.requests("actionHit").size() == 1);
        assertEquals("lobby", server.requests("actionHit").get(0).body.getJSONObject("extras").getString("source"));
    }

    @Test
    public void changedDeviceFieldsAreSentOnceAndRetriedWithBackOff() throws Exception {
        startApp();
        assertEquals("device-1", prefs.getString("SHARED_SAVED_DEVICE_ID", null));
        // The tag flush and a full stop and start must not produce another device update when no
        // field has changed.
        ConnectionManager.getInstance().queuePendingTags(app);
        controller.pause().stop().start().resume();
        settle();
        assertEquals("unchanged fields are not sent again", 1, server.requests("deviceUpdate").size());

        // With the server down and the language switched to French, the next resume's update
        // fails, and a retry must be scheduled more than a minute past the current uptime.
        server.stop();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        try {
            controller.pause().stop().start().resume();
            PushProcess.await("retry scheduled minutes ahead", () -> shadowOf(ConnectionManager.getInstance().handlerThread.getLooper()).getNextScheduledTaskTime().toMillis()
                    > android.os.SystemClock.uptimeMillis() + 60_000);
            server.start();
            // The clock is moved five minutes ahead so the retry falls due without real waiting.
            advance(Duration.ofMinutes(5));
            PushProcess.await("update retried after 5 minutes", () -> server.requests("deviceUpdate").size() >= 2);
        } finally {
            // The default locale is global to the JVM, so it is put back even on failure.
            Locale.setDefault(locale);
        }
        JSONObject retried = server.requests("deviceUpdate").get(1).body;
        assertEquals("fr", retried.getString("language"));
        // The retry carries only the changed language, not fields such as device_os that were
        // already saved.
        assertFalse("only changed fields", retried.has("device_os"));
        PushProcess.await("saved", () -> "fr".equals(prefs.getString("SHARED_SAVED_LANGUAGE", null)));
    }

    @Test
    public void externalIdReachesTheServerInADeviceUpdate() throws Exception {
        startApp();
        ConnectionManager.getInstance().attributes.put("user.external_id", "player-42");
        controller.pause().stop().start().resume();
        PushProcess.await("external id saved", () -> "player-42".equals(prefs.getString("SHARED_SAVED_EXTERNAL_ID", null)));
        assertEquals("player-42", server.devices.get("device-1").getString("external_id"));
    }

    @Test
    public void trackedEventReachesTagsHitAtOnceByDefault() throws Exception {
        startApp();
        PushConnector.instance.trackEvent("level_up");
        PushProcess.await("tag sent", () -> server.tags.size() == 1);
        assertEquals("level_up", server.tags.get(0).getString("tag"));
    }

    @Test
    public void batchedEventsWaitForTheActivityToStop() throws Exception {
        // a config with tag batching 1 keeps tags until the app leaves the foreground
        PushConnector.pendingConfig.tagBatching = 1;
        startApp();
        PushConnector.instance.trackEvent("spin");
        PushConnector.instance.trackEvent("win");
        settle();
        assertEquals(0, server.requests("tagsHit").size());
        controller.pause().stop();
        PushProcess.await("tags sent on stop", () -> server.tags.size() == 2);
        // The second tag at index 1 shows the batch keeps the order in which the events were
        // tracked.
        assertEquals("win", server.tags.get(1).getString("tag"));
    }

    @Test
    public void tagsAreRequeuedWhenTheServerAnswersNonJson() throws Exception {
        startApp();
        // From here the server replies with text that is not JSON, so the tag request fails and
        // the tag is not recorded.
        server.notJson = true;
        PushConnector.instance.trackEvent("lost");
        PushProcess.await("tags request", () -> server.requests("tagsHit").size() == 1);
        assertTrue(server.tags.isEmpty());
        // Thirty seconds on the connection clock make the follow-up work due that puts the tag
        // back into the file store.
        advance(Duration.ofSeconds(30));
        PushProcess.await("requeued into the tag store", () -> tagStore().contains("lost"));
    }

    @Test
    public void sessionsAreLoggedAndSentWithSessionStart() throws Exception {
        startApp();
        // Foreground sessions must be on for stop to log a session and for start to send
        // session_start.
        prefs.edit().putBoolean("SHARED_START_FOREGROUND_SESSION_ENABLED", true).apply();
        SessionManager.sessionStartTime = System.currentTimeMillis() - 95_000; // the player stays 95 seconds
        controller.pause().stop();
        PushProcess.await("session logged and sent", () -> server.sessions.size() == 1);
        // Length is in whole seconds: a start time 95_000 ms back gives 95.
        assertEquals(95, server.sessions.get(0).getLong("length"));
        controller.start().resume();
        PushProcess.await("session_start event", () -> server.events.contains("session_start"));

        // a reply that is not JSON: the session is kept and sent with the next start
        SessionManager.sessionStartTime = System.currentTimeMillis() - 40_000;
        server.notJson = true;
        controller.pause().stop();
        // The first statistics request sent the 95 s session, so the second is the 40 s one that
        // gets the non-JSON reply.
        PushProcess.await("second statistics request", () -> server.requests("deviceStatistics").size() == 2);
        // Waiting until the upload is no longer pending ensures the failed attempt has finished
        // before the server answers with JSON again.
        PushProcess.await("upload no longer pending", () -> !SessionManager.uploadPending);
        server.notJson = false;
        controller.start().resume();
        PushProcess.await("kept session sent", () -> server.sessions.size() == 2);
        assertEquals(40, server.sessions.get(1).getLong("length"));
    }

    @Test
    public void pushInAnEventReplyLeavesCustomActionAndBonusForTheGame() throws Exception {
        startApp();
        // The push queued here comes back in the reply to the session event that the restart below
        // sends.
        server.pushes.add(new JSONObject().put("id", "1001").put("title", "Bonus").put("alert", "Coins for you")
                .put("custom_action", "7").put("bonus", "500"));
        prefs.edit().putBoolean("SHARED_START_FOREGROUND_SESSION_ENABLED", true).apply();
        controller.pause().stop().start().resume();
        PushProcess.await("custom action", () -> SPWApplication.pendingNotificationAction == 7);
        // The bonus field arrives as the string "500" and is kept as the int 500, just as the
        // custom action "7" becomes 7.
        assertEquals(500, SPWApplication.pendingBonusAction);
    }

    @Test
    public void inboxBadgeAndInboxAreStored() throws Exception {
        // The inbox entries are set before start so the first refresh already counts two.
        server.inbox.add("Welcome");
        server.inbox.add("Free spins");
        startApp();
        prefs.edit().putBoolean("SHARED_INBOX_ENABLED", true).apply();
        PushConnector.instance.requestInboxRefresh();
        PushProcess.await("badge", () -> PushPreferences.getInboxBadge(app) == 2);
        // Marking a refresh pending makes the next resume fetch the inbox page, whose HTML lists
        // each entry as a list item.
        PushConnector.instance.inboxRefreshPending = true;
        controller.pause().resume();
        PushProcess.await("inbox html", () -> PushPreferences.getInboxHtml(app).contains("<li>Free spins</li>"));
    }

    @Test
    public void code901StopsRequestsAndClearsTheDeviceIdUntilRegisteredAgain() throws Exception {
        startApp();
        // Emptying the server's devices makes it forget device-1, so the next tag request gets the
        // answer that clears the stored id and turns requests off.
        server.devices.clear();
        PushConnector.instance.trackEvent("after_reset");
        PushProcess.await("device id cleared", () -> PushPreferences.getServerDeviceId(app).isEmpty());
        assertFalse(ConnectionManager.getInstance().enabled);
        PushConnector.instance.trackEvent("held");
        settle();
        // Only the first tag reached the server; the one tracked while requests were off stays in
        // the file store.
        assertEquals("nothing more is sent", 1, server.requests("tagsHit").size());
        assertTrue("the tag waits in the store", tagStore().contains("held"));

        // The local re-register broadcast makes the SDK create the device again and turn requests
        // back on, with an id the server now knows.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new android.content.Intent("ie.nordavex.extremepush.register_on_server_please"));
        PushProcess.await("registered again, requests enabled", () -> ConnectionManager.getInstance().enabled);
        assertTrue(server.devices.containsKey(PushPreferences.getServerDeviceId(app)));
    }

    @Test
    public void loggingWithACollectedContextDoesNotRecurse() {
        // A weak reference to null stands for a context that has been collected; logging with it
        // must return, and the file write reports false.
        Logger.contextRef = new java.lang.ref.WeakReference<>(null);
        Logger.logInfo("test", "no context");
        assertFalse(Logger.writeToFile("no context"));
    }
}
