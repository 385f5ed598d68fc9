/*
 * Connects the app's activity lifecycle to the push, in-app popup, inbox and session code.
 * PushConfig holds settings with defaults, writes them to shared preferences and then builds the
 * static PushConnector instance. ActivityTracker, as the lifecycle callbacks, reads that instance
 * and the static pendingConfig on each activity event. Incoming push intents go through
 * processIntent, which drops repeats by stored ids, queues an open action on ConnectionManager,
 * reports to the listener through sendMessageResponse, and then shows an in-app popup or opens a
 * URL or deeplink. pendingConfig must be set before the first non-excluded activity is created,
 * and instance must exist before one starts or resumes.
 */
package galroren.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtevex.spw.R;
import com.ixtevex.spw.SPWApplication;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import h.a.a.beacon.BeaconKey;
import h.a.a.beacon.BeaconServiceController;
import h.a.a.config.Durations;
import app.location.GeoServiceStarter;
import app.location.GeofenceManager;
import app.push.ConfigReader;
import app.push.connection.ConnectionManager;
import app.push.connection.HttpClientHolder;
import app.push.core.AppLifecycleTracker;
import app.push.core.InAppPopupManager;
import app.push.core.LocationPermissions;
import app.push.core.Logger;
import app.push.core.NotificationChannels;
import app.push.core.PermissionRequester;
import app.push.core.PushNotifier;
import app.push.core.PushPreferences;
import app.push.core.SessionManager;
import app.push.sdk.InboxController;

import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.api.model.InboxMessage;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;
import ie.nordavex.extremepush.api.model.events.WebViewActionButtonClickEvent;
import ie.nordavex.extremepush.api.model.events.WebViewEventData;
import ie.nordavex.extremepush.api.model.events.WebViewRedeemEvent;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.LocationDialogActivity;
import ie.nordavex.extremepush.ui.PopupDialog;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(14)
public class PushConnector implements AppLifecycleTracker.AppStateListener {

    public static final String LOG_TAG = "k";
    /**
     * Receives message callbacks in sendMessageResponse. savePushSettings and onActivityCreated
     * set it from PushConfig.eventListener, and only when push or in-app is enabled and that
     * listener is non-null.
     */
    public static EventListener listener;
    /**
     * The connector that the lifecycle callbacks and event handlers act on. restoreConnector
     * replaces it only when it is null, while savePushSettings replaces it on every call.
     */
    public static PushConnector instance;
    public static ActivityTracker activityTracker;
    /**
     * Weak reference to the application context, refreshed by the constructor and by
     * saveInboxSettings whenever they are given a non-null context.
     */
    public static WeakReference<Context> appContext;
    /**
     * Intents waiting for a resumed activity. onActivityResumed empties it from the head through
     * processIntent before it registers the new receiver.
     */
    public static LinkedList<Intent> messageQueue = new LinkedList<>();
    /**
     * Simple class names of activities that each lifecycle callback with a body ignores, including
     * the AppLifecycleTracker bookkeeping, so excluded activities never count as created or
     * started. Null means nothing is excluded.
     */
    public static List excludedActivities;
    public static boolean sdkReady = false;
    /**
     * Copied into locationTitleKey and locationMessageKey of each new PushConfig at construction
     * time.
     */
    public static String defaultLocationTitle = "This app needs location access";
    public static String defaultLocationMessage = "Please grant location access so this app can detect beacons and geo-fences.";
    /**
     * Title and message passed to the notification permission prompt in onActivityCreated.
     */
    public static String defaultNotificationTitle = "This app uses notification";
    public static String defaultNotificationMessage = "This helps you keep up to date with the latest information";
    /**
     * Read by onActivityCreated for every non-excluded activity without a null check, and by
     * restoreConnector, which checks for null.
     */
    public static PushConfig pendingConfig;
    public ConfigReader configReader;
    public LocationHelper locationHelper;
    public BroadcastReceiver messageReceiver;
    /**
     * Set by the constructor and replaced on each resume of any activity except the inbox
     * activity. The event handlers return early when it has been cleared.
     */
    public WeakReference<Context> activityContext;
    /**
     * Set by onActivityPaused and cleared by onActivityResumed and onActivityStopped. On API 24
     * and later onActivityStopped uses it to tell whether a pause came before the stop.
     */
    public static boolean paused = false;
    public BadgeUpdater badgeUpdater;
    public BadgeListener badgeListener;
    public MessageListener messageListener;
    /**
     * True while a click replayed by handleMockActivityResult waits for onActivityResumed to queue
     * its pendingInappMessage.
     */
    public boolean fromMock = false;
    /**
     * Raised on application start when the inbox is enabled. The next resume checks whether the
     * stored inbox is stale and clears the flag whether or not it refreshed.
     */
    public boolean inboxRefreshPending = false;
    /**
     * In-app message from a button click that was not queued at once. onActivityResumed queues it
     * only when fromMock is also set, then clears both.
     */
    public Message pendingInappMessage = null;
    /**
     * When set, the next resume queues a session_start event and clears the flag.
     */
    public static boolean sessionStartPending = false;
    /**
     * When set, the next resume calls showInboxIfNeeded and clears the flag.
     */
    public boolean badgeRefreshRequested = false;
    /**
     * Makes the next showInboxIfNeeded queue an inbox-badge request instead of redrawing from the
     * stored count. That call clears it.
     */
    public boolean pendingResumeRefresh = false;
    /**
     * Set after onActivityCreated has saved push settings and initialised ConnectionManager. Later
     * creations redo that work only while instance is null.
     */
    public static boolean appInitialised = false;
    public InboxController inboxController;
    public DeeplinkHandler deeplinkHandler;
    public app.push.DeviceIdListener deviceIdListener;
    /**
     * Multi-window state recorded when onActivityResumed last saw it change while a popup was
     * initialised. It is compared on API 24 and later.
     */
    public static boolean lastMultiWindow;

    /**
     * Null unless push or in-app is enabled when the connector is built. The lifecycle callbacks
     * reach it only after checking the same preferences.
     */
    public final InAppPopupManager popupManager;

    /**
     * Keeps weak references to the application context and the current context, and joins
     * AppLifecycleTracker's listeners unless the context is the inbox activity. It then configures
     * Logger from preferences and may launch the location dialog. A null context still joins the
     * listeners, but activityContext then refers to nothing.
     */
    public PushConnector(final Context initialContext, final StartupTask startupTask) {
        if (initialContext != null) {
            appContext = new WeakReference<>(initialContext.getApplicationContext());
        }

        // Built from the inbox activity, the connector neither takes it as activityContext nor
        // joins the state listeners.
        if (initialContext instanceof Activity) {
            Activity activity = (Activity) initialContext;

            if (!activity.getClass().getName().equals(InboxActivity.class.getName())) {
                activityContext = new WeakReference<>(initialContext);

                AppLifecycleTracker.getInstance().listeners.add(this);
            }
        } else {
            activityContext = new WeakReference<>(initialContext);

            AppLifecycleTracker.getInstance().listeners.add(this);
        }

        // logger setup
        if (initialContext != null) {
            // A NullPointerException anywhere in this setup leaves Logger without a context, and
            // the connector is still built.
            try {
                Logger.contextRef = new WeakReference<>(initialContext.getApplicationContext());

                // Intent logging stays off when the context cannot give preferences.
                Logger.broadcastEnabled = PushPreferences.isContextUsable(initialContext)
                        ? initialContext.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("shared_log_intents_enabled", false)
                        : false;

                Logger.debugEnabled = PushPreferences.isLogsEnabled(initialContext);
            } catch (NullPointerException e) {
                Logger.contextRef = null;
            }
        } else {
            Logger.contextRef = null;
        }

        if (PushPreferences.isGcmEnabled(initialContext) || PushPreferences.isInappEnabled(initialContext))
            popupManager = new InAppPopupManager();
        else popupManager = null;

        // The location dialog starts only when all of these hold: geo is enabled, the context is
        // an activity, location permission is granted, the GPS and network providers are both off,
        // and the stored prompt flag allows it (true when it is missing).
        if (PushPreferences.isGeoEnabled(initialContext) && initialContext instanceof Activity) {
            Context context = activityContext.get();

            if (context != null) {
                if (LocationPermissions.checkLocationPermission(context)) {
                    final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (!enabled) {
                        if (PushPreferences.isContextUsable(context)
                                ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("prompt_turn_location", true)
                                : true) {
                            Intent dialogIntent = new Intent(context, LocationDialogActivity.class);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(dialogIntent);
                        }
                    }
                }
            }
        }
    }

