/*
 * Handles taps that a push notification sends to this service and dispatches on the intent's
 * extras: carousel arrows, a tap on the notification body, or a tap on one of its action buttons.
 * The message arrives as a parcelable extra. Carousel taps move a per-message index in the static
 * PushNotifier.carouselIndexes map and rebuild the notification. Body taps and foreground-mode
 * buttons build an intent for the click activity, store it in the clickIntent field, and only then
 * call launchClickActivity, which reads that field. Button taps cancel the notification, may open
 * a url, deeplink or custom intent, and queue a click or dismiss event with ConnectionManager
 * before any url is opened.
 */
package ie.nordavex.extremepush;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.push.connection.ConnectionManager;
import app.push.core.Logger;
import app.push.core.PushNotifier;
import app.push.core.PushPreferences;
import galroren.core.DeeplinkHandler;
import galroren.core.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The older SDK's click handler: a carousel arrow steps the carousel (PushNotifier), a click
 * opens the click activity through OnclickPushActivity, and an action button clears its
 * notification, opens its url, starts its intent or brings the app to the front, and is reported
 * with ConnectionManager.queueAction (open 1 for a click, secondary_open 1 for a dismiss).
 */
public class NotificationOnClickHandlerService  extends Service {
    private static String LOG_TAG = NotificationOnClickHandlerService.class.getSimpleName();

    /**
     * Last intent built for the click activity; launchClickActivity reads it, so it must be
     * assigned first. The locals of the same name inside onStartCommand shadow it, hence the
     * explicit this.clickIntent writes.
     */
    Intent clickIntent;

