/*
 * Shows a pushed Message in a non-cancelable alert dialog, reading it from the intent extra keyed
 * by this class's full name. A view button is added only when the message has a url, and its "um"
 * data value picks how that url is handled; either button finishes the activity, so it closes with
 * the dialog.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixtevex.spw.R;

import app.push.core.PushNotifier;
import galroren.core.DeeplinkHandler;
import galroren.core.PushConnector;
import ie.nordavex.extremepush.api.model.Message;

import java.lang.ref.WeakReference;

/**
 * This class acts as the notification dialog activity
 * (from the older SDK: a Message in the extra named after the class; its url is opened in the
 * browser, a "deeplink" url mode hands the url to the app's DeeplinkHandler)
 */
public class DisplayPushActivity extends Activity {

    private static final String TAG = DisplayPushActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = LayoutInflater.from(this).inflate(R.layout.display_push_message, null);
        TextView messageDesc = (TextView) view.findViewById(R.id.display_message_desc);
        // The extra must be present, since the message's fields are read below without a null
        // check.
        final Message message = getIntent().getParcelableExtra("ie.nordavex.extremepush.ui.DisplayPushActivity");
        messageDesc.setText(message.text);
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // only a button can close it and finish the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Push received").setCancelable(false).setView(view);
        if (!TextUtils.isEmpty(message.url)) {
            builder.setPositiveButton(R.string.push_dialog_view, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "outside", "inside" and any unknown or missing mode all open the url through
                    // PushNotifier.openUrl; only "deeplink" takes another route.
                    if(TextUtils.equals(message.data.get("um"), "outside")){
                        PushNotifier.openUrl(DisplayPushActivity.this, message.url);
                    } else if (TextUtils.equals(message.data.get("um"), "inside")) {
                        PushNotifier.openUrl(DisplayPushActivity.this, message.url);
                    } else if (TextUtils.equals(message.data.get("um"), "deeplink")) {
                        //TODO - deeplinking
                        String url = message.url;
                        // PushConnector.instance must be set by now; if no handler is registered,
                        // the url is not opened but the activity still finishes.
                        DeeplinkHandler handler = PushConnector.instance.deeplinkHandler;
                        if (handler != null) handler.open(url, new WeakReference<>(DisplayPushActivity.this));
                    } else {
                        PushNotifier.openUrl(DisplayPushActivity.this, message.url);
                    }
                    finish();
                }
            });
        }
        builder.setNegativeButton(R.string.push_dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

}
