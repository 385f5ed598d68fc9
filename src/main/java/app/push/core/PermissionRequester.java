/*
 * Asks an activity for runtime permissions, showing an explanatory dialog first when the system
 * says a rationale should be shown. requestPermissions marks SHARED_NOTIFICATION_REQUESTED in
 * gcmlib_pref on every call, whatever permissions are passed. It then requests only if the first
 * or second permission is not yet granted. The result arrives through the activity's permission
 * result callback with the given requestCode.
 */
package app.push.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequester {
    public static String logTag = "l";
    public static String[] notificationPermissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Two entries, matching the at most two permissions requestPermissions checks.
     */
    public static String locationPermissions[] = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * permissions must hold at least one entry; any past the second are requested but never
     * checked.
     */
    public void requestPermissions(final Activity activity, final int requestCode, final String permissions[], final String title, final String msg) {
        try {
            if (PushPreferences.isContextUsable(activity)) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
                editor.putBoolean("SHARED_NOTIFICATION_REQUESTED", true);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED || (permissions.length > 1 && ContextCompat.checkSelfPermission(activity, permissions[1]) != PackageManager.PERMISSION_GRANTED)) {
                // Either of the first two permissions needing a rationale shows the dialog; Not
                // now only cancels it, so no request is made until a later call.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])|| (permissions.length > 1 && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[1]))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    });
                    builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }
        } catch (NoSuchMethodError e)
        {
            // A NoSuchMethodError from the platform or support calls is logged instead of thrown,
            // so the call ends quietly.
            Logger.logInfo(logTag, e.getMessage());
        }

    }
}