    // Shows, hides and colours the inbox badge view
    public final void updateBadgeView(TextView badgeTextView) {
        // A null view, as when the layout has no badge, makes this do nothing. A positive count is
        // shown as text. A zero count or a disabled badge hides the view. Colours are applied only
        // when the stored value is not -1, the value PushConfig saves by default.
        if (badgeTextView != null) {
            int badgecount = PushPreferences.getInboxBadge(activityContext.get());

            // A negative count takes neither branch for visibility, so it only recolours the view
            // and leaves it as it was.
            if (badgecount > 0) {
                badgeTextView.setText(String.valueOf(PushPreferences.getInboxBadge(activityContext.get())));
                badgeTextView.setVisibility(View.VISIBLE);
            }

            Context context = activityContext.get();

            boolean badgeEnabled = PushPreferences.isContextUsable(context)
                    ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_INBOX_BADGE_ENABLED", true)
                    : true;

            if (badgecount == 0 || !badgeEnabled) {
                badgeTextView.setVisibility(View.GONE);
            } else {
                if (PushPreferences.getInboxBadgeBackground(activityContext.get()) != -1) {
                    // mutate() gives this view its own drawable state, so setting the colour does
                    // not change other views that share the background. The cast requires the
                    // badge background to be a GradientDrawable.
                    GradientDrawable shape = (GradientDrawable) badgeTextView.getBackground().mutate();
                    shape.setColor(PushPreferences.getInboxBadgeBackground(activityContext.get()));
                }

                if (PushPreferences.getInboxBadgeForeground(activityContext.get()) != -1) {
                    badgeTextView.setTextColor(PushPreferences.getInboxBadgeForeground(activityContext.get()));
                }
            }
        }
    }

    @Override
    public void onApplicationStart(Activity activity) {
        Logger.logInfo(LOG_TAG, "onApplicationStart");

        // With start sessions enabled but foreground sessions disabled, the session-start flag is
        // raised here. When foreground sessions are enabled, onApplicationForeground raises it
        // instead.
        if (PushPreferences.isContextUsable(activity)
                ? activity.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_START_SESSION_ENABLED", false)
                : false) {
            if (!PushPreferences.isStartForegroundSessionEnabled(activity))
                sessionStartPending = true;
        }

        if (PushPreferences.isInboxEnabled(activity)) {
            inboxRefreshPending = true;
        }
    }

