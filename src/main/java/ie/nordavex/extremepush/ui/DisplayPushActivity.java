package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ie.nordavex.extremepush.ResourceIds;
import ie.nordavex.extremepush.ResourceLayouts;
import ie.nordavex.extremepush.ResourceStrings;
import ie.nordavex.extremepush.api.model.PushMessage;
import ie.nordavex.extremepush.util.UrlOpener;

/**
 * This class acts as the notification dialog activity
 */
public class DisplayPushActivity extends Activity {

    private static final String TAG = DisplayPushActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = LayoutInflater.from(this).inflate(ResourceLayouts.display_push_message, null);
        TextView messageDesc = (TextView) view.findViewById(ResourceIds.display_message_desc);
        final PushMessage message = getIntent().getParcelableExtra("ie.nordavex.extremepush.ui.DisplayPushActivity");
        messageDesc.setText(message.alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Push received").setCancelable(false).setView(view);
        if (!TextUtils.isEmpty(message.url)) {
            builder.setPositiveButton(ResourceStrings.push_dialog_view, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(TextUtils.equals(message.um, "outside")){
                        UrlOpener.openInBrowser(DisplayPushActivity.this, message.url);
                    } else if (TextUtils.equals(message.um, "inside")) {
                        UrlOpener.openInApp(DisplayPushActivity.this, message.url);
                    } else if (TextUtils.equals(message.um, "deeplink")) {
                        //TODO - deeplinking
                        String url = message.url;
                        UrlOpener.handleDeepLink();
                    } else {
                        UrlOpener.openInApp(DisplayPushActivity.this, message.url);
                    }
                    finish();
                }
            });
        }
        builder.setNegativeButton(ResourceStrings.push_dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

}
