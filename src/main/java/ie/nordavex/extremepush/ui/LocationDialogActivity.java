/*
 * Shows a one-off dialog using PushConnector's default location title and message.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import galroren.core.PushConnector;

/**
 * Asks the user to turn location on, and opens the location settings if they agree.
 */
public class LocationDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both buttons dismiss the dialog, and the dismiss listener finishes the activity, so no
        // empty screen is left behind after either choice or a back press.
        new AlertDialog.Builder(this)
                .setTitle(PushConnector.defaultLocationTitle)
                .setMessage(PushConnector.defaultLocationMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
