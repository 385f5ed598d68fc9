package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.push.core.PushPreferences;

/**
 * Target of notification and action clicks: hands the click intent to PushConnector (as the launch
 * intent its lifecycle callbacks consume) and brings the app's activity to the front.
 */
public class OnclickPushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushPreferences.launchIntent = getIntent();
        String clickActivity = PushPreferences.getClickActivity(this);
        Intent intent = clickActivity != null ? new Intent().setClassName(this, clickActivity) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