    /**
     * Generates a 4096-bit RSA key pair when encrypted messages are enabled, stores both keys
     * Base64-encoded in preferences, and then asks ConnectionManager to queue pending tags.
     * onActivityResumed calls it whenever either stored key is empty. Exceptions inside the try
     * block are only logged. Reading the context before the try still needs a live
     * activityContext.
     */
    public void generateKeyPair() {
        if (PushPreferences.isEncryptedMessagesEnabled(activityContext.get().getApplicationContext())) {
            final Context context = activityContext.get().getApplicationContext();

            try {
                String privateKey;

                String publicKey;

                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

                keyGen.initialize(4096);

                KeyPair key = keyGen.generateKeyPair();

                byte[] priv = key.getPrivate().getEncoded();

                byte[] pub = key.getPublic().getEncoded();

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");

                // Base64.DEFAULT inserts line breaks, so both stored strings contain newlines.
                privateKey = Base64.encodeToString(key.getPrivate().getEncoded(), Base64.DEFAULT);

                publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.DEFAULT);

                if (PushPreferences.isContextUsable(context)) {
                    context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_PUSH_PRIVATE", privateKey).apply();
                }

                if (PushPreferences.isContextUsable(context)) {
                    context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_PUSH_PUBLIC", publicKey).apply();
                }

                // Runs only after both keys have been put into preferences.
                ConnectionManager.getInstance().queuePendingTags(context);
            } catch (Exception e) {
                Logger.logInfo(HttpClientHolder.TAG, e.toString());
            }
        }
    }

    /**
     * Only adds the tag to ConnectionManager's tag queue. Nothing here starts sending it.
     */
    public void trackEvent(String tagString) {
        ConnectionManager.getInstance().tagsQueue.add(tagString);
    }

    /**
     * Event-bus handler that queues an action-delivered task for the message and starts
     * processing. The event data must be a Message. Like the other Subscribe handlers here, it
     * runs only while the connector is registered, which onActivityResumed does and
     * onActivityPaused undoes.
     */
    @com.squareup.otto.Subscribe
    public void handleInAppActionDelivered(InAppActionDeliveredEvent event) {
        Context appContext = activityContext.get();

        if (appContext == null) return;

        ConnectionManager connectionManager = ConnectionManager.getInstance();

        connectionManager.taskQueue.offer(connectionManager.new ActionDeliveredTask(appContext, ((Message) event.getData()).id, null));

        connectionManager.processPendingRequests();
    }

    /**
     * Event-bus handler that queues a redeem task for the event's action id and starts processing.
     * It does nothing when activityContext has been cleared.
     */
    @com.squareup.otto.Subscribe
    public void handleInAppRedeem(WebViewRedeemEvent event) {
        Context appContext = activityContext.get();

        if (appContext == null) return;

        ConnectionManager connectionManager = ConnectionManager.getInstance();

        connectionManager.taskQueue.offer(connectionManager.new ActionRedeemTask(appContext, event.mActionId));

        connectionManager.processPendingRequests();
    }

    /**
     * Reports the button click, then either queues the message's in-app content as a popup or
     * opens its URL or deeplink. handleMockActivityResult also calls it directly for clicks
     * replayed from an intent.
     */
    @com.squareup.otto.Subscribe
    public void handleWebViewActionButtonClick(WebViewActionButtonClickEvent event) {
        Message message = ((WebViewEventData) event.getData()).message;

        Context appContext = activityContext.get();

        if (appContext == null) return;

        // secondaryOpen is 1 only when the click's open value is 0, and null otherwise. For
        // example, open 0 sends secondaryOpen 1, while open 1 or the -1 default sends null.
        Integer secondaryOpen = null;

        if (((WebViewEventData) event.getData()).open == 0) {
            secondaryOpen = 1;
        }

        // The last argument flags inbox messages, decided by the message type being "inbox".
        ConnectionManager.getInstance().queueAction(appContext, message.id, ((WebViewEventData) event.getData()).button, ((WebViewEventData) event.getData()).open, secondaryOpen, null, TextUtils.equals(message.type, "inbox"));

        if (!(message.inapp == null) && PushPreferences.isInappEnabled(appContext)) {
            // The message is kept pending for a later resume unless it is queued below, in which
            // case the field is cleared again.
            pendingInappMessage = message;

            // Every _id_ placeholder in the in-app content is replaced with the server device id
            // before the content is shown.
            message.inapp = message.inapp.replaceAll("_id_", PushPreferences.getServerDeviceId(appContext));

            // Clicks flagged as coming from the inbox leave the message pending for the resume
            // path. Other clicks queue it as a popup now.
            if (!((WebViewEventData) event.getData()).inboxMessage) {
                if (popupManager != null) {
                    popupManager.pendingTasks.offer(popupManager.new ShowMessageTask(message));

                    popupManager.showNext();

                    pendingInappMessage = null;
                }
            }
        } else {
            // Without in-app content, or with in-app disabled, the URL wins over the deeplink. A
            // deeplink is passed on only if a handler is registered.
            if (message.url != null) {
                PushNotifier.openUrl(appContext, message.url);
            } else if (message.deeplink != null) {
                Logger.logInfo(PushNotifier.TAG, "Handle as deeplink");

                // Uses the static instance rather than this, so the handler and context come from
                // the current connector.
                PushConnector connector = instance;

                DeeplinkHandler handler = connector.deeplinkHandler;

                if (handler != null) {
                    handler.open(message.deeplink, connector.activityContext);
                }
            }
        }
    }

    /**
     * Handles one push intent. actionString names the broadcast action the intent must carry. An
     * empty one accepts any intent with extras, and the marker "is_intent_from_notification" does
     * the same while flagging the intent as the activity's own. The message is dropped if its id
     * is null or equals either stored last id, so an intent read again on later resumes acts once.
     * A NullPointerException anywhere stops processing with a log line.
     */
    public final void processIntent(Intent intent, String actionString) {
        try {
            Logger.logInfo(LOG_TAG, "Processing Intent");

            Context appContext = activityContext.get();

            if (appContext == null) return;

            Bundle extras = intent.getExtras();

            String action = intent.getAction();
            Logger.logInfo(LOG_TAG, "Receive broadcast");

            Boolean fromNotification = false;

            // Example: onActivityResumed passes the marker, so actionString becomes empty and
            // fromNotification true, and the intent is accepted on its extras alone.
            if (actionString.equals("is_intent_from_notification")) {
                actionString = "";

                fromNotification = true;
            }

            // With an empty actionString, an intent without extras is rejected. With a named
            // action, the intent's action must match it exactly.
            if (actionString.isEmpty()) {
                if (extras == null) {
                    Logger.logInfo(LOG_TAG, "Process Intent: actionString is empty");

                    return;
                }
            } else if (action == null || !action.equals(actionString)) {
                Logger.logInfo(LOG_TAG, "Process Intent: action is null or action != actionString");

                return;
            }

            // The message travels as a Parcelable extra, and a missing one ends processing.
            Message message = extras.getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");

            if (message == null) {
                Logger.logInfo(LOG_TAG, "Process Intent: message is null");

                return;
            }

            // The inner branches only choose the log line. All three cases return.
            if (message.id == null || message.id.equals(PushPreferences.getLastPushId(appContext)) || message.id.equals(PushPreferences.getLastNotificationPushId(appContext))) {
                if (message.id == null) {
                    Logger.logInfo(LOG_TAG, "Process Intent: id = null");
                } else if (TextUtils.equals(message.id, PushPreferences.getLastPushId(appContext))) {
                    Logger.logInfo(LOG_TAG, "Process Intent: id = getLastPushId");
                } else if (TextUtils.equals(message.id, PushPreferences.getLastNotificationPushId(appContext))) {
                    Logger.logInfo(LOG_TAG, "Process Intent: id = getLastNotificationPushId");
                }

                return;
            }


            // Messages with no title and no text but with in-app content queue no open action. Only
            // the activity's own intent, which is read again on every resume, stores their id.
            if (((message.title == null || message.title.isEmpty()) && (message.text == null || message.text.isEmpty())) && message.inapp != null) {
                if (fromNotification && PushPreferences.isContextUsable(appContext)) {
                    appContext.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("last_notification_push_id", message.id).apply();
                }
            } else {
                // Ids from the activity's own intent are stored as the last notification id and
                // ids from broadcasts as the last push id. The check above compares against both.
                if (fromNotification) {
                    if (PushPreferences.isContextUsable(appContext)) {
                        appContext.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("last_notification_push_id", message.id).apply();
                    }
                } else {
                    Context context = activityContext.get();

                    if (PushPreferences.isContextUsable(context)) {
                        context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("last_push_id", message.id).apply();
                    }
                }

                // When the intent carries the clicked extra, no open action is queued here.
                if (!intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                    ConnectionManager.getInstance().queueAction(appContext, message.id, null, 1, null, null, TextUtils.equals(message.type, "inbox"));
                }
            }

            // source is the clicked extra's value, or "default" when it is absent. type is
            // "present" for intents with the immediate-processing extra and "click" otherwise. For
            // example, a broadcast with the immediate-processing extra and no clicked extra gives
            // type "present" and source "default".
            String source = intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked") ? intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked") : "default";

            String type = intent.hasExtra("ie.nordavex.extremepush.extras_immediate_processing") ? "present" : "click";

            // Intents already marked by onActivityResumed, or sent as in-app broadcasts, are not
            // reported again. The message is copied through a Parcel, so the type that
            // sendMessageResponse overwrites changes the copy and not the message queued below.
            if (!(intent.hasExtra("GalroRenAlreadyUsed") || intent.hasExtra("inapp_message_broadcast"))) {
                Parcel parcel = Parcel.obtain();

                message.writeToParcel(parcel, 0);

                parcel.setDataPosition(0);

                sendMessageResponse("push", Message.CREATOR.createFromParcel(parcel), type, source);
            }

            // In-app content takes priority. It is queued as a popup, and the URL and deeplink are
            // then not opened.
            if (message.inapp != null && PushPreferences.isInappEnabled(appContext)) {
                Logger.logInfo(LOG_TAG, "Posting inApp message");

                popupManager.pendingTasks.offer(popupManager.new ShowMessageTask(message));

                popupManager.showNext();
            } else {
                Logger.logInfo(LOG_TAG, "ReceiveMessage" + message);

                // A message without text opens nothing.
                if ((message.text == null || message.text.isEmpty())) {
                    return;
                }

                if (message.url != null) {
                    PushNotifier.openUrl(appContext, message.url);
                } else if (message.deeplink != null) {
                    Logger.logInfo(PushNotifier.TAG, "Handle as deeplink");

                    PushConnector connector = instance;

                    DeeplinkHandler handler = connector.deeplinkHandler;

                    if (handler != null) {
                        handler.open(message.deeplink, connector.activityContext);
                    }
                }
            }
        } catch (NullPointerException error) {
            Logger.logInfo(LOG_TAG, "process intent aborted due to null value");
        }
    }

    /**
     * Overwrites message.type with action and notifies messageListener. If listener is set, it
     * builds an extras map from the URL, deeplink, in-app and source values. For clicks, or for
     * presents while the stored activity state is true, it then reads custom_action and bonus into
     * the application's pending fields and logs the map. The map goes only into that log line.
     */
    public void sendMessageResponse(final String action, Message message, final String type, String source) {
        message.type = action;

        if (messageListener != null) messageListener.onMessage(message);

        if (listener != null) {
            HashMap<String, Object> extras = new HashMap<>();

            String url = message.url;
            String deeplink = message.deeplink;
            String inapp = message.inapp;

            // When the source matches an action id, that action's url and deeplink replace the
            // message's own and inapp is dropped. A message without buttons has no actions.
            if (message.type.equals("push") && source != null) {
                // Example: source "b2" with actions whose ids are b1 and b2 takes b2's url and
                // deeplink and drops inapp. A source that no action id equals keeps the message's
                // own fields.
                for (int index = 0; message.actions != null && index < message.actions.size(); index++) {
                    if (message.actions.get(index).id.equals(source)) {
                        url = message.actions.get(index).url;
                        deeplink = message.actions.get(index).deeplink;
                        inapp = null;
                        break;
                    }
                }
            }

            // The literal string "null" counts as absent, just as a Java null does.
            if (url != null && !url.equals("null")) {
                extras.put("url", url);
            }

            if (deeplink != null && !deeplink.equals("null")) {
                extras.put("deeplink", deeplink);
            }

            if (inapp != null && !inapp.equals("null")) {
                extras.put("inapp", inapp);
            }

            if (source != null) {
                extras.put("action", source);
            }

            extras.put("type", type);
            Boolean fromActivity = (activityContext.get() instanceof Activity);
            // Presents go on only while the stored activity state is true. Clicks and any other
            // type always go on.
            if ((type.equals("present") && PushPreferences.getActivityState(activityContext.get())) || !type.equals("present")) {
                // The cast throws ClassCastException unless listener is the application class
                // imported here, so this path requires that class to be the listener.
                Objects.requireNonNull((SPWApplication) listener);

                // parse the message JSON with the bundled Gson
                StringReader reader = new StringReader(message.toJson());

                JsonElement element = JsonParser.parseReader(reader);

                element.getAsJsonObject();

                // custom_action and bonus are decimal integers; a value that is not one is skipped
                // (Integer.parseInt throws NumberFormatException for it).
                if (message.data.containsKey("custom_action")) {
                    try {
                        // Example: custom_action "7" stores 7, and "7a" leaves the pending field
                        // as it was.
                        SPWApplication.pendingNotificationAction = Integer.parseInt(message.data.get("custom_action"));
                    } catch (NumberFormatException e) {
                        Logger.logInfo(LOG_TAG, e.toString());
                    }

                    String customAction = (String) extras.get("custom_action");
                }

                if (message.data.containsKey("bonus")) {
                    try {
                        // Example: bonus " 5", with a leading space, fails parseInt and is only
                        // logged, because parseInt does not trim.
                        SPWApplication.pendingBonusAction = Integer.parseInt(message.data.get("bonus"));
                    } catch (NumberFormatException e) {
                        Logger.logInfo(LOG_TAG, e.toString());
                    }

                    String bonus = (String) extras.get("bonus");
                }

                Logger.logInfo(LOG_TAG, "messageResponseReceived callback: " + action + " - " + message.toString() + " - " + type + " - " + extras.toString());
            }
        }
    }

    /**
     * Queues an inbox-badge request when pendingResumeRefresh is set. Otherwise it redraws the
     * badge from the stored count through updateBadgeNumbers, using a fresh InboxBadge for the
     * activity.
     */
    public final void showInboxIfNeeded(Activity activity) {
        if (pendingResumeRefresh) {
            // Cleared before queuing, so each raise of the flag queues one request.
            pendingResumeRefresh = false;

            ConnectionManager connectionManager = ConnectionManager.getInstance();

            connectionManager.taskQueue.offer(connectionManager.new InboxBadgeTask(activityContext.get(), new WeakReference<>(activity)));

            connectionManager.processPendingRequests();

            return;
        }

        InboxBadge inboxBadge = new InboxBadge(new WeakReference<>(activity));

        updateBadgeNumbers(inboxBadge);
    }

    /**
     * Posts on the shared event bus. Only Subscribe handlers on registered objects receive it,
     * such as the connector between resume and pause.
     */
    public static void postEvent(Object object) {
        common.core.support.util.CommonHelpers.getEventBus().post(object);
    }

    @Override
    public void onApplicationStop(Activity activity) {
        Logger.logInfo(LOG_TAG, "onApplicationStop");
    }

    /**
     * Forces an inbox-badge request when the app state is active, the inbox is enabled and the
     * current context is an activity. It does this by raising pendingResumeRefresh on the static
     * instance before calling showInboxIfNeeded.
     */
    @SuppressWarnings("unused")
    public void requestInboxRefresh() {
        if (PushPreferences.getActivityState(activityContext.get()) && PushPreferences.isInboxEnabled(activityContext.get()) && activityContext.get() != null) {
            if (activityContext.get() instanceof Activity) {
                instance.pendingResumeRefresh = true;

                instance.showInboxIfNeeded((Activity) activityContext.get());
            }
        }
    }

    /**
     * Called from onActivityStarted when the first activity starts. It raises the session-start
     * flag when foreground sessions are enabled. With the inbox enabled, it raises both badge
     * flags so that the next resume queues an inbox-badge request.
     */
    @Override
    public void onApplicationForeground(Activity activity) {
        Logger.logInfo(LOG_TAG, "onApplicationForeground");

        if (PushPreferences.isStartForegroundSessionEnabled(activity)) {
            sessionStartPending = true;
        }

        if (PushPreferences.isInboxEnabled(activity)) {
            badgeRefreshRequested = true;
            pendingResumeRefresh = true;
        }
    }

    /**
     * Replays a button click carried in intent extras through handleWebViewActionButtonClick, with
     * fromMock set so the resume path can queue any in-app content left pending. A missing open
     * extra becomes -1. Each call first clears fromMock and pendingInappMessage, dropping anything
     * left pending earlier.
     */
    public void handleMockActivityResult(Intent intent) {
        Logger.logInfo(LOG_TAG, "mockActivityResult");

        fromMock = false;

        pendingInappMessage = null;

        if (intent != null) {
            if (intent.hasExtra("id")) {
                fromMock = true;

                WebViewActionButtonClickEvent event = new WebViewActionButtonClickEvent(
                        intent.getStringExtra("id"),
                        intent.getStringExtra("url"),
                        intent.getStringExtra("deeplink"),
                        intent.getStringExtra("inapp"),
                        intent.getStringExtra("button"),
                        intent.getIntExtra("open", -1),
                        fromMock,
                        intent.getStringExtra("payload"));

                handleWebViewActionButtonClick(event);
            }

            // The badgeRefresh extra only asks the next resume for a badge redraw.
            if (intent.hasExtra("badgeRefresh")) {
                badgeRefreshRequested = true;
            }
        }
    }

    @Override
    public void onApplicationBackground(Activity activity) {
        Logger.logInfo(LOG_TAG, "onApplicationBackground");
    }

    /**
     * Event-bus handler that stores non-empty inbox HTML. A null event or empty HTML leaves the
     * stored copy unchanged.
     */
    @com.squareup.otto.Subscribe
    public void saveInbox(InboxMessage inboxMessage) {

        if (inboxMessage == null) return;

        if (!TextUtils.isEmpty(inboxMessage.mInbox)) {
            PushPreferences.setInboxHtml(inboxMessage.mInbox, activityContext.get());
        }
    }

    /**
     * Event-bus handler, and also the local path of showInboxIfNeeded. It does nothing once the
     * badge's activity has been collected. Otherwise it redraws the layout's badge view and passes
     * the stored count to the badge callbacks.
     */
    @com.squareup.otto.Subscribe
    public void updateBadgeNumbers(InboxBadge inboxBadge) {
        Activity activity = inboxBadge.mActivityHolder.get();

        if (activity != null) {
            TextView badgeTextView = (TextView) activity.findViewById(R.id.xp_inbox_badge);

            updateBadgeView(badgeTextView);

            // there is no action bar badge to update, so the badge callbacks are used
            try {
                // throw null raises a NullPointerException, so the catch block runs on every call
                // that gets this far.
                throw null;
            } catch (Exception e) {
                Logger.logInfo(LOG_TAG, "No inbox badge to update in action bar");

                // badgeListener takes priority. badgeUpdater is used only when no listener is set,
                // and it also receives the weak activity context.
                if (badgeListener != null) {
                    badgeListener.setCount(PushPreferences.getInboxBadge(activityContext.get()));
                } else if (badgeUpdater != null) {
                    badgeUpdater.update(PushPreferences.getInboxBadge(activityContext.get()), activityContext);

                    Logger.logInfo(LOG_TAG, "Inbox badge updated: " + PushPreferences.getInboxBadge(activityContext.get()));
                }
            }
        }
    }

    /**
     * Settings for push, in-app, inbox, location and beacons, with their defaults.
     * saveInboxSettings and savePushSettings copy them into shared preferences, and
     * restoreConnector rebuilds a connector from the stored values.
     */
    public static class PushConfig {
        public final String serverAppKey;
        public final String senderId;
        public String icon;
        public Set<String> publicKeys = new HashSet<>();
        public String inboxTitle = "";
        public String inboxEmptyMessage = "";
        public boolean notificationDotsEnabled = true;
        public boolean sharedLogsEnabled = false;
        public String deliveryReceiptsCustom;
        public int badgeBackground;
        public int badgeForeground;
        public String userId;
        public Boolean inboxEnabled;
        public boolean inappEnabled;
        public boolean gcmEnabled;
        public String locationTitleKey;
        public String locationMessageKey;
        public String serverUrl;
        public int locationCheckTimeout;
        public long locationUpdateTimeout;
        public int locationDistance;
        public boolean badgeEnabled = true;
        public float beaconScanTime;
        public float beaconScanInterval;
        public float beaconForegroundTimeout;
        public float beaconBackgroundTimeout;
        public float beaconForegroundScan;
        public float beaconBackgroundScan;
        public float beaconExitDelay;
        /**
         * Only the value 1 is saved as batching on, and any other value is saved as off.
         * restoreConnector maps the flag back to 1 or 3. For example, tagBatching 5 is saved as
         * false and restored as 3.
         */
        public int tagBatching;
        public int impBatching;
        /**
         * Store limits passed to ConnectionManager.init and SessionManager. When they are read
         * back from preferences, 1000 is the fallback.
         */
        public int tagStoreLimit;
        public int impStoreLimit;
        public int sessionStoreLimit;
        public boolean logIntents;
        public boolean requestPermissions;

        public boolean showForegroundNotifications = true;

        /**
         * Becomes PushConnector.listener when push or in-app is enabled. A null value leaves the
         * current listener in place.
         */
        public EventListener eventListener;

        /**
         * Push is enabled only for a non-empty senderId. A null senderId throws
         * NullPointerException at isEmpty.
         */
        public PushConfig(String serverAppKey, String senderId) {
            this.serverAppKey = serverAppKey;

            this.senderId = senderId;

            inappEnabled = true;

            gcmEnabled = !senderId.isEmpty();

            serverUrl = "https://api.xtremepush.com";

            locationCheckTimeout = 30;

            locationUpdateTimeout = 30;

            locationDistance = 500;

            beaconScanTime = 2.1f;

            beaconScanInterval = 4f;

            beaconForegroundTimeout = 4f;

            beaconBackgroundTimeout = 4f;

            beaconForegroundScan = 2.1f;

            beaconBackgroundScan = 2.1f;

            beaconExitDelay = 13.0f;

            tagStoreLimit = 1000;

            impStoreLimit = 1000;

            sessionStoreLimit = 1000;

            // A single upper-cased hex string starts the public key set that saveInboxSettings
            // stores and ConnectionManager.init receives.
            publicKeys.add("30820122300d06092a864886f70d01010105000382010f003082010a0282010100ec36d639609b3734c60ac117e70da88918d26476a22a2d7612aee6eb86854dea3cc920bdf1ef6b40a2242bb63e5ec59730149615fb6b7a52a1ac856b00783d3af06f34af58c8366705f7b2dec099ac8a3224fea216b22378af0557ff14831a68a1c7da857fc34d857e4e21b70c8f67a8b91f5ffab2cfd691962776a64089a35fbea738dc8f833931a1687326eef705706050afd78384a4a2f57dd831c7e9f0202ac0d54cf828d57ff2fb28be5e466b07a8bab9b867094c3317fe7c850ef3356974a650267433d3f0314de4cb9330711e42a7b1e1f56733a6b8c5464852c51a78954432220b1e51dfa759428fb27400b13f2c1a183541e563be96025487b23a530203010001".toUpperCase());

            tagBatching = 3;

            impBatching = 3;

            requestPermissions = true;

            // The location texts are taken from the static defaults at construction. Later changes
            // to those statics do not reach an existing config.
            locationTitleKey = defaultLocationTitle;

            locationMessageKey = defaultLocationMessage;

            showForegroundNotifications = true;

            badgeEnabled = true;

            deliveryReceiptsCustom = "";

            // -1 means no custom colour, and updateBadgeView then leaves that badge colour alone.
            badgeBackground = -1;

            badgeForeground = -1;

            userId = "";

            inboxEnabled = false;

            logIntents = false;
        }

        /**
         * Rebuilds the static connector from stored preferences, but only when none exists. It
         * returns silently when the context is null or cannot give preferences. It then
         * initialises ConnectionManager and SessionManager from the stored batching flags and
         * limits, and starts beacons and geo when they are enabled.
         */
        public static void restoreConnector(Context context) {
            if (PushConnector.instance != null) return;

            // Both bad-context cases throw only so that they reach the same silent return.
            try {
                if (context == null) {
                    Logger.logInfo(LOG_TAG, "Context to restore PushConnector is null");

                    throw new Exception("Context Error");
                } else {
                    if (!PushPreferences.isContextUsable(context)) {
                        throw new Exception("Context Error");
                    }
                }
            } catch (Exception e) {
                return;
            }

            PushConnector.instance = new PushConnector(context, null);

            // savePushSettings ends by building another connector, so in this branch the connector
            // created just above is replaced at once.
            if (pendingConfig != null && TextUtils.isEmpty(PushPreferences.getServerDeviceId(context))) {
                pendingConfig.saveInboxSettings(context);

                pendingConfig.savePushSettings(context);
            }

            // A batching flag that is true gives 1, and false or missing gives 3, matching how
            // savePushSettings stores it.
            int tagBatching = 3;

            int impBatching = 3;

            if (PushPreferences.isContextUsable(context)
                    ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_PROPERTY_TAG_BATCHING", false)
                    : false) {
                tagBatching = 1;
            }

            if (PushPreferences.isContextUsable(context)
                    ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_PROPERTY_IMP_BATCHING", false)
                    : false) {
                impBatching = 1;
            }

            ConnectionManager.getInstance().init(
                    context,
                    tagBatching,
                    impBatching,
                    PushPreferences.getPublicKeys(context),
                    PushPreferences.isContextUsable(context) ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getInt("SHARED_TAG_STORE_LIMIT", 1000) : 1000,
                    PushPreferences.isContextUsable(context) ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getInt("SHARED_IMP_STORE_LIMIT", 1000) : 1000);

            // SessionManager.sessionStoreLimit is the session store limit, which
            // onActivityPaused enforces.
            SessionManager.sessionStoreLimit = PushPreferences.isContextUsable(context)
                    ? context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getInt("SHARED_SESSION_STORE_LIMIT", 1000)
                    : 1000;

            // Beacons and geo services start only when
            // CoreBroadcastReceiver.hasLocationPermission(context) holds; beacons also need
            // CoreBroadcastReceiver.hasBluetoothLe(context).
            if (CoreBroadcastReceiver.hasLocationPermission(context)) {
                if (PushPreferences.isBeaconEnabled(context) && CoreBroadcastReceiver.hasBluetoothLe(context)) {
                    BeaconServiceController.getInstance().start(context.getApplicationContext());
                }

                if (PushPreferences.isGeoEnabled(context)) {
                    GeoServiceStarter.startGeoService(context.getApplicationContext());
                }
            }
        }

        /**
         * Writes inbox, badge, icon, permission and public-key settings. Several inbox,
         * delivery-receipt, debug, geo and beacon entries are forced to false or null rather than
         * taken from fields. onActivityCreated calls it for every non-excluded activity, so these
         * values are rewritten on each creation. Each write is skipped when the context cannot
         * give preferences.
         */
        public void saveInboxSettings(Context context) {
            if (context != null) {
                PushConnector.appContext = new WeakReference<>(context.getApplicationContext());
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_INBOX_ENABLED", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                // putString with a null value removes the key, so the stored inbox icon is cleared
                // on each save.
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_INBOX_ICON", null).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_INBOX_BADGE_ENABLED", badgeEnabled).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_ENABLE_DELIVERY_RECEIPTS", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM", deliveryReceiptsCustom).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putInt("SHARED_INBOX_BADGE_BACKGROUND", badgeBackground).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putInt("SHARED_INBOX_BADGE_FOREGROUND", badgeForeground).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_DEBUG_ENABLED", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_NOTIFICATION_ACTIVITY", null).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_ICON", icon).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_WEAR_NOTIFICATION_BACKGROUND", null).apply();
            }

            // Geo and beacons are stored as disabled on every save.
            PushPreferences.setGeoEnabled(context, false);

            PushPreferences.setBeaconEnabled(context, false);

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_REQUEST_PERMISSIONS", requestPermissions).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putStringSet("SHARED_PUBLIC_KEYS", publicKeys).apply();
            }

            if (!TextUtils.isEmpty(null) && PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_INBOX_UNAVAILABLE_MESSAGE", null).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_DEFAULT_GEO_XMPP", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_DEFAULT_BEACON_XMPP", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_NOTIFICATION_DOTS_ENABLED", notificationDotsEnabled).apply();
            }
        }

        /**
         * Writes push, location, beacon, batching, store-limit, server and user settings and
         * forces several feature flags to false. It then replaces the static connector with one
         * built from this context and, when push or in-app is enabled and eventListener is set,
         * installs that listener.
         */
        public void savePushSettings(Context context) {
            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("gcm_enabled", gcmEnabled).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("inapp_enabled", inappEnabled).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("low_power_geo", false).apply();
            }

            PushPreferences.setPromptTurnLocation(context, false);

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("low_power_beacons", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("fallback_sender_id", senderId).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                // location_check_timeout and location_update_timeout are stored as longs and
                // location_distance as a float. Readers must use the matching getter, because
                // SharedPreferences throws ClassCastException on a type mismatch.
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putLong("location_check_timeout", locationCheckTimeout).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putLong("location_update_timeout", locationUpdateTimeout).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("location_distance", locationDistance).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_SCAN_TIME", beaconScanTime).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_SCAN_INTERVAL", beaconScanInterval).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_FOREGROUND_TIMEOUT", beaconForegroundTimeout).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_FOREGROUND_SCAN", beaconForegroundScan).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_BACKGROUND_TIMEOUT", beaconBackgroundTimeout).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_BACKGROUND_SCAN", beaconBackgroundScan).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putFloat("SHARED_BEACON_EXIT_DELAY", beaconExitDelay).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_ATTRIBUTIONS_ENABLED", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_PROPERTY_TAG_BATCHING", tagBatching == 1).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_PROPERTY_IMP_BATCHING", impBatching == 1).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putInt("SHARED_TAG_STORE_LIMIT", tagStoreLimit).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putInt("SHARED_IMP_STORE_LIMIT", impStoreLimit).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putInt("SHARED_SESSION_STORE_LIMIT", sessionStoreLimit).apply();
            }

            PushPreferences.setServerUrl(serverUrl, context);

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("server_app_key", serverAppKey).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("shared_logs_enabled", sharedLogsEnabled).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_ENCRYPTED_MESSAGES_ENABLED", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("shared_log_intents_enabled", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_START_SESSION_ENABLED", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_START_FOREGROUND_SESSION_ENABLED", false).apply();
            }

            PushPreferences.saveMainActivity(context);

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_IMMEDIATE_PUSH_PROCESSING", false).apply();
            }

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_SHOW_FOREGROUND_NOTIFICATIONS", showForegroundNotifications).apply();
            }

            PushPreferences.setUserId(userId, context);

            if (PushPreferences.isContextUsable(context)) {
                context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putBoolean("SHARED_INBOX_FULLSCREEN", false).apply();
            }

            // Each call builds a fresh connector, and that constructor registers it as a lifecycle
            // listener; the connector it replaces stops listening.
            AppLifecycleTracker.getInstance().listeners.remove(PushConnector.instance);

            PushConnector.instance = new PushConnector(context, null);

            // With push and in-app both disabled, or with no eventListener, the existing listener
            // is kept.
            if (gcmEnabled || inappEnabled) {
                if (eventListener == null) return;

                PushConnector.listener = eventListener;
            }
        }
    }

    /**
     * Lifecycle callbacks that drive the connector. Creation saves settings and initialises the
     * connector once. Start and stop keep the set of started activities and report foreground and
     * background to AppLifecycleTracker listeners. Resume and pause attach and detach the popup
     * manager, event bus, message receiver and session. Destruction reports application stop once
     * no created activity remains.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Saves inbox settings, and on API 33 and later may prompt for notifications, on every
         * creation. Saving push settings and initialising ConnectionManager run only until
         * appInitialised is set, or again while instance is null. A sender id string resource in
         * the package replaces the stored sender id when the two differ.
         */
        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            String msg = "onActivityCreated" +
                    "\nActivityName\t:\t" +
                    activity.getLocalClassName() +
                    "\ntask\t:\t" + activity.getTaskId();

            // Excluded activities skip everything here, including trackCreated.
            if (excludedActivities != null && excludedActivities.contains(activity.getClass().getSimpleName())) {
                Logger.logInfo(LOG_TAG, msg + "\nThis activity is excluded from GalroRen");

                return;
            }

            Logger.logInfo(LOG_TAG, msg);

            // A null pendingConfig makes the next line throw NullPointerException, so it must be
            // set before any non-excluded activity is created.
            PushConfig config = PushConnector.pendingConfig;

            config.saveInboxSettings(activity);

            // On API 33 and later, the notification permission prompt depends on requestPermissions
            // and uses request code 22 with the default notification texts.
            if (config.requestPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionRequester requester = new PermissionRequester();

                requester.requestPermissions(
                        activity,
                        22,
                        PermissionRequester.notificationPermissions,
                        defaultNotificationTitle,
                        defaultNotificationMessage);
            }

            try {
                // getIdentifier returns 0 when the package has no such string, which leaves the
                // stored sender id as it is. Any failure while reading it is only logged.
                if (activity.getResources().getIdentifier("gcm_defaultSenderId", "string", activity.getPackageName()) != 0) {
                    String jsonSenderId = activity.getResources().getString(activity.getResources().getIdentifier("gcm_defaultSenderId", "string", activity.getPackageName()));

                    if (!jsonSenderId.equals(PushPreferences.getSenderId(activity)) && PushPreferences.isContextUsable(activity)) {
                        SharedPreferences.Editor editor = activity.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();

                        editor.putString("sender_id", jsonSenderId);

                        editor.apply();
                    }
                }
            } catch (Exception e) {
                Logger.logInfo("TAG", "Set sender from JSON failed with error " + e.getMessage());
            }

            // With both instance and appInitialised set, the activity is only tracked and the
            // listener refreshed.
            if (instance != null && appInitialised) {
                AppLifecycleTracker.getInstance().trackCreated(activity);

                if (config.gcmEnabled || config.inappEnabled) {
                    if (config.eventListener == null) return;

                    if (instance != null) {
                        PushConnector.listener = config.eventListener;
                    }
                }
            } else {
                // savePushSettings runs before ConnectionManager.init and sets instance, which the
                // later callbacks dereference.
                config.savePushSettings(activity);

                ConnectionManager.getInstance().init(
                        activity,
                        config.tagBatching,
                        config.impBatching,
                        config.publicKeys,
                        config.tagStoreLimit,
                        config.impStoreLimit);

                // Here the session limit comes from the config. restoreConnector takes it from
                // preferences instead.
                SessionManager.sessionStoreLimit = config.sessionStoreLimit;

                appInitialised = true;

                AppLifecycleTracker.getInstance().trackCreated(activity);
            }

            instance = PushConnector.instance;
        }


        /**
         * Removes the activity from createdActivities, and when none remain, gives every
         * registered state listener onApplicationStop. The listener list is copied first, so
         * listeners can change it while they are being notified.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            String msg = "onActivityDestroyed" +
                    "\nActivityName\t:\t" + activity.getLocalClassName() +
                    "\ntask\t:\t" + activity.getTaskId();

            if (excludedActivities != null && excludedActivities.contains(activity.getClass().getSimpleName())) {
                Logger.logInfo(LOG_TAG, msg + "\nThis activity is excluded from GalroRen");

                return;
            }

            Logger.logInfo(LOG_TAG, msg);

            Logger.logInfo(LOG_TAG, "onDestroy");

            AppLifecycleTracker tracker = AppLifecycleTracker.getInstance();

            tracker.createdActivities.remove(activity);

            if (tracker.createdActivities.isEmpty()) {
                try {
                    if (tracker.listeners != null) {
                        for (AppLifecycleTracker.AppStateListener stateListener : new ArrayList<>(tracker.listeners)) {
                            if (stateListener != null) {
                                stateListener.onApplicationStop(activity);
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // listeners changed while notifying; skip this round
                }
            }
        }

        /**
         * Detaches the connector from the event bus, saves the popup state for this activity,
         * writes the finished session into the session log and, with beacons enabled, queues a
         * beacon entry. It then clears the activity state and the receiver, depending on API level
         * and multi-window mode.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            String msg = "onActivityPaused" +
                    "\nActivityName\t:\t" + activity.getLocalClassName() +
                    "\ntask\t:\t" + activity.getTaskId();

            if (excludedActivities != null && excludedActivities.contains(activity.getClass().getSimpleName())) {
                Logger.logInfo(LOG_TAG, msg + "\nThis activity is excluded from GalroRen");

                return;
            }

            Logger.logInfo(LOG_TAG, msg);

            Logger.logInfo(LOG_TAG, "onPause");

            // The event bus throws when asked to unregister an object that is not registered, so
            // this depends on the matching register in onActivityResumed.
            common.core.support.util.CommonHelpers.getEventBus().unregister(instance);

            if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity)) {
                InAppPopupManager popupManager = instance.popupManager;

                // currentId records the activity class the popup belonged to. processState
                // compares it on the next resume to decide whether to restore the popup.
                popupManager.currentId = activity.getClass().getName();

                popupManager.busy = false;

                WeakReference<Activity> activityRef = popupManager.activityRef;

                if (activityRef != null) {
                    activityRef.clear();
                }

                // The assignment keeps this activity's dialog in popupManager.dialog, which
                // onActivityStopped dismisses. popupVisible then records whether a shown popup
                // should come back, and in that case the message is kept so it can be shown again.
                if ((popupManager.dialog = popupManager.findDialog(activity)) != null) {
                    Logger.logInfo(PopupDialog.TAG, "pause function called from manager");

                    if (PopupDialog.isShown()) {
                        PopupDialog.showAgain = true;
                    } else {
                        PopupDialog.showAgain = false;
                        PopupDialog.initialised = false;
                    }

                    if (InAppPopupManager.popupVisible = PopupDialog.showAgain) {
                        popupManager.message = PopupDialog.message;
                    }
                }

                common.core.support.util.CommonHelpers.getEventBus().unregister(instance.popupManager);
            }

            // store the finished session
            Context applicationContext = activity.getApplicationContext();

            // The log is keyed by start time in seconds. When it holds more entries than the
            // limit, the oldest key is dropped before this session is added. Example: with a limit
            // of 1000, a log of 1000 grows to 1001, and a log of 1001 loses its oldest entry and
            // returns to 1001.
            SortedMap sessions = SessionManager.loadSessionLog(SessionManager.contextRef = new WeakReference<>(applicationContext));

            if (sessions.size() > SessionManager.sessionStoreLimit) {
                sessions.remove(new TreeSet(sessions.keySet()).first());
            }

            JSONObject session = new JSONObject();

            try {
                // sessionStartTime is in milliseconds, like currentTimeMillis, and both values are
                // stored in whole seconds. Example: a session that started 90,500 ms before this
                // pause gets a length of 90.
                session.put("start", SessionManager.sessionStartTime / 1000L);
                session.put("length", (System.currentTimeMillis() - SessionManager.sessionStartTime) / 1000L);
                session.put("user_id", PushPreferences.getUserId(applicationContext));

                // user_tmp marks a session whose user id is non-empty but differs from the
                // registered user id.
                if (!PushPreferences.getUserId(applicationContext).equals(PushPreferences.getRegisteredUserId(applicationContext)) && !PushPreferences.getUserId(applicationContext).equals("")) {
                    session.put("user_tmp", "1");
                }
            } catch (JSONException e) {
                Logger.logException(SessionManager.logTag, e);
            }

            // A second session that starts in the same second replaces the first under the same
            // key.
            sessions.put(SessionManager.sessionStartTime / 1000L, session.toString());

            SessionManager.runSessionTask(SessionManager.contextRef, sessions, null, null, 0);

            // With beacons enabled, each pause queues one entry with an empty BeaconKey and
            // flushes the controller's queue at once.
            if (PushPreferences.isBeaconEnabled(activity)) {
                BeaconServiceController controller = BeaconServiceController.getInstance();

                controller.pending.add(Pair.create(Integer.valueOf(2), new BeaconKey("", null, null)));

                controller.flushQueue();
            }

            // Before API 24, every pause clears the activity state and releases the receiver. From
            // API 24, a paused activity in multi-window mode stays marked active, and the receiver
            // is released in onActivityStopped instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                PushPreferences.setActivityState(false, activity);

                if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity)) {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(instance.messageReceiver);

                    instance.messageReceiver = null;
                }
            } else {
                if (!activity.isInMultiWindowMode())
                    PushPreferences.setActivityState(false, activity);
            }

            paused = true;
        }

        /**
         * Runs most of the per-screen setup, in order. It applies a pending launch intent, ensures
         * notification channels exist, restores or resets popups, refreshes a stale inbox, takes
         * the activity context, and registers the event bus and a new message receiver after
         * processing queued intents. It then starts the session, processes the activity's own
         * intent, sends a pending session_start, resets beacons, marks the intent as used and
         * generates any missing keys.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            String msg = "onActivityResumed" +
                    "\nActivityName\t:\t" +
                    activity.getLocalClassName() +
                    "\ntask\t:\t" + activity.getTaskId();

            if (excludedActivities != null && excludedActivities.contains(activity.getClass().getSimpleName())) {
                Logger.logInfo(LOG_TAG, msg + "\nThis activity is excluded from GalroRen");

                return;
            }

            Logger.logInfo(LOG_TAG, msg);

            // A launch intent with a push message becomes the activity's intent, so the later
            // processIntent call handles it. One from the inbox replays a click. Either way the
            // launch intent is consumed here.
            if (PushPreferences.launchIntent != null) {
                if (PushPreferences.launchIntent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message"))
                    activity.setIntent(PushPreferences.launchIntent);

                if (PushPreferences.launchIntent.hasExtra("new_intent_from_inbox"))
                    instance.handleMockActivityResult(PushPreferences.launchIntent);

                PushPreferences.launchIntent = null;
            }

            Logger.logInfo(LOG_TAG, "onResume");

            // On API 26 and later, channels are created when the app does not use its own channel
            // and the channel matching the dots setting is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !PushPreferences.isUsingOwnNotificationChannel(activity) &&
                    (PushPreferences.isNotificationDotsEnabled(activity) ? !NotificationChannels.hasChannel(activity, "xp_default_channel") : !NotificationChannels.hasChannel(activity, "xp_nd_channel"))) {
                NotificationChannels.createChannels(activity);
            }

            if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity)) {
                // set activity before processing the state
                instance.popupManager.activityRef = new WeakReference<>(activity);

                boolean handled = false;

                // On API 24 and later, a change in multi-window state while a popup is initialised
                // drops the queued popups, marks the popup not visible and skips processState.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    boolean currentMultiWindow = activity.isInMultiWindowMode();

                    if (InAppPopupManager.popupInitialized) {
                        if (lastMultiWindow != currentMultiWindow) {
                            // The user has changed multi window state
                            InAppPopupManager.popupVisible = false;

                            instance.popupManager.pendingTasks = new LinkedList<>();

                            lastMultiWindow = currentMultiWindow;

                            handled = true;
                        }
                    }
                }

                if (!handled) processState(activity);

                common.core.support.util.CommonHelpers.getEventBus().register(instance.popupManager);

                // A popup left pending by a replayed click is queued now. If a popup is already
                // initialised, only that flag is cleared, and the pending message is dropped with
                // the rest.
                if (instance.fromMock && instance.pendingInappMessage != null) {
                    try {
                        Message message = instance.pendingInappMessage;

                        // getString throws when the JSON has no string inapp field. The catch then
                        // logs it, and the message is queued unchanged.
                        String InAppUrl = new JSONObject(message.toJson()).getString("inapp");

                        String search = "&url=";

                        // Everything after "&url=" is decoded and then encoded again, so the
                        // target ends up encoded exactly once. For example, "a%20b" becomes "a b"
                        // and then "a+b". Content without "&url=" is left as it is.
                        int index = InAppUrl.contains(search) ? InAppUrl.indexOf(search) + search.length() : InAppUrl.length();

                        String initial = URLDecoder.decode(InAppUrl.substring(index), "utf-8");

                        String fixed = URLEncoder.encode(initial, "utf-8");

                        InAppUrl = InAppUrl.substring(0, index) + fixed;

                        instance.pendingInappMessage.setInapp(InAppUrl);
                    } catch (Exception e) {
                        Logger.logInfo(LOG_TAG, e.toString());
                    }

                    if (!InAppPopupManager.popupInitialized) {
                        instance.popupManager.enqueue(instance.pendingInappMessage);
                    } else {
                        InAppPopupManager.popupInitialized = false;
                    }

                    instance.fromMock = false;

                    instance.pendingInappMessage = null;
                }
            }

            // The inbox activity never becomes activityContext, so the connector keeps pointing at
            // the previous activity while the inbox is shown.
            if (!activity.getClass().getName().equals(InboxActivity.class.getName())) {
                instance.activityContext = new WeakReference<Context>(activity);
            }

            // This register is paired with the unregister in onActivityPaused.
            common.core.support.util.CommonHelpers.getEventBus().register(instance);

            if (instance.inboxRefreshPending && PushPreferences.isInboxEnabled(instance.activityContext.get())) {
                boolean needsUpdate = false;

                if (PushPreferences.isContextUsable(instance.activityContext.get())) {
                    SharedPreferences sharedPrefs = instance.activityContext.get().getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
                    Long lastInboxUpdate = sharedPrefs.getLong("SHARED_INBOX_LAST_UPDATED", 0);
                    long invalidationInterval = PushPreferences.isContextUsable(instance.activityContext.get())
                            ? instance.activityContext.get().getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getLong("SHARED_INBOX_INVALIDATION_INTERVAL", Durations.THREE_DAYS_SECONDS.longValue())
                            : Durations.THREE_DAYS_SECONDS.longValue();

                    // Example: a last update at 1,000 s with an interval of 600 s is stale once
                    // the clock passes 1,600 s. A missing value reads as 0, so an inbox that was
                    // never updated is always stale. The debug flag forces the refresh regardless.
                    if ((lastInboxUpdate + invalidationInterval < System.currentTimeMillis() / 1000) || (lastInboxUpdate > System.currentTimeMillis() / 1000)) {
                        needsUpdate = true;
                    }
                }

                // Inbox needs updating if the invalidation interval has passed or if the last updated date is in the future
                if (needsUpdate || (PushPreferences.isContextUsable(instance.activityContext.get())
                        ? instance.activityContext.get().getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("SHARED_DEBUG_ENABLED", false)
                        : false)) {
                    ConnectionManager connectionManager = ConnectionManager.getInstance();

                    connectionManager.taskQueue.offer(connectionManager.new InboxTask(instance.activityContext.get()));

                    connectionManager.processPendingRequests();
                }
            }

            // Cleared even when the inbox was disabled or still fresh, so only the first resume
            // after an application start checks.
            instance.inboxRefreshPending = false;

            if (instance.badgeRefreshRequested) instance.showInboxIfNeeded(activity);

            instance.badgeRefreshRequested = false;

            PushPreferences.setActivityState(true, activity);

            PushPreferences.saveMainActivity(activity);

            // The receiver is rebuilt on every resume, and the previous one is unregistered first,
            // so at most one stays registered.
            if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity)) {
                if (instance.messageReceiver != null) {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(instance.messageReceiver);
                }

                IntentFilter filteredActions = new IntentFilter();

                instance.messageReceiver = new MessageReceiver(instance);

                // Queued intents are processed against the message action before the new receiver
                // is registered.
                while (messageQueue.size() > 0) {
                    Logger.logInfo(LOG_TAG, "Processing message queue");

                    instance.processIntent(messageQueue.poll(), "ie.nordavex.extremepush.action_message");
                }

                filteredActions.addAction("ie.nordavex.extremepush.action_message");

                filteredActions.addAction("ie.nordavex.extremepush.register_on_server_please");

                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(instance.messageReceiver, filteredActions);
            }

            paused = false;

            SessionManager.startSession(activity.getApplicationContext());

            // The activity's own intent is checked on every resume. The stored notification id
            // stops it acting twice, and the already-used marker added below stops it being
            // reported to the listener again.
            if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity))
                instance.processIntent(activity.getIntent(), "is_intent_from_notification");

            if (sessionStartPending) {
                Logger.logInfo(LOG_TAG, "sessionStart flag true, so sending sessionStart event");

                ConnectionManager connectionManager = ConnectionManager.getInstance();

                // session_start goes out once per raise of the flag, with empty extra fields.
                connectionManager.taskQueue.offer(connectionManager.new EventHitTask(connectionManager.appContext, "session_start", "", ""));

                connectionManager.processPendingRequests();

                sessionStartPending = false;
            }

            // The beacon controller is stopped and given the application context and a new Handler
            // bound to this thread's looper.
            if (PushPreferences.isBeaconEnabled(activity)) {
                BeaconServiceController controller = BeaconServiceController.getInstance();

                controller.stop();

                controller = BeaconServiceController.getInstance();

                controller.context = new WeakReference<>(activity.getApplicationContext());

                controller.handler = new Handler();
            }

            // Marks the intent so that later processIntent calls on it do not report it to the
            // listener again.
            activity.getIntent().putExtra("GalroRenAlreadyUsed", true);

            if (GeofenceManager.pendingRestart) {
                GeofenceManager.pendingRestart = false;

                GeofenceManager.getInstance().startMonitoring();
            }

            // Keys are generated on resume whenever either stored key is empty. generateKeyPair
            // still does nothing unless encrypted messages are enabled.
            if (TextUtils.isEmpty(PushPreferences.getPushPrivate(activity.getApplicationContext())) || TextUtils.isEmpty(PushPreferences.getPushPublic(activity.getApplicationContext()))) {
                instance.generateKeyPair();
            }
        }

        // Restores or resets the in-app popup of the resumed activity, then shows the next queued popup
        private void processState(Activity activity) {
            // restored ends true when the resumed activity is the class the popup was paused in,
            // and its popup is still attached, was not visible, is busy or has no message, or has
            // been shown again. Any other case resets the dismissed state. Either way the saved
            // message is cleared and the next queued popup is offered.
            InAppPopupManager popupManager = instance.popupManager;

            boolean restored = false;

            // A different activity class, or no recorded class at all, always leads to the reset.
            if (TextUtils.equals(popupManager.currentId, activity.getClass().getName())) {
                if (InAppPopupManager.popupVisible) {
                    InAppPopupManager.popupVisible = false;

                    PopupDialog currentPopupDialog = popupManager.findDialog(activity);

                    if (currentPopupDialog != null) {
                        popupManager.busy = true;

                        restored = true;
                    } else {
                        Message msg = popupManager.message;

                        if (msg == null || popupManager.busy) {
                            restored = true;
                        } else {
                            popupManager.busy = true;

                            // When a popup is already initialised, restored stays false, so the
                            // reset below also clears the busy flag that was just set.
                            if (!InAppPopupManager.popupInitialized) {
                                popupManager.showPopup(activity, msg, true);

                                restored = true;
                            }
                        }
                    }
                } else {
                    restored = true;
                }
            }

            if (!restored) {
                Activity dialogActivity = popupManager.activityRef.get();

                PopupDialog.markDismissed();

                InAppPopupManager.popupVisible = false;

                popupManager.busy = false;
            }

            popupManager.message = null;

            popupManager.showNext();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

        }

        /**
         * Sets up the inbox badge and button on every start, applies a launch intent on API 24 and
         * later, reports foreground when this is the first started activity, and runs a startup
         * task for the static connector.
         */
        @Override
        public void onActivityStarted(final Activity activity) {
            String msg = "onActivityStarted" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();

            if (excludedActivities != null && excludedActivities.contains(activity.getClass().getSimpleName())) {
                Logger.logInfo(LOG_TAG, msg + "\nThis activity is excluded from GalroRen");

                return;
            }

            Logger.logInfo(LOG_TAG, msg);

            // findViewById returns null when the layout has no badge, and updateBadgeView ignores
            // a null view. onCreate has already run before onStart, so the content view is
            // normally set.
            final TextView badgeTextView = (TextView) activity.findViewById(R.id.xp_inbox_badge);

            instance.updateBadgeView(badgeTextView);

            ImageButton inboxButton = (ImageButton) activity.findViewById(R.id.xp_inbox_button);

            PushConnector connector = instance;

            if (inboxButton != null && connector.activityContext.get() != null) {
                Resources resources = connector.activityContext.get().getResources();

                // The stored icon name is looked up as a drawable and then as a mipmap, and
                // separately as a colour used to tint the button. A name that matches none of
                // these leaves the button as laid out.
                if (PushPreferences.getInboxIcon(connector.activityContext.get()) != null) {
                    int identifier = resources.getIdentifier(PushPreferences.getInboxIcon(connector.activityContext.get()), "drawable",
                            connector.activityContext.get().getPackageName());

                    if (identifier == 0) {
                        identifier = resources.getIdentifier(PushPreferences.getInboxIcon(connector.activityContext.get()), "mipmap",
                                connector.activityContext.get().getPackageName());
                    }

                    if (identifier != 0) {
                        inboxButton.setImageResource(identifier);
                    }

                    int colorIdentifier = resources.getIdentifier(PushPreferences.getInboxIcon(connector.activityContext.get()), "color",
                            connector.activityContext.get().getPackageName());

                    if (colorIdentifier != 0) {
                        inboxButton.setColorFilter(resources.getColor(colorIdentifier));
                    }
                }

                inboxButton.setOnClickListener(new InboxButtonClickListener(connector, new WeakReference<>(activity)));
            }

            // On API 24 and later, a launch intent without a push message is treated as a replayed
            // inbox click. Because start comes before resume, the intent is consumed here and
            // onActivityResumed then sees none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (PushPreferences.launchIntent != null) {
                    if (PushPreferences.launchIntent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")) {
                        activity.setIntent(PushPreferences.launchIntent);
                    } else {
                        instance.handleMockActivityResult(PushPreferences.launchIntent);
                    }

                    PushPreferences.launchIntent = null;
                }

            }

            PushConnector startedConnector = instance;

            Logger.logInfo(LOG_TAG, "onStart");

            AppLifecycleTracker tracker = AppLifecycleTracker.getInstance();

            // Foreground is reported before the activity is added, so it fires only when no
            // activity was started.
            if (tracker.startedActivities.isEmpty()) {
                try {
                    if (tracker.listeners != null) {
                        for (AppLifecycleTracker.AppStateListener stateListener : new ArrayList<>(tracker.listeners)) {
                            if (stateListener != null) {
                                stateListener.onApplicationForeground(activity);
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // listeners changed while notifying; skip this round
                }
            }

            tracker.startedActivities.add(activity);

            if (instance != null) {
                // A new task is built on each start, and any exception from starting it is only
                // logged.
                AsyncTask task = new StartupTask(startedConnector, new WeakReference<>(activity));

                try {
                    task.execute(new Void[0]);
                } catch (Exception e) {
                    Logger.logInfo(LOG_TAG, "Error executing task: " + e.getMessage());
                }
            }
        }

        /**
         * Removes the activity from the started set and reports background when the set becomes
         * empty. On API 24 and later, a stop that follows a pause clears the activity state and
         * releases the receiver. Then any dialog entry recorded for this activity is dropped and
         * the current dialog is dismissed.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            String msg = "onActivityStopped" +
                    "\nActivityName\t:\t" +
                    activity.getLocalClassName() +
                    "\ntask\t:\t" + activity.getTaskId();

            if (excludedActivities != null && excludedActivities.contains(activity.getClass().getSimpleName())) {
                Logger.logInfo(LOG_TAG, msg + "\nThis activity is excluded from GalroRen");

                return;
            }

            Logger.logInfo(LOG_TAG, msg);

            Logger.logInfo(LOG_TAG, "onStop");

            AppLifecycleTracker tracker = AppLifecycleTracker.getInstance();

            tracker.startedActivities.remove(activity);

            if (tracker.startedActivities.isEmpty()) {
                try {
                    if (tracker.listeners != null) {
                        for (AppLifecycleTracker.AppStateListener stateListener : new ArrayList<>(tracker.listeners)) {
                            if (stateListener != null) {
                                stateListener.onApplicationBackground(activity);
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // listeners changed while notifying; skip this round
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (paused) {
                    PushPreferences.setActivityState(false, activity);

                    if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity)) {
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(instance.messageReceiver);

                        instance.messageReceiver = null;
                    }
                }
            }

            // Reset so that a later stop without a fresh pause does not repeat the release.
            paused = false;

            if (PushPreferences.isGcmEnabled(activity) || PushPreferences.isInappEnabled(activity)) {
                InAppPopupManager popupManager = instance.popupManager;

                Pair<WeakReference<Activity>, PopupDialog> match = null;

                // Entries are matched by activity identity. An entry whose activity was collected
                // never matches, because equals(null) is false.
                for (Pair<WeakReference<Activity>, PopupDialog> dialogPair : popupManager.activityDialogs) {
                    Activity dialogActivity = dialogPair.first.get();

                    Logger.logInfo(InAppPopupManager.class.getSimpleName(), activity.getClass().getName());

                    if (activity.equals(dialogActivity)) {
                        match = dialogPair;
                        break;
                    }
                }

                if (match != null) {
                    // Removed after the loop, since removing during the for-each would throw
                    // ConcurrentModificationException.
                    popupManager.activityDialogs.remove(match);

                    PopupDialog matchedDialog = match.second;
                }

                PopupDialog currentDialog = popupManager.dialog;

                // The dialog stored in onActivityPaused is dismissed here even when it was
                // showing. The message saved at pause is what lets processState show it again on
                // the next resume.
                if (currentDialog != null) {
                    Logger.logInfo(PopupDialog.TAG, "dismiss function called from manager");

                    currentDialog.popupWindow.dismiss();

                    popupManager.dialog = null;

                    PopupDialog.markDismissed();
                }
            }
        }

    }
}
