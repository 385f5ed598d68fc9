/*
 * Parses a server response that carries a pushes array into Message objects and routes each one.
 * Native in-app messages go to the inbox controller, and in-app messages without text or title go
 * out as a local broadcast. All others are reported as presented, then broadcast for immediate
 * processing, shown as a notification, or dropped, according to stored preferences. The Context is
 * held weakly, so handling stops quietly once it is collected.
 */
package app.push.connection;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.ResponseMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.sdk.InboxController;
import galroren.core.PushConnector;
import app.push.core.Logger;
import app.push.core.PushNotifier;
import app.push.core.PushPreferences;

/**
 * Receives a response with push messages, parses it and broadcasts the messages locally
 * or shows them as notifications.
 */
public final class PushMessageReceiver extends LogResponseHandler
{
    public static final String TAG = PushMessageReceiver.class.getSimpleName();
    
    public WeakReference<Context> contextRef;



    public PushMessageReceiver(Context context, String tag, String errorMessage)
    {
        super();
        this.contextRef = new WeakReference<>(context);
    }
    
    @Override
    public void onSuccess(int statusCode, String responseBody) {
        Logger.logInfo(TAG, "Received message:" + responseBody);
       
        WeakReference<Context> contextRef = this.contextRef;
        ResponseMessage parsedResponse;
        try {
            JSONObject json = new JSONObject(responseBody);
            Logger.logInfo(PushParser.TAG, json.toString());
            // Both code and message are required: if either is missing, the catch below discards
            // the whole response, including pushes that already parsed.
            String code = json.getString("code");
            String value = json.getString("message");
            ArrayList<Message> list = new ArrayList<>();
            JSONArray messageJSON = json.optJSONArray("pushes");
            if (messageJSON != null) {
                int length = messageJSON.length();
                // parseMessage gets fromThroughServer as true, so pushes without a galroren key
                // are kept rather than returned as null.
                for (int i = 0; i < length; i++) {
                    // A push that fails to parse (null) is skipped; the others are still handled.
                    Message parsed = PushParser.parseMessage(messageJSON.getJSONObject(i).toString(), contextRef, true);
                    if (parsed != null) list.add(parsed);
                }
            }
            parsedResponse = new ResponseMessage(code, value, list);
        } catch (JSONException | NullPointerException e) {
            Logger.logInfo(PushParser.TAG, e.toString());
            parsedResponse = null;
        }
        if (parsedResponse == null) {
            return;
        }
        // The context is read again after parsing; if it was collected meanwhile, no message is
        // delivered.
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }
        // The order of checks matters: the native flag wins even when inapp, text or title are
        // set, and only messages that match neither check are reported as presented.
        for (Message message : parsedResponse.getMessages()) {
            if (PushMessageReceiver.isForegroundInappNative(message)) {
                sendInappNativeMessage(message);
            } else if (PushMessageReceiver.isForegroundInapp(message)) {
                sendInapp(context, message);
            } else {
                PushConnector.instance.sendMessageResponse("push", message, "present", null);
                processMessage(context, message);
            }
        }
    }


    private static boolean isForegroundInapp(Message message) {
        // This needs an in-app URL with text and title both empty or null; for example, inapp set
        // with title "Sale" falls through to processMessage.
        return message.inapp != null && TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title);
    }



    private static boolean isForegroundInappNative(Message message) {
        // Only the exact value "1" under inapp_native in data selects the native path;
        // parseMessage sets data on every message it returns.
        return message.data.containsKey("inapp_native") && message.data.get("inapp_native").equals("1");
    }
    
    private void sendInapp(Context context, Message message) {
        Intent intent = new Intent("ie.nordavex.extremepush.action_message")
                        .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message)
                        .putExtra("inapp_message_broadcast", true);

        // The intent is added to PushConnector.messageQueue when no receiver takes the broadcast
        // (no activity resumed), so the next resume shows it; queued always, it showed again then.
        if (!LocalBroadcastManager.getInstance(context).sendBroadcast(intent)) PushConnector.messageQueue.add(intent);

        Logger.logInfo(TAG, "Local broadcast sent: in-app intent with action_message");
    }

    private void processMessage(Context context, Message message) {
        // A notification is shown whenever getActivityState is false or foreground notifications
        // are enabled; only an active state with them disabled enters this branch.
        if (PushPreferences.getActivityState(context) && !PushPreferences.isShowForegroundNotifications(context)) {
            // The state is already active here, so the immediate-processing setting alone decides:
            // off drops the message with no notification, on hands it to listeners in a broadcast
            // flagged for immediate processing.
            if (!PushPreferences.getActivityState(context) || !PushPreferences.isImmediatePushProcessing(context)) {
                return;
            }
            LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent("ie.nordavex.extremepush.action_message")
                            .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message)
                            .putExtra("ie.nordavex.extremepush.extras_immediate_processing", true);
            localBroadCastManager.sendBroadcast(intent);
            Logger.logInfo(TAG, "Local broadcast sent: notification intent with action_message");
            return;
        }
        PushNotifier.showPush(message, null, this.contextRef.get().getApplicationContext());
        Logger.logInfo(TAG, "Local broadcast not sent. Notification generated");
    }

    private void sendInappNativeMessage(Message message) {
        InboxController inboxController = PushConnector.instance.inboxController;
        // If PushConnector has no inbox controller, the native message is dropped.
        if (inboxController != null) {
            inboxController.handleNativeMessage(message);
        }
    }
}
