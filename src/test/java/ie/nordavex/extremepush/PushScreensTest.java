/*
 * Exercises the push SDK end to end under Robolectric. Each test starts the app (or one SDK
 * component on its own), brings a push in the way FCM, the job scheduler, a notification tap or a
 * boot broadcast would, and then checks posted notifications, started intents, popup web views and
 * the requests recorded by the local PushServer. setUp clears the SDK's static state through
 * PushProcess.reset and a few further statics, then points PushConnector's pending config at a new
 * server. tearDown closes the engine run, stops the server and quits the connection manager's
 * handler thread. Work that crosses threads is waited for with PushProcess.await, which idles the
 * main looper while polling.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.push.connection.ConnectionManager;
import app.push.connection.HttpClientHolder;
import app.push.connection.PushParser;
import app.push.core.NotificationChannels;
import app.push.core.PushNotifier;
import app.push.core.PushPreferences;
import com.google.firebase.messaging.RemoteMessage;
import at.ixrelix.murl.EngineRun;
import com.ixtevex.spw.R;
import com.ixtevex.spw.SPWApplication;
import com.ixtevex.spw.SlotsPharaohsWay;
import galroren.core.PushConnector;
import galroren.core.PushProcess;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.DisplayPushActivity;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.ui.PopupDialog;
import ie.nordavex.extremepush.util.ImageHandlerJobService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowAlertDialog;

import push.PushServer;

/**
 * The push SDK's screens, each job from its start (SPWApplication with the main Activity, or the
 * SDK's own components) against the push server stand-in on 127.0.0.1; the system's part (FCM,
 * the job scheduler, a tap on a notification, boot) is played by delivering what it delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {
    /**
     * Intent extra key that carries a parsed Message. The tests put a Message under it to hand a
     * push to the game's activity or to NotificationOnClickHandlerService, the way a click hands
     * it over.
     */
    private static final String PUSH = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    private PushServer server;
    /**
     * Set only when startApp runs the main Activity. tearDown closes it only when non-null, so
     * tests started with a layout, or not started at all, skip the close.
     */
    private EngineRun run;
    /**
     * Either the EngineRun's controller or a bare Activity's. Tests call pause().stop() on it to
     * put the app in the background and start().resume() to bring it back.
     */
    private ActivityController<? extends Activity> controller;
    private Context app;
    /**
     * The SDK's own preference file "gcmlib_pref". Tests write settings into it (foreground
     * notifications, inbox, sound map) and read back values the SDK stored, such as the last
     * clicked push id.
     */
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Runs first so that no SDK singleton, flag or queued message from an earlier test is left
        // when the new server's address is written into pendingConfig.
        PushProcess.reset();
        // These three statics lie outside PushProcess.reset, so they are cleared here. The popup
        // tests rely on PopupDialog.webView starting null and wait for it to become non-null.
        PushPreferences.launchIntent = null;
        PushNotifier.pendingNotifications = null;
        PopupDialog.webView = null;
        // A new server for each test, so request counts such as the single deviceUpdate in
        // startApp cover only this test.
        server = new PushServer().start();
        app = RuntimeEnvironment.getApplication();
        // Written after the reset and before any test starts the app or an SDK component.
        PushConnector.pendingConfig.serverUrl = server.url();
        prefs = app.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // run is null in tests that used a layout or never called startApp.
        if (run != null) run.close();
        server.stop();
        // The SDK's handler thread would otherwise keep running after the test. The instance is
        // null when the SDK was never started.
        if (ConnectionManager.instance != null) ConnectionManager.instance.handlerThread.quit();
    }


    /** the main Activity built and resumed (engine stand-in running), or an activity with that layout */
    private void startApp(int layout) throws InterruptedException {
        // Layout 0 selects the real main Activity via EngineRun. Any other value builds a bare
        // Activity with that layout and takes it through create, start, postCreate, resume and
        // visible.
        if (layout == 0) {
            run = new EngineRun();
            controller = run.controller;
        } else {
            controller = Robolectric.buildActivity(Activity.class).create();
            controller.get().setContentView(layout);
            controller.start().postCreate(null).resume().visible();
        }
        // Requires exactly one deviceUpdate. If a second one arrived before the check, size 2
        // would never equal 1 and await would fail after 500 rounds of 20 ms.
        PushProcess.await("device registered", () -> server.requests("deviceUpdate").size() == 1);
    }

    private List<PushServer.Request> hits(String endpoint, String key, Object value) {
        List<PushServer.Request> found = new ArrayList<>();
        // Compares with value.equals(body.opt(key)). opt gives null for a missing key, so those
        // requests never match. The type also matters: the String "4001" matches a body holding
        // the string "4001" but not the number 4001, and the Integer 1 used for secondary_open
        // matches only a numeric 1.
        for (PushServer.Request request : server.requests(endpoint)) if (value.equals(request.body.opt(key))) found.add(request);
        return found;
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // Drains the shadow application's started-activity queue. Each call consumes what it
        // returns, so a later call sees only activities started after it, and tap relies on this.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(intent);
        return started;
    }

    /**
     * Returns the first intent that matches either the action or the target class name. A null
     * action or null target turns that check off, and null is returned when nothing matches.
     */
    private Intent started(List<Intent> intents, String action, Class<?> target) {
        for (Intent intent : intents) {
            if (action != null && action.equals(intent.getAction())) return intent;
            if (target != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) return intent;
        }
        return null;
    }

    /** FCM delivers a data message to the app's messaging service */
    private void fcm(Map<String, String> data) {
        // A fresh service for each delivery. onMessageReceived is called directly on the test
        // thread, so a notification it posts synchronously can be read right after fcm returns.
        XPFirebaseMessagingService service = Robolectric.buildService(XPFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("spw@fcm.googleapis.com").setData(data).build());
    }

    private Map<String, String> push(String id, String url) {
        Map<String, String> data = new HashMap<>();
        // The SDK's marker key. The test at 262 removes it and expects no notification to be
        // posted.
        data.put("galroren", "1");
        // The id is also the notification id for short ids: push "2001" is read back with
        // getNotification(2001).
        data.put("id", id);
        data.put("title", "Pharaoh's gift");
        data.put("alert", "Your free spins are waiting");
        // The url is added only when given. Callers pass null for pushes that must not open a
        // page.
        if (url != null) data.put("url", url);
        return data;
    }

    /** the user taps a notification or one of its buttons: OnclickPushActivity, then the app's activity */
    private List<Intent> tap(PendingIntent pendingIntent) throws Exception {
        // Sending the PendingIntent only records the activity start. The OnclickPushActivity
        // intent is picked out of that drained list, and any other intents in it are dropped.
        pendingIntent.send();
        Intent click = started(startedActivities(), null, OnclickPushActivity.class);
        assertNotNull("the tap opens OnclickPushActivity", click);
        // Only create is run on the click activity. Intents it starts in onCreate are collected
        // next.
        Robolectric.buildActivity(OnclickPushActivity.class, click).create();
        List<Intent> fromClick = startedActivities();
        // Brings the game's activity back as the click's launch would. Tests that check work done
        // on resume, such as the popup at 343, depend on this step. Its intents are added after
        // the click's.
        controller.start().resume();
        fromClick.addAll(startedActivities());
        return fromClick;
    }

    @Test
    public void fcmPushInTheBackgroundIsARichNotification() throws Exception {
        startApp(0);
        // Stopping the activity puts the app in the background, so the push is posted as a system
        // notification.
        controller.pause().stop();
        Map<String, String> data = push("2001", null);
        data.put("picture", server.url() + "/img/pharaoh.png");
        data.put("sound", "coins.mp3");
        data.put("actions", "[{\"id\":\"spin\",\"title\":\"Spin now\",\"url\":\"https://spw.example/spin\"}]");
        fcm(data);
        Notification posted = shadowOf(notifications).getNotification(2001);
        // At this point the image job has not run, so the notification exists without
        // EXTRA_PICTURE.
        assertNotNull("posted at once, before its picture", posted);
        assertEquals("xp_default_channel", posted.getChannelId());
        assertEquals("Pharaoh's gift", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your free spins are waiting", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Spin now", posted.actions[0].title.toString());
        assertEquals(R.drawable.galroren_ic_action, posted.actions[0].getIcon().getResId());
        assertEquals("android.resource://com.ixtevex.spw/raw/coins", posted.sound.toString());

        // the system runs the image job once a network is up
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // The first pending job is taken as the image job. It is scheduled to need any network.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        // Only the job id from the pending JobInfo is passed. Every other JobParameters argument
        // is null, 0 or false.
        Robolectric.buildService(ImageHandlerJobService.class).create().get()
                .onStartJob(new JobParameters(null, null, jobs.get(0).getId(), null, null, null, 0, false, false, false, null, null, null));
        // The download runs off the main thread, so the reposted notification is polled for.
        PushProcess.await("big picture", () -> shadowOf(notifications).getNotification(2001).extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals(List.of("/img/pharaoh.png"), server.images);

        // a priority in words, and a sound named without its extension that has the app's own channel
        prefs.edit().putString("SHARED_NOTIFICATION_SOUNDS", new JSONObject().put("coins", "coins.mp3").toString()).apply();
        notifications.createNotificationChannel(new NotificationChannel("coins", "Coins", NotificationManager.IMPORTANCE_DEFAULT));
        Map<String, String> plain = push("2004", null);
        plain.put("priority", "high");
        plain.put("sound", "coins");
        fcm(plain);
        assertEquals("coins", shadowOf(notifications).getNotification(2004).getChannelId());
        assertEquals("android.resource://com.ixtevex.spw/raw/coins", shadowOf(notifications).getNotification(2004).sound.toString());

        Map<String, String> appsOwn = push("2002", null);
        appsOwn.remove("galroren");
        fcm(appsOwn);
        assertNull("a message without the SDK's key is the app's own", shadowOf(notifications).getNotification(2002));
    }

    @Test
    public void aPictureThatCannotBeLoadedLeavesTheTextStyle() throws Exception {
        startApp(0);
        Map<String, String> data = push("2003", null);
        // A path the test never registers as an image on the server, so the job's load of it is
        // expected to fail.
        data.put("picture", server.url() + "/missing.png");
        fcm(data);
        int job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId();
        Robolectric.buildService(ImageHandlerJobService.class).create().get()
                .onStartJob(new JobParameters(null, null, job, null, null, null, 0, false, false, false, null, null, null));
        // Waits for the repost after the failed load. The text style is kept and no picture is
        // added.
        PushProcess.await("reposted", () -> shadowOf(notifications).getNotification(2003).extras.containsKey(Notification.EXTRA_BIG_TEXT));
        assertFalse(shadowOf(notifications).getNotification(2003).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aNewFcmTokenIsSentInADeviceUpdate() throws Exception {
        startApp(0);
        Robolectric.buildService(XPFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        // The token is read back from the device record the server keeps under "device-1".
        PushProcess.await("token", () -> "fcm-token-1".equals(server.devices.get("device-1").optString("token")));
    }

    @Test
    public void inFrontAPushIsShownOnlyWithForegroundNotificationsOn() throws Exception {
        startApp(0);
        ConnectionManager manager = ConnectionManager.getInstance();
        prefs.edit().putBoolean("SHARED_SHOW_FOREGROUND_NOTIFICATIONS", false).apply();
        // Pushes reach a running app in the reply to an event hit. The push is queued on the
        // server, an EventHitTask is offered to the task queue, and processPendingRequests sends
        // it.
        server.pushes.add(new JSONObject(push("3001", null)));
        manager.taskQueue.offer(manager.new EventHitTask(app, "level_up", "", ""));
        manager.processPendingRequests();
        // This only shows the server has handed the push out. Because there is no condition to
        // poll for an absence, the sleep and idle below give any posting time to land before the
        // null check.
        PushProcess.await("reply with the push", () -> server.pushes.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(3001));

        // The same path with the setting on must post notification 3002.
        prefs.edit().putBoolean("SHARED_SHOW_FOREGROUND_NOTIFICATIONS", true).apply();
        server.pushes.add(new JSONObject(push("3002", null)));
        manager.taskQueue.offer(manager.new EventHitTask(app, "level_up", "", ""));
        manager.processPendingRequests();
        PushProcess.await("shown in front", () -> shadowOf(notifications).getNotification(3002) != null);
    }

    @Test
    public void notificationClickReportsTheOpenAndOpensTheUrl() throws Exception {
        startApp(0);
        controller.pause().stop();
        fcm(push("4001", "https://spw.example/offer"));
        // The content intent is tapped. The result must include the app's activity, an actionHit
        // for 4001 with open 1, a VIEW intent for the push url, and the id saved under
        // last_notification_push_id.
        List<Intent> started = tap(shadowOf(notifications).getNotification(4001).contentIntent);
        assertNotNull("the app's activity", started(started, null, SlotsPharaohsWay.class));
        PushProcess.await("open hit", () -> hits("actionHit", "action_id", "4001").size() == 1);
        assertEquals(1, hits("actionHit", "action_id", "4001").get(0).body.getInt("open"));
        Intent view = started(started, Intent.ACTION_VIEW, null);
        assertEquals("https://spw.example/offer", view.getDataString());
        assertEquals("4001", prefs.getString("last_notification_push_id", null));
    }

    @Test
    public void clickOnADeeplinkPushHandsTheDeeplinkToTheApp() throws Exception {
        startApp(0);
        List<String> opened = new ArrayList<>();
        // Installed on the live instance before the push. The list must end up holding exactly the
        // push's deeplink.
        PushConnector.instance.deeplinkHandler = (deeplink, context) -> opened.add(deeplink);
        controller.pause().stop();
        Map<String, String> data = push("4002", null);
        data.put("deeplink", "spw://bonus/7");
        fcm(data);
        tap(shadowOf(notifications).getNotification(4002).contentIntent);
        assertEquals(List.of("spw://bonus/7"), opened);
    }

    @Test
    public void clickOnAPushWithInAppContentShowsThePopup() throws Exception {
        startApp(0);
        controller.pause().stop();
        Map<String, String> data = push("4003", null);
        // A popup page served by the local server. The tap and the resume that follows must load
        // it into PopupDialog's web view.
        data.put("inapp", server.url() + "/img/offer.html");
        fcm(data);
        tap(shadowOf(notifications).getNotification(4003).contentIntent);
        PushProcess.await("popup", () -> PopupDialog.webView != null);
        assertEquals(server.url() + "/img/offer.html", shadowOf(PopupDialog.webView).getLastLoadedUrl());
    }

    @Test
    public void clickOnAPushWhoseCustomActionIsNotANumberStillOpensItsUrl() throws Exception {
        startApp(0);
        controller.pause().stop();
        Map<String, String> data = push("4004", "https://spw.example/offer");
        // "free-spins" is not a number, so pendingNotificationAction stays at its reset value 0.
        // The bonus "500" is still read as 500, and the url still opens.
        data.put("custom_action", "free-spins");
        data.put("bonus", "500");
        fcm(data);
        List<Intent> started = tap(shadowOf(notifications).getNotification(4004).contentIntent);
        assertEquals("https://spw.example/offer", started(started, Intent.ACTION_VIEW, null).getDataString());
        assertEquals(0, SPWApplication.pendingNotificationAction);
        assertEquals(500, SPWApplication.pendingBonusAction);
    }

    @Test
    public void anInAppPushThatOpenedTheGameShowsOnceNotOnEachReturn() throws Exception {
        startApp(0);
        controller.pause().stop();
        Message message = new Message();
        message.id = "7004";
        message.inapp = server.url() + "/img/opened.html";
        // the game's activity is opened with the push, as a click hands it over
        PushPreferences.launchIntent = new Intent().putExtra(PUSH, message);
        controller.start().resume();
        PushProcess.await("popup", () -> PopupDialog.webView != null);
        WebView popup = PopupDialog.webView;
        assertEquals(server.url() + "/img/opened.html", shadowOf(popup).getLastLoadedUrl());
        // Returning true means the close link was handled by the popup rather than loaded.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "galroren://close"));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After a pause and resume the same WebView object remains, so no second popup was created
        // for this message.
        assertTrue("not shown again", PopupDialog.webView == popup);
    }

    @Test
    public void anInboxClickOnAnInAppMessageShowsItsPageAsSent() throws Exception {
        startApp(0);
        controller.pause().stop();
        // the inbox hands the click back to the game's activity
        PushPreferences.launchIntent = new Intent().putExtra("new_intent_from_inbox", true).putExtra("id", "9001")
                .putExtra("inapp", server.url() + "/img/inbox-offer.html").putExtra("open", 1);
        controller.start().resume();
        PushProcess.await("popup", () -> PopupDialog.webView != null);
        assertEquals(server.url() + "/img/inbox-offer.html", shadowOf(PopupDialog.webView).getLastLoadedUrl());
    }

    @Test
    public void actionClickClearsTheNotificationReportsTheButtonAndOpensItsUrl() throws Exception {
        startApp(0);
        controller.pause().stop();
        Map<String, String> data = push("5001", "https://spw.example/offer");
        data.put("actions", "[{\"id\":\"shop\",\"title\":\"Shop\",\"url\":\"https://spw.example/shop\"}]");
        fcm(data);
        // The tap is on the first action button's intent, not on the content intent.
        List<Intent> started = tap(shadowOf(notifications).getNotification(5001).actions[0].actionIntent);
        assertNull("cleared", shadowOf(notifications).getNotification(5001));
        PushProcess.await("button hit", () -> hits("actionHit", "button", "shop").size() == 1);
        // The VIEW intent carries the button's url, not the push's own url.
        assertEquals("https://spw.example/shop", started(started, Intent.ACTION_VIEW, null).getDataString());
    }

    @Test
    public void clearedNotificationIsRecorded() throws Exception {
        startApp(0);
        fcm(push("6001", null));
        PendingIntent deleteIntent = shadowOf(notifications).getNotification(6001).deleteIntent;
        // The delete intent's saved Intent is handed straight to a new CoreBroadcastReceiver, as
        // the system would broadcast it on dismissal.
        new CoreBroadcastReceiver().onReceive(app, shadowOf(deleteIntent).getSavedIntent());
        PushProcess.await("dismiss hit", () -> hits("actionHit", "action_id", "6001").size() == 1);
        JSONObject hit = hits("actionHit", "action_id", "6001").get(0).body;
        // A dismissal is reported with secondary_open 1 and without an open field.
        assertEquals(1, hit.getInt("secondary_open"));
        assertFalse(hit.has("open"));
    }

    @Test
    public void inAppPopupsShowOneAtATimeAndReportDeliveredAndRedeem() throws Exception {
        startApp(0);
        // Two pushes queued before a single event hit. Both come back in one reply, but only the
        // first may show.
        server.pushes.add(new JSONObject().put("id", "7001").put("inapp", server.url() + "/img/popup1.html"));
        server.pushes.add(new JSONObject().put("id", "7002").put("inapp", server.url() + "/img/popup2.html"));
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.taskQueue.offer(manager.new EventHitTask(app, "level_up", "", ""));
        manager.processPendingRequests();
        PushProcess.await("first popup", () -> PopupDialog.webView != null);
        WebView first = PopupDialog.webView;
        assertEquals(server.url() + "/img/popup1.html", shadowOf(first).getLastLoadedUrl());
        // the page loads
        android.webkit.WebViewClient client = shadowOf(first).getWebViewClient();
        // Simulates the page finishing its load. After this the popup's container is shown and a
        // delivered hit for 7001 is expected.
        client.onPageFinished(first, shadowOf(first).getLastLoadedUrl());
        assertTrue(((View) first.getParent()).isShown());
        PushProcess.await("delivered", () -> hits("actionDelivered", "action_id", "7001").size() == 1);
        // the page's redeem button, and the page told the result
        assertTrue(client.shouldOverrideUrlLoading(first, "galroren://redeem?id=7001"));
        PushProcess.await("redeemed", () -> "javascript:InAppMessage.redeemSuccess();".equals(shadowOf(first).getLastLoadedUrl()));
        assertEquals(1, hits("actionRedeem", "action_id", "7001").size());
        // False lets the WebView load an ordinary link itself inside the popup.
        assertFalse("plain links load in the popup", client.shouldOverrideUrlLoading(first, "https://spw.example/"));
        // closed: the next queued popup shows
        assertTrue(client.shouldOverrideUrlLoading(first, "galroren://close"));
        // Closing the first popup replaces it with a new WebView loading the second page.
        assertTrue(PopupDialog.webView != first);
        assertEquals(server.url() + "/img/popup2.html", shadowOf(PopupDialog.webView).getLastLoadedUrl());
        // both closed: back in the game after a pause, neither shows again
        WebView second = PopupDialog.webView;
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, "galroren://close"));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After both are closed, a pause and resume leaves the second WebView in place, so neither
        // popup is shown again.
        assertTrue(PopupDialog.webView == second);
    }

    @Test
    public void anInAppPushArrivingInTheBackgroundShowsOnReturn() throws Exception {
        startApp(0);
        controller.pause().stop();
        Map<String, String> data = new HashMap<>();
        data.put("galroren", "1");
        data.put("id", "7003");
        data.put("inapp", server.url() + "/img/welcome-back.html");
        fcm(data);
        assertNull(PopupDialog.webView);
        controller.start().resume();
        PushProcess.await("popup on return", () -> PopupDialog.webView != null);
        assertEquals(server.url() + "/img/welcome-back.html", shadowOf(PopupDialog.webView).getLastLoadedUrl());
    }

    @Test
    public void inboxBadgeShowsTheServerCountAndTheButtonOpensTheInbox() throws Exception {
        // Inbox entries are queued on the server before the app starts. The badge must later show
        // their count, 2.
        server.inbox.add("Welcome, traveller");
        server.inbox.add("Free spins");
        startApp(R.layout.xp_inbox);
        // Inbox support is switched on after start-up, so the badge is still GONE until the
        // refresh below.
        prefs.edit().putBoolean("SHARED_INBOX_ENABLED", true).apply();
        TextView badge = controller.get().findViewById(R.id.xp_inbox_badge);
        assertEquals(View.GONE, badge.getVisibility());
        PushConnector.instance.requestInboxRefresh();
        PushProcess.await("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // With the flag set, the resume that follows must fetch the inbox and store its HTML in
        // the SDK's preferences.
        PushConnector.instance.inboxRefreshPending = true;
        controller.pause().resume();
        PushProcess.await("inbox stored", () -> PushPreferences.getInboxHtml(app).contains("Free spins"));

        controller.get().findViewById(R.id.xp_inbox_button).performClick();
        Intent inbox = started(startedActivities(), null, InboxActivity.class);
        assertNotNull(inbox);
        Activity inboxActivity = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        WebView page = (WebView) ((ViewGroup) inboxActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The inbox activity's first content child is the WebView. It loads the two server entries
        // as a list through loadDataWithBaseURL.
        assertEquals("<ul><li>Welcome, traveller</li><li>Free spins</li></ul>", shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void channelsExistAndTheNotificationPermissionIsAskedUntilGranted() throws Exception {
        startApp(0);
        NotificationChannel channel = notifications.getNotificationChannel("xp_default_channel");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("xp_priority_channel").getImportance());
        assertEquals(app.getString(R.string.app_name), channel.getName().toString());
        // the settings can't be opened yet (storage locked until the first unlock): the app's name
        NotificationChannels.createChannels(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("credential encrypted storage not available until the user unlocks");
            }
        });
        assertEquals(app.getString(R.string.app_name) + "_nd", notifications.getNotificationChannel("xp_nd_channel").getName().toString());
        // The main activity asked for POST_NOTIFICATIONS with request code 22 because the
        // permission was not yet granted.
        assertEquals(22, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        // granted already: no request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A new plain Activity, set up after the grant, records no permission request.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void displayPushActivityShowsItsMessageAndOpensTheUrl() {
        Message message = new Message();
        message.id = "8001";
        message.text = "A new temple is open";
        message.url = "https://spw.example/temple";
        // The Message goes under an extra key named after DisplayPushActivity, and no SDK start-up
        // runs first.
        Intent intent = new Intent(app, DisplayPushActivity.class).putExtra("ie.nordavex.extremepush.ui.DisplayPushActivity", message);
        Activity activity = Robolectric.buildActivity(DisplayPushActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A new temple is open", ((TextView) dialog.findViewById(R.id.display_message_desc)).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("View", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the click before the started VIEW intent and the finishing
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://spw.example/temple", started(startedActivities(), Intent.ACTION_VIEW, null).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gcmReceiverRestoresTheSdkOnBoot() throws Exception {
        startApp(0);
        // the process ends; the phone restarts
        ConnectionManager.instance.handlerThread.quit();
        ConnectionManager.instance.handlerThread.join();
        PushConnector.instance = null;
        ConnectionManager.instance = null;
        HttpClientHolder.client = null;
        // The boot broadcast must rebuild PushConnector.instance once the main looper has
        // delivered it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PushConnector.instance);
        PushConnector.instance.trackEvent("after_boot");
        PushProcess.await("tag sent by the restored SDK", () -> server.tags.size() == 1);
        // The restored SDK still sends the device id the server registered before the restart.
        assertEquals("device-1", server.requests("tagsHit").get(0).body.getString("xp_device_id"));

        // any other intent is a push for the messaging service
        new ie.nordavex.extremepush.receivers.GCMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
        assertEquals(XPFirebaseMessagingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationOnClickHandlerServiceHandlesAnActionIntent() throws Exception {
        startApp(0);
        Map<String, String> data = push("202612169001", null); // posted under its last nine digits
        data.put("actions", new JSONArray().put(new JSONObject().put("id", "claim").put("title", "Claim").put("mode", "background")
                .put("url", "https%253A%252F%252Fspw.example%252Fclaim").put("deeplink", "null").put("dismiss", "0"))
                .put(new JSONObject().put("id", "bonus").put("title", "Bonus").put("mode", "background")
                        .put("url", "null").put("deeplink", "spw://bonus/9").put("dismiss", "0"))
                .put(new JSONObject().put("id", "rate").put("title", "Rate").put("mode", "background")
                        .put("url", "null").put("deeplink", "null").put("dismiss", "0")
                        .put("intent", new JSONObject().put("action", "spw.example.RATE"))).toString());
        fcm(data);
        // The same data is parsed into the Message that the click service expects under the PUSH
        // extra.
        Message message = PushParser.parseMessage(new JSONObject(data).toString(), new java.lang.ref.WeakReference<>(app), false);
        Intent action = new Intent(app, NotificationOnClickHandlerService.class).putExtra(PUSH, message)
                .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", "claim");
        // The notification for this long id is read back as 612169001.
        assertNotNull(shadowOf(notifications).getNotification(612169001));
        // The service is started directly, with the clicked button's id in the extras_push_clicked
        // extra.
        Robolectric.buildService(NotificationOnClickHandlerService.class, action).create().startCommand(0, 1);
        assertNull("cleared", shadowOf(notifications).getNotification(612169001));
        Intent view = started(startedActivities(), Intent.ACTION_VIEW, null);
        assertEquals("https://spw.example/claim", view.getDataString());
        PushProcess.await("button hit", () -> hits("actionHit", "button", "claim").size() == 1);
        assertEquals(1, hits("actionHit", "button", "claim").get(0).body.getInt("open"));

        // a button with a deeplink hands it to the app
        List<String> opened = new ArrayList<>();
        PushConnector.instance.deeplinkHandler = (deeplink, context) -> opened.add(deeplink);
        // new Intent(action) copies the extras, and the clicked id is then overwritten with
        // "bonus". The start id is increased for each run.
        Robolectric.buildService(NotificationOnClickHandlerService.class, new Intent(action)
                .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", "bonus")).create().startCommand(0, 2);
        assertEquals(List.of("spw://bonus/9"), opened);
        PushProcess.await("deeplink button hit", () -> hits("actionHit", "button", "bonus").size() == 1);

        // a button whose intent no installed app handles: still reported, no crash
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildService(NotificationOnClickHandlerService.class, new Intent(action)
                .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", "rate")).create().startCommand(0, 3);
        // The rate click must still be reported, as a hit with secondary_open 1.
        PushProcess.await("dismiss hit", () -> hits("actionHit", "secondary_open", 1).size() == 1);
    }
}
