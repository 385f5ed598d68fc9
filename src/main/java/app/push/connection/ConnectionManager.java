/*
 * Serialises the app's outgoing server calls onto one background HandlerThread. Callers wrap each
 * call in a QueuedTask subclass and put it on taskQueue, then processPendingRequests posts
 * queueRunner to that thread, which drains the queue in FIFO order while enabled is true. Each
 * task reads its Context from a weak reference, builds a request body with RequestParams, and
 * hands it to HttpClientHolder or, for some location and beacon events, to an FCM upstream sender.
 * Device-field updates take a second, gated path: pendingTasks holds PendingTagsTask objects, and
 * the processing flag lets only one of them move into taskQueue at a time. init must run first,
 * because it sets appContext, the tag and impression logs that failed batches return to, and the
 * HTTP client options.
 */
package app.push.connection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import h.a.a.beacon.BeaconKey;
import app.push.core.Logger;
import app.push.core.PushPreferences;
import app.location.LocationManager2;
import h.a.a.push.FcmUpstreamSender;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    /**
     * Created lazily by getInstance on its first call. queueRunner reads the task queue through
     * this shared instance.
     */
    public static ConnectionManager instance;
    /**
     * Application context saved by init; it is set only when init receives a non-null context.
     */
    public Context appContext;

    /**
     * Tag log built by init from the batching and capacity arguments. TagsHitTask adds its tags
     * back here when a send fails or gets no response in time.
     */
    public ResultListener<TagItem> tagsQueue;
    /**
     * Impression log built by init; ImpressionsHitTask adds its batch back here when the request
     * fails.
     */
    public ResultListener<ImpressionItem> impressionsQueue;

    /**
     * Gate for queueRunner: while it is false, queued tasks stay in taskQueue. init clears it when
     * no server device id is stored yet, before it starts server registration.
     */
    public boolean enabled = true;

    public Map<String, String> attributes = new java.util.HashMap<>();

    /**
     * Becomes true when processUpdateQueue moves a pending device update into taskQueue. It is
     * cleared when a PendingTagsTask has nothing to send, and queuePendingTags starts no new
     * update while it is set.
     */
    public boolean processing = false;

    /**
     * Device updates waiting their turn. Only processUpdateQueue moves them into taskQueue, one
     * per call.
     */
    public ArrayDeque<QueuedTask> pendingTasks = new ArrayDeque<>();

    /**
     * Work queue drained on handlerThread by queueRunner. It is created without a capacity bound,
     * so offer does not reject tasks for lack of room.
     */
    public BlockingQueue<QueuedTask> taskQueue = new LinkedBlockingQueue<>();

    /**
     * Runs on handlerThread and keeps taking tasks until the queue is empty or enabled turns
     * false, so one post can execute many tasks. Later posts that find the queue empty return at
     * once. Most tasks only schedule their network call, so tasks start back to back rather than
     * waiting for each other's responses.
     */
    public final Runnable queueRunner = new Runnable() {

        @Override
        public void run() {
            // enabled is checked before each task. Clearing it stops the drain after the current
            // task and leaves the rest queued.
            while (!getInstance().taskQueue.isEmpty() && enabled) {
                try {
                    // take follows an isEmpty check on the same thread that drains the queue, so
                    // here it normally returns at once. An interrupt is logged and the loop
                    // continues.
                    getInstance().taskQueue.take().execute();
                } catch (InterruptedException io) {
                    Logger.logInfo(TAG, "Error retrieving task in mQueue");
                }
            }
        }

    };

    /**
     * Single background thread with its own Looper. Tasks run by queueRunner therefore execute one
     * at a time, in the order they were queued.
     */
    public final HandlerThread handlerThread;

    public ConnectionManager() {
        // The thread is started here so that its Looper exists by the time processPendingRequests
        // asks for it.
        handlerThread = new HandlerThread("apiHandlerThread");
        handlerThread.start();
    }

    /**
     * Returns the shared instance, creating it on first use, which also starts its thread.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Get an existing registration id.
     *
     * @return registration id, or empty string if there is no stored registration id or the app version changed.
     */
    public final String checkRegistrationId(Context context) {
        // The stored id is returned only when the app version recorded with it still matches the
        // installed versionCode. Otherwise the new version is recorded and an empty string is
        // returned, so init requests a fresh Firebase token.
        String registrationId = PushPreferences.getRegistrationIid(context);
        if (registrationId.isEmpty()) {
            Logger.logInfo(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated
        int registeredVersion = 30;
        // When the preferences cannot be used, registeredVersion keeps its default of 30, and the
        // comparison below uses that value.
        boolean usable = PushPreferences.isContextUsable(context);
        if (usable) {
            SharedPreferences preferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
            registeredVersion = preferences.getInt("SHARED_PROPERTY_APP_VERSION", 30);
        }
        // If the package lookup fails, currentVersion stays Integer.MIN_VALUE. That does not equal
        // the stored version, so the stored id is not returned.
        int currentVersion = Integer.MIN_VALUE;
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorWithThrowable(TAG, "Could not get package name", e);
        }
        // Example: a stored version of 30 and an installed versionCode of 31 differ, so 31 is
        // written back and an empty string is returned. On the next call both are 31, and the
        // stored id is returned.
        if (registeredVersion != currentVersion) {
            if (PushPreferences.isContextUsable(context)) {
                SharedPreferences.Editor editor = (context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE)).edit();
                editor.putInt("SHARED_PROPERTY_APP_VERSION", currentVersion);
                editor.apply();
            }
            Logger.logInfo(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Keeps the application context, builds the tag and impression logs, and configures the HTTP
     * client with publicKeys. It starts a Firebase token request when no usable registration id
     * exists and push is enabled, and starts server registration when no server device id is
     * stored. Any exception is logged and ends init early, so fields set before the exception stay
     * set.
     */
    public void init(Context context, int tagBatching, int impBatching, Set publicKeys, int tagCapacity, int impressionCapacity) {

        try {

            if (context == null) {
                return;
            }

            // The singleton keeps the application-wide context rather than whichever context the
            // caller passed.
            appContext = context.getApplicationContext();

            // Set log update
            tagsQueue = LogFactory.createTagLog(this, tagBatching, tagCapacity);
            impressionsQueue = LogFactory.createImpressionLog(this, impBatching, impressionCapacity);

            // Check App version
            String registrationId = checkRegistrationId(appContext);

            // Prepare HttpClient options
            HttpClientHolder.configure(publicKeys);

            // Only whether an id exists is logged; the id itself is never written to the log.
            Logger.logInfo(TAG, "GCM id:" + (registrationId.isEmpty() ? "" : "<redacted>"));

            // A token is requested only when the stored id is missing or stale and push is
            // enabled. RegistrationCallback saves the token it receives and queues a device
            // update.
            if (registrationId.isEmpty() && PushPreferences.isGcmEnabled(appContext)) {

                // Get Firebase token
                final Context finalContext = appContext;
                // Firebase is initialised before FirebaseMessaging.getInstance is used.
                FirebaseApp.initializeApp(finalContext);
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new RegistrationCallback(ConnectionManager.this, finalContext));
            }

            // An empty server device id means this device has not yet been registered with the
            // server.
            if (PushPreferences.getServerDeviceId(context).isEmpty()) {

                // Clearing enabled keeps queued requests in taskQueue while registration runs. The
                // runner posted right after finds enabled false and returns without executing
                // anything.
                enabled = false;
                processPendingRequests();

                // Register user on server
                if (Looper.myLooper() == null) Looper.prepare();
                // The calling thread has been given a Looper if it had none; the check is needed
                // because Looper.prepare throws on a thread that already has one. The registration
                // response goes to RegistrationHandler.
                RequestCallback httpCallback = new RequestCallback(appContext, new RegistrationHandler(appContext));
                HttpClientHolder.connect(appContext, httpCallback);

            }

        } catch (Exception e) {
            // Failures are only logged, so callers get no signal that init stopped early.
            Logger.logInfo(TAG, "Init failed with error " + e.getMessage());
        }
    }

    /**
     * Queues an action-hit report with actionIndex 0 and wakes the runner. The inbox flag chooses
     * the endpoint inside ActionHitTask.
     */
    public void queueAction(Context context, String actionID, String button, Integer open, Integer secondaryOpen, JSONObject extras, boolean inbox) {
        taskQueue.offer(new ActionHitTask(context, actionID, button, open, secondaryOpen, 0, extras, inbox));
        processPendingRequests();
    }

    /**
     * Moves one pending device update into taskQueue and posts the runner. processing is set
     * before the move, so queuePendingTags will not start another update until the moved task
     * clears it. With pendingTasks empty it does nothing and leaves processing unchanged.
     */
    public synchronized void processUpdateQueue() {
        try {
            if (pendingTasks.size() > 0) {
                BlockingQueue<QueuedTask> queue = taskQueue;
                if (queue != null) {
                    processing = true;
                    queue.offer(pendingTasks.poll());
                }
                processPendingRequests();
            }
        } catch (NullPointerException npe) {
            // Clearing processing here lets the next queuePendingTags call start the pending queue
            // again.
            Logger.logInfo(TAG, "process update queue null");
            processing = false;
        }
    }

    /**
     * Posts queueRunner to handlerThread. HandlerThread.getLooper waits for the thread's Looper
     * and returns null once the thread is no longer alive, in which case nothing is posted.
     * Posting while the runner is already queued or running adds only one extra run, which finds
     * the queue empty or stops on enabled.
     */
    public void processPendingRequests() {
        if (handlerThread.getLooper() == null) {
            Logger.logInfo(TAG, "processPendingRequests - Looper null");
            return;
        }
        // A new Handler on each call still posts to the same Looper, so every run lands in one
        // FIFO message queue.
        Handler apiImpressionHandler = new Handler(handlerThread.getLooper());
        apiImpressionHandler.post(queueRunner);
    }

    /**
     * Adds a device-update task and starts processing only when it is the sole pending task and no
     * update is in progress. Example with three calls in a row: the first sees size 1 and
     * processing false, so it is moved out at once and processing turns true. The second sees size
     * 1 with processing true, and the third sees size 2. Both wait until the first task clears
     * processing and calls processUpdateQueue.
     */
    public synchronized void queuePendingTags(Context context) {
        if (context == null) {
            return;
        }
        // The weak reference in the task points at the application context, not at the caller's
        // context.
        pendingTasks.offer(new PendingTagsTask(context.getApplicationContext()));
        if (pendingTasks.size() == 1 && !processing) {
            processUpdateQueue();
        }
    }


    /* ----------------------------
       ##     Queued Requests    ##
       ---------------------------- */

    public abstract class QueuedTask {
        /**
         * Weak, so a waiting task does not keep its Context alive. Once the Context is collected,
         * most subclasses return from execute without sending. PendingTagsTask also hands the turn
         * to the next pending update.
         */
        public final WeakReference<Context> contextRef;

        public QueuedTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Does nothing by default. Subclasses send their request here, on handlerThread when
         * queueRunner runs them.
         */
        public void execute() {
        }
    }

    /**
     * Reports an action and its tracking data to the custom delivery-receipt URL from preferences,
     * not to the server URL the other tasks use.
     */
    public class ActionTrackTask extends QueuedTask {
        public final String actionId;
        public final String trackingData;

        public ActionTrackTask(Context context, String actionId, String trackingData) {
            super(context);
            this.actionId = actionId;
            this.trackingData = trackingData;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            RequestCallback httpCallback = new RequestCallback(context, new LogResponseHandler());
            String url = PushPreferences.getDeliveryReceiptsCustom(context);
            // When the custom URL is the empty string, nothing is sent.
            if (!(TextUtils.equals(url, ""))) {
                try {
                    HttpClientHolder.init(context);
                    RequestBody body = RequestParams.actionTrackParams(context, actionId, trackingData);
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.post(body);
                    Request request = builder.build();
                    // enqueue runs the call on OkHttp's dispatcher and returns at once.
                    // httpCallback receives the response and hands it to LogResponseHandler.
                    HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                    Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with actionId: " + actionId);
                } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                    // JSON, encoding and null failures while building or sending are logged, and
                    // the report is dropped without a retry.
                    Logger.logInfo(HttpClientHolder.TAG, e.toString());
                }
            }
        }
    }

    /**
     * Posts a delivery receipt, with its JSON data, to the actionDelivered endpoint under the
     * server URL.
     */
    public class ActionDeliveredTask extends QueuedTask {
        public final String actionId;
        public final JSONObject deliveryData;

        public ActionDeliveredTask(Context context, String actionId, JSONObject deliveryData) {
            super(context);
            this.actionId = actionId;
            this.deliveryData = deliveryData;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            RequestCallback httpCallback = new RequestCallback(context, new LogResponseHandler());
            String url = PushPreferences.getServerUrl(context) + "/push/api/actionDelivered";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.actionDeliveredParams(context, actionId, deliveryData);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with actionId: " + actionId);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Sends a named event with its title and detail. Failures reach a PushMessageReceiver created
     * with the "Event hit failed." text.
     */
    public class EventHitTask extends QueuedTask {

        public final String eventName;
        public final String eventTitle;
        public final String eventDetail;

        public EventHitTask(Context context, String eventName, String eventTitle, String eventDetail) {

            super(context);
            this.eventName = eventName;
            this.eventTitle = eventTitle;
            this.eventDetail = eventDetail;
        }

        @Override
        public void execute() {

            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            RequestCallback httpCallback = new RequestCallback(context, new PushMessageReceiver(context, TAG, "Event hit failed."));
            String url = PushPreferences.getServerUrl(context) + "/push/api/eventHit";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.eventHitParams(context, eventName, eventTitle, eventDetail);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with title: " + eventTitle);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Sends the device fields that changed since the last update. If the Context is gone or
     * nothing changed, it clears processing and calls processUpdateQueue, handing the turn to the
     * next pending update. When a request is sent, processing stays set by this task.
     */
    public class PendingTagsTask extends QueuedTask {

        public PendingTagsTask(Context context) {
            super(context);
        }

        @Override
        public void execute() {

            Context context = contextRef.get();

            if (context == null) {
                processing = false;
                processUpdateQueue();
                return;
            }

            // With no changed fields there is nothing to send, so the gate is released and the
            // next pending task moves into taskQueue.
            if (common.core.support.util.CommonHelpers.getChangedDeviceFields(context).isEmpty()) {
                processing = false;
                processUpdateQueue();
                return;
            }

            // The changed fields are read again here and given to DeviceUpdateHandler together
            // with the callback.
            Map<String, String> tags = common.core.support.util.CommonHelpers.getChangedDeviceFields(context);
            RequestCallback httpCallback = new RequestCallback(context,
                    new DeviceUpdateHandler(context, tags));
            if (tags.isEmpty()) {
                processing = false;
                processUpdateQueue();
            } else {
                // HttpClientHolder builds and sends the request; processing is not cleared on this
                // path.
                HttpClientHolder.enqueueDeviceUpdate(context, httpCallback, tags);
            }

        }
    }

    /**
     * Posts a redeem request for actionId; RedeemResponseHandler receives the response.
     */
    public class ActionRedeemTask extends QueuedTask {

        public final String actionId;

        public ActionRedeemTask(Context context, String actionId) {
            super(context);
            this.actionId = actionId;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            RequestCallback httpCallback = new RequestCallback(context, new RedeemResponseHandler(context));
            String url = PushPreferences.getServerUrl(context) + "/push/api/actionRedeem";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.actionRedeemParams(context, actionId);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with actionId: " + actionId);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Asks the server about the given location through the locationsCheck endpoint. Nothing is
     * sent when the Context is gone or the location is null. The result reaches LocationSender
     * through a LocationCallback labelled locationCheck.
     */
    public class LocationCheckTask extends QueuedTask {

        public final Location location;

        public LocationCheckTask(Context context, Location location) {

            super(context);
            this.location = location;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            if (location == null) {
                return;
            }
            LocationCallback httpCallback = new LocationCallback(context, new LocationSender(context), "locationCheck", location);
            String url = PushPreferences.getServerUrl(context) + "/push/api/locationsCheck";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.locationCheckParams(context, location);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG,
                        "Sent request to: " + url + " with location: " + location.getLatitude() + "," + location.getLongitude());
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Reports entry into the region regionId, either as an FCM upstream message or over HTTP,
     * depending on the geo preference.
     */
    public class LocationHitTask extends QueuedTask {

        public final String regionId;
        /**
         * Not final, because execute replaces a null value with the last known location.
         */
        public Location location;

        public LocationHitTask(Context context, String regionId, Location location) {
            super(context);
            this.regionId = regionId;
            this.location = location;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            if (location == null) {
                // The request is built with whatever fetchLastLocation(false) returns.
                location = LocationManager2.getInstance().fetchLastLocation(false);
            }
            try {
                // With geo over XMPP the hit goes upstream through FCM; otherwise it goes over HTTP.
                if (PushPreferences.isDefaultGeoXmpp(context)) {
                    new FcmUpstreamSender().sendUpstream(contextRef.get(), RequestParams.locationHitParams(context, regionId, location));
                } else {
                    PushMessageReceiver resultListener = new PushMessageReceiver(context, TAG, "HitLocation failed: ");
                    LocationCallback httpCallback = new LocationCallback(context, resultListener, location, regionId, "locationHit");
                    HttpClientHolder.enqueueLocationHit(context, httpCallback, regionId, location);
                }
            } catch (Exception e) {
                // Any failure on either path is logged, and the hit is dropped.
                Logger.logError(TAG, "Issue sending  location hit : " + e.toString());
            }
        }
    }

    /**
     * Follows the same flow as LocationHitTask for leaving a region, using the exit params and the
     * locationExit callback label.
     */
    public class LocationExitTask extends QueuedTask {

        public final String regionId;
        public Location location;

        public LocationExitTask(Context context, String regionId, Location location) {
            super(context);
            this.regionId = regionId;
            this.location = location;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            if (location == null) {
                location = LocationManager2.getInstance().fetchLastLocation(false);
            }
            try {
                if (PushPreferences.isDefaultGeoXmpp(context)) {
                    new FcmUpstreamSender().sendUpstream(contextRef.get(), RequestParams.locationExitParams(context, regionId, location));
                } else {
                    PushMessageReceiver resultListener = new PushMessageReceiver(context, TAG, "HitLocation failed: ");
                    LocationCallback httpCallback = new LocationCallback(context, resultListener, location, regionId, "locationExit");
                    // Only the HTTP path goes through HttpClientHolder and a LocationCallback; the
                    // upstream path sends the params directly.
                    HttpClientHolder.enqueueLocationExit(context, httpCallback, regionId, location);
                }
            } catch (Exception e) {
                Logger.logError(TAG, "Issue sending  location exit : " + e.toString());
            }
        }
    }

    /**
     * Reports leaving a beacon region, either as an FCM upstream message or over HTTP, depending
     * on the beacon preference.
     */
    public class BeaconExitTask extends QueuedTask {
        public final BeaconKey beacon;
        /**
         * Used only on the HTTP path; the upstream params are built from the beacon alone.
         */
        public final long time;

        public BeaconExitTask(Context context, BeaconKey beacon, long time) {
            super(context);
            this.beacon = beacon;
            this.time = time;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            try {
                if (PushPreferences.isDefaultBeaconXmpp(context)) {
                    new FcmUpstreamSender().sendUpstream(contextRef.get(), RequestParams.beaconExitParams(context, beacon));
                } else {
                    PushMessageReceiver resultListener = new PushMessageReceiver(context, TAG, "On beaconExit failure: ");
                    LocationCallback httpCallback = new LocationCallback(context, resultListener, beacon, "iBeaconExit");
                    HttpClientHolder.enqueueBeaconExit(context, httpCallback, beacon, time);
                }
            } catch (Exception e) {
                Logger.logError(TAG, "Issue sending  beacon exit : " + e.toString());
            }
        }
    }

    /**
     * Mirrors BeaconExitTask for entering a beacon region, with hit params and the iBeaconHit
     * label.
     */
    public class BeaconHitTask extends QueuedTask {
        public final BeaconKey beacon;
        public final long time;

        public BeaconHitTask(Context context, BeaconKey beacon, long time) {
            super(context);
            this.beacon = beacon;
            this.time = time;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            try {
                if (PushPreferences.isDefaultBeaconXmpp(context)) {
                    // As with exits, time is not part of the upstream message.
                    new FcmUpstreamSender().sendUpstream(contextRef.get(), RequestParams.beaconHitParams(context, beacon));
                } else {
                    PushMessageReceiver resultListener = new PushMessageReceiver(context, TAG, "On beaconHit failure: ");
                    LocationCallback httpCallback = new LocationCallback(context, resultListener, beacon, "iBeaconHit");
                    HttpClientHolder.enqueueBeaconHit(context, httpCallback, beacon, time);
                }
            } catch (Exception e) {
                Logger.logError(TAG, "Issue sending  beacon hit : " + e.toString());
            }
        }
    }

    /**
     * Requests the inbox badge and passes the Activity reference to InboxBadgeHandler, which
     * receives the result.
     */
    public class InboxBadgeTask extends QueuedTask {

        /**
         * Weak, like the Context, so the Activity can be collected while the request is in flight.
         */
        public WeakReference<Activity> activityRef;

        public InboxBadgeTask(Context context, WeakReference<Activity> reference) {
            super(context);
            this.activityRef = reference;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            RequestCallback httpCallback = new RequestCallback(context, new InboxBadgeHandler(context, activityRef));
            String url = PushPreferences.getServerUrl(context) + "/push/api/inboxBadge";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.inboxBadgeParams(context);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Fetches inbox messages from the inboxMobile endpoint; InboxResponseHandler receives the
     * result.
     */
    public class InboxTask extends QueuedTask {

        public InboxTask(Context context) {
            super(context);
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            RequestCallback httpCallback = new RequestCallback(context, new InboxResponseHandler(context));
            String url = PushPreferences.getServerUrl(context) + "/push/api/inboxMobile";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.inboxParams(context);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Reports a notification action. The inbox flag chooses both the endpoint and the params
     * builder, so an inbox hit goes to inboxMessageActionsHit and any other hit goes to actionHit.
     */
    public class ActionHitTask extends QueuedTask {

        public final String actionID;
        public final String button;
        public final Integer open;
        public final Integer secondaryOpen;
        /**
         * queueAction passes 0 here.
         */
        public final Integer actionIndex;
        public final JSONObject extras;
        public final boolean inbox;

        public ActionHitTask(Context context, String actionID, String button, Integer open,
                      Integer secondaryOpen, Integer actionIndex, JSONObject extras,
                      boolean inbox) {

            super(context);
            this.actionID = actionID;
            this.button = button;
            this.open = open;
            this.secondaryOpen = secondaryOpen;
            this.actionIndex = actionIndex;
            this.extras = extras;
            this.inbox = inbox;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            RequestCallback httpCallback = new RequestCallback(context, new LogResponseHandler());
            String url = PushPreferences.getServerUrl(context)
                    + (inbox ? "/push/api/inboxMessageActionsHit" : "/push/api/actionHit");
            try {
                HttpClientHolder.init(context);
                RequestBody body = inbox
                        ? RequestParams.inboxActionHitParams(context, actionID, button, open, secondaryOpen, actionIndex, extras)
                        : RequestParams.actionHitParams(context, actionID, button, open, secondaryOpen, actionIndex, extras);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with data: " + actionID);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Sends a batch of tags and acts as its own result listener, so onSuccess and onError decide
     * whether the batch goes back into tagsQueue.
     */
    public class TagsHitTask extends QueuedTask implements ResultListener2 {

        /**
         * Set by either callback. The delayed check reads it to tell whether a response has
         * arrived.
         */
        public Boolean tagsCompleted = Boolean.FALSE;
        public List<TagItem> tags;

        public TagsHitTask(Context context, List<TagItem> tags) {

            super(context);
            this.tags = tags;
        }

        @Override
        public void execute() {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // Requeue the tags if no response has arrived within 30 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: a response after 5 s sets tagsCompleted, so at 30 s this does
                    // nothing. With no response by then, the tags go back into tagsQueue and
                    // tagsLoaded is reset.
                    if (!tagsCompleted) {
                        //move back to the regular queue
                        tagsQueue.addAll(tags);
                        FileBackedList.tagsLoaded = false;
                    }
                }
            }, 30000);


            // Passing this routes the response to onSuccess and onError below.
            RequestCallback httpCallback = new RequestCallback(context, this);
            String url = PushPreferences.getServerUrl(context) + "/push/api/tagsHit";
            try {
                HttpClientHolder.init(context);
                RequestBody body = RequestParams.tagsParams(context, tags);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with tag: " + tags);
            } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }

        @Override
        public void onSuccess(int id, String message) {

            Logger.logInfo(TAG, message);
            // Both outcomes reset FileBackedList.tagsLoaded and mark the batch complete.
            FileBackedList.tagsLoaded = false;
            tagsCompleted = Boolean.TRUE;
        }

        @Override
        public void onError(int id, String message, Throwable tr) {

            // A failed batch is added back to tagsQueue for a later send.
            tagsQueue.addAll(tags);
            FileBackedList.tagsLoaded = false;
            tagsCompleted = Boolean.TRUE;
        }

    }

    /**
     * Sends a batch of impressions and handles its own result. Unlike TagsHitTask it sets no
     * timeout, so a batch returns to impressionsQueue only through onError.
     */
    public class ImpressionsHitTask extends QueuedTask implements ResultListener2 {

        public List<ImpressionItem> impressions;

        public ImpressionsHitTask(Context context, List<ImpressionItem> impressions) {
            super(context);
            this.impressions = impressions;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

                RequestCallback httpCallback = new RequestCallback(context, this);
                String url = PushPreferences.getServerUrl(context) + "/push/api/impressionsHit";
                try {
                    HttpClientHolder.init(context);
                    RequestBody body = RequestParams.impressionsParams(context, impressions);
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.post(body);
                    Request request = builder.build();
                    HttpClientHolder.client.newCall(request).enqueue(httpCallback);
                    Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url + " with impression: " + impressions);
                } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                    Logger.logInfo(HttpClientHolder.TAG, e.toString());
                }
        }

        @Override
        public void onSuccess(int id, String message) {
            FileBackedList.impressionsLoaded = false;
            Logger.logInfo(TAG, "Success: " + message);
        }

        @Override
        public void onError(int id, String message, Throwable tr) {
            Logger.logInfo(TAG, message);
            // Failed impressions are added back to impressionsQueue for a later send.
            impressionsQueue.addAll(impressions);
            FileBackedList.impressionsLoaded = false;
        }

    }

}
