package ie.nordavex.extremepush.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.connection.ConnectionManager;
import app.push.connection.PushParser;
import app.push.core.PushNotifier;
import app.push.core.PushPreferences;
import ie.nordavex.extremepush.api.model.Message;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * FCM's entry: a received message is parsed and shown like the SDK's other pushes; a new token is
 * stored and sent in a device update.
 */
public class XPFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Message message = PushParser.parseMessage(new JSONObject(remoteMessage.getData()).toString(), new WeakReference<>(getApplicationContext()), false);
        if (message != null) PushNotifier.showPush(message, null, getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        PushPreferences.setRegistrationIid(token, getApplicationContext());
        ConnectionManager.getInstance().queuePendingTags(getApplicationContext());
    }
}
