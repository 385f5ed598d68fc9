package ie.nordavex.extremepush.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.connection.ConnectionManager;
import app.push.connection.PushMessageReceiver;
import app.push.core.PushPreferences;
import galroren.core.PushConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCM's entry: a message the SDK sent (its data carries the "galroren" key that PushParser looks
 * for) goes the way of the pushes in a server reply, through PushMessageReceiver (in-app, native
 * in-app, or a notification unless the app is in front with foreground notifications off); other
 * messages are the app's. A new token is stored and sent in a device update. The SDK is restored
 * first, as the app's process may have been started for the message.
 */
public class XPFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!remoteMessage.getData().containsKey("galroren")) return;
        PushConnector.PushConfig.restoreConnector(getApplicationContext());
        try {
            JSONObject reply = new JSONObject().put("code", "200").put("message", "fcm")
                    .put("pushes", new JSONArray().put(new JSONObject(remoteMessage.getData())));
            new PushMessageReceiver(getApplicationContext(), null, null).onSuccess(200, reply.toString());
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
    }

    @Override
    public void onNewToken(String token) {
        PushPreferences.setRegistrationIid(token, getApplicationContext());
        PushConnector.PushConfig.restoreConnector(getApplicationContext());
        ConnectionManager.getInstance().queuePendingTags(getApplicationContext());
    }
}
