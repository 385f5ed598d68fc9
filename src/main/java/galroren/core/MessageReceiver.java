package galroren.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.connection.HttpClientHolder;
import app.push.connection.RegistrationHandler;
import app.push.connection.RequestCallback;

/**
 * Local broadcasts while an activity is resumed: a push message is processed at once, and a
 * request to register again registers the device on the server.
 */
public class MessageReceiver extends BroadcastReceiver {
    public final PushConnector connector;

    public MessageReceiver(PushConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ie.nordavex.extremepush.register_on_server_please".equals(intent.getAction())) {
            Context appContext = context.getApplicationContext();
            HttpClientHolder.connect(appContext, new RequestCallback(appContext, new RegistrationHandler(appContext)));
        } else {
            connector.processIntent(intent, "ie.nordavex.extremepush.action_message");
        }
    }
}
