package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import app.push.connection.ConnectionManager;
import app.push.core.PushPreferences;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;

/**
 * Target of notification and action clicks: hands the click intent to PushConnector (as the launch
 * intent its lifecycle callbacks consume) and brings the app's activity to the front. An action
 * click also clears its notification (only a click on the notification itself auto-cancels it),
 * reports the button at the server and puts the button's url and deeplink in the message's place,
 * as PushConnector.sendMessageResponse does for the listener. NotificationOnClickHandlerService
 * hands its click intent over in the "mIntent" extra.
 */
public class OnclickPushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent click = getIntent().hasExtra("mIntent") ? (Intent) getIntent().getParcelableExtra("mIntent") : getIntent();
        Message message = click.getParcelableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        String button = click.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
        if (message != null && message.actions != null && button != null && click == getIntent()) {
            NotificationManagerCompat.from(this).cancel(Integer.parseInt(message.id.length() >= 9 ? message.id.substring(message.id.length() - 9) : message.id));
            ConnectionManager.getInstance().queueAction(this, message.id, button, 1, null, null, false);
            for (MessageAction action : message.actions) {
                if (button.equals(action.id)) {
                    message.url = action.url;
                    message.deeplink = action.deeplink;
                    message.inapp = null;
                }
            }
            click.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        }
        PushPreferences.launchIntent = click;
        String clickActivity = PushPreferences.getClickActivity(this);
        Intent intent = clickActivity != null ? new Intent().setClassName(this, clickActivity) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (click.getComponent() != null && click != getIntent()) intent = new Intent().setComponent(click.getComponent());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