    /**
     * Binding is not supported; the service is only started by intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The message is read from the extras under the key the notification intents use; with no
        // message there is nothing to handle and START_NOT_STICKY keeps the system from recreating
        // the service.
        Message message = intent.getExtras().getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        if (message == null) {
            return START_NOT_STICKY;
        }
        String actionId = null;
        // Any carouselButton value other than leftButton, ignoring case, counts as a right arrow.
        if(intent.hasExtra("carouselButton")){
            if(intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")){
                // A message with no stored index starts at 0, so a first left tap stores -1 and a
                // first right tap stores 1; the index is not bounded in this method.
                if(PushNotifier.carouselIndexes.get(message.id)==null){
                    PushNotifier.carouselIndexes.put(message.id,0);
                }
                PushNotifier.carouselIndexes.put(message.id,PushNotifier.carouselIndexes.get(message.id)-1);

            }else{
                if(PushNotifier.carouselIndexes.get(message.id)==null){
                    PushNotifier.carouselIndexes.put(message.id,0);
                }
                PushNotifier.carouselIndexes.put(message.id,PushNotifier.carouselIndexes.get(message.id)+1);
            }
            // The notification is rebuilt from the message resolved for the new carousel position;
            // no action is queued for arrow taps.
            Message message1 = PushNotifier.resolveCarouselDeeplink(message);
            PushNotifier.buildNotification(getApplicationContext(), message1, null, true);
        }else {
            // Without a clicked extra the tap is treated as a body tap, because actionId falls
            // back to the message id.
            if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                actionId = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            } else {
                actionId = message.id;
            }

            if (actionId.equalsIgnoreCase(message.id)) {
                String activityPackageName = getApplicationContext().getPackageName();
                // The stored click activity is replaced by the message's notifyintent value only
                // when Class.forName finds that class; an empty or unknown name keeps the stored
                // one.
                String activityName = PushPreferences.getClickActivity(this);
                if (message.data.containsKey("notifyintent")) {
                    String rawIntent = message.data.get("notifyintent");
                    if (!TextUtils.isEmpty(rawIntent)) {
                        try {
                            Class.forName(rawIntent);
                            activityName = rawIntent;
                        } catch (ClassNotFoundException e) {
                            Logger.logInfo(LOG_TAG, "Activity class not found: " + rawIntent);
                        }
                    }
                }

                Intent clickIntent;

                // With no activity name, a body tap launches nothing and queues no event here.
                if (!TextUtils.isEmpty(activityName)) {
                    clickIntent = new Intent();
                    clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                    clickIntent.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                    clickIntent.setClassName(activityPackageName, activityName);
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // An action unique to each message id keeps intents for different messages
                    // from comparing equal under Intent.filterEquals.
                    clickIntent.setAction("open activity" + message.id);
                    this.clickIntent = clickIntent;
                    launchClickActivity();
                }
            } else if (message.actions != null) {
                ArrayList<MessageAction> actions = message.actions;
                // Every action whose id matches actionId, ignoring case, is handled, so duplicate
                // ids run more than once.
                for (int i = 0; i < actions.size(); i++) {
                    if(actions.get(i).id.equalsIgnoreCase(actionId)) {
                        // Stays 1 only when no action (url, deeplink, foreground) was taken
                        Integer isDismiss = 1;
                        Integer isClick = null;

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                        // Delete notification (posted by PushNotifier under the id's last nine digits)
                        int notificationId = Integer.valueOf(message.id.length() >= 9 ? message.id.substring(message.id.length() - 9) : message.id);
                        // Cancel notification in notification bar.
                        // (also through the side channel on API 19 and lower)
                        notificationManager.cancel(null, notificationId);
                        actions.get(i).dismiss.equals("1");

                        Intent urlIntent = null;
                        // The literal string "null" marks an absent url; foreground-mode urls are
                        // not opened here but copied into the message further down.
                        if ((!actions.get(i).url.equals("null")) && (!actions.get(i).mode.equals("foreground"))) {
                            Logger.logInfo(LOG_TAG, "type = url");
                            String url = actions.get(i).url;
                            urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(url))));
                            // For non Activity context ( like Service ) we need to put the flag ACTIVITY_NEW_TASK
                            urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            isClick = 1;
                            isDismiss = null;
                        }
                        // A deeplink wins over a custom intent because of the else-if. It still
                        // counts as a click when no handler is registered and nothing opens.
                        if (!actions.get(i).deeplink.equals("null")) {
                            Logger.logInfo(LOG_TAG, "type = deeplink");
                            actions.get(i);
                            DeeplinkHandler deepLinkHandler = PushConnector.instance.deeplinkHandler;
                            if (deepLinkHandler != null) deepLinkHandler.open(actions.get(i).deeplink, PushConnector.instance.activityContext);
                            isClick = 1;
                            isDismiss = null;
                        }else if(actions.get(i).intent != null){
                            try{
                                JSONObject jsonData = actions.get(i).intent;
                                // The JSON must have an action string; if it is missing, the
                                // JSONException is caught below and the event stays a dismiss
                                // unless another path marks a click.
                                Intent actionIntent = new Intent(jsonData.getString("action"));
                                if (jsonData.has("data")) {
                                    actionIntent.setData(Uri.parse(jsonData.getString("data")));
                                }
                                if (jsonData.has("extraLong")) {
                                    // Each array element is an object whose keys all become
                                    // extras, so [{"a":1},{"b":2}] adds a=1 and b=2, and a
                                    // repeated key keeps the later value.
                                    JSONArray elong = jsonData.getJSONArray("extraLong");
                                    for (int j = 0; j < elong.length(); j++) {
                                        Iterator<?> keys = ((JSONObject) elong.get(j)).keys();
                                        while( keys.hasNext() ){
                                            String key = (String)keys.next();
                                            actionIntent.putExtra(key, ((JSONObject) elong.get(j)).getLong(key));
                                        }
                                    }
                                }
                                if (jsonData.has("extraString")) {
                                    JSONArray elong = jsonData.getJSONArray("extraString");
                                    for (int j = 0; j < elong.length(); j++) {
                                        Iterator<?> keys = ((JSONObject) elong.get(j)).keys();
                                        while( keys.hasNext() ){
                                            String key = (String)keys.next();
                                            actionIntent.putExtra(key, ((JSONObject) elong.get(j)).getString(key));
                                        }
                                    }
                                }
                                if (jsonData.has("type")) {
                                    actionIntent.setType(jsonData.getString("type"));
                                }
                                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Share intents go through a chooser, which also needs NEW_TASK
                                // because a service has no task to start it in.
                                if(jsonData.getString("action").equals("android.intent.action.SEND")){
                                    Intent choose = Intent.createChooser(actionIntent, "Share Url");
                                    choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(choose);
                                }else{
                                    startActivity(actionIntent);
                                }
                            }catch(JSONException | ActivityNotFoundException e){
                                // A bad intent definition or a missing target activity is only
                                // logged; the event is still queued.
                                Logger.logError(LOG_TAG,e.getMessage());
                            }
                        }
                        // Foreground buttons reopen the app: the action's url (double-decoded,
                        // unless it decodes to "null") and its deeplink are copied onto the
                        // message handed to the click activity.
                        if (actions.get(i).mode.equals("foreground")) {
                            String activityPackageName = getApplicationContext().getPackageName();
                            String activityName = PushPreferences.getClickActivity(this);
                            if(!URLDecoder.decode(URLDecoder.decode(actions.get(i).url)).equals("null")){
                                message.url = URLDecoder.decode(URLDecoder.decode(actions.get(i).url));
                            }
                            message.deeplink = actions.get(i).deeplink;

                            if (message.data.containsKey("notifyintent")) {
                                String rawIntent = message.data.get("notifyintent");
                                if (!TextUtils.isEmpty(rawIntent)) {
                                    try {
                                        Class.forName(rawIntent);
                                        activityName = rawIntent;
                                    } catch (ClassNotFoundException e) {
                                        Logger.logInfo(LOG_TAG, "Activity class not found: " + rawIntent);
                                    }
                                }
                            }

                            Intent clickIntent;

                            if (!TextUtils.isEmpty(activityName)) {

                                clickIntent = new Intent();
                                // The clicked action id lets the click activity tell a button tap
                                // from a body tap.
                                clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", actionId);
                                clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                                clickIntent.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                                clickIntent.setClassName(activityPackageName, activityName);
                                clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                clickIntent.setAction("open activity" + message.id);
                                this.clickIntent = clickIntent;
                                launchClickActivity();
                            }
                            // Counted as a click even when no activity name was found and nothing
                            // launched.
                            isClick = 1;
                            isDismiss = null;
                        }
                        // A pure dismiss is reported without an action id.
                        if(isDismiss != null && isDismiss == 1){
                            actionId = null;
                        }
                        // Track the action
                        ConnectionManager.getInstance().queueAction(this, message.id, actionId, isClick, isDismiss, null, false);
                        DeeplinkHandler deepLinkHandler = PushConnector.instance.deeplinkHandler;

                        // Open Internal Url
                        if(urlIntent != null)
                            startActivity(urlIntent);
                        // Close Panel
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }
            }
        }
            return START_NOT_STICKY;
    }

    /**
     * Wraps the stored click intent in the mIntent extra of OnclickPushActivity. NEW_TASK is
     * needed to start an activity from a service, and CLEAR_TASK clears any existing task for that
     * activity before it starts.
     */
    private void launchClickActivity() {
        Intent clickActivityIntent = new Intent(this,OnclickPushActivity.class);
        clickActivityIntent.putExtra("mIntent", this.clickIntent);
        clickActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(clickActivityIntent);
    }
}
