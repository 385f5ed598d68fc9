package ie.nordavex.extremepush.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.push.connection.ConnectionManager;
import app.push.core.Logger;
import galroren.core.PushConnector;
import ie.nordavex.extremepush.api.model.Message;

/**
 * Hears a push notification being cleared (PushNotifier's delete intent), which is reported at the
 * server as a dismiss: no open, secondary_open 1 (as the older NotificationOnClickHandlerService
 * tracked a dismissed action). Its static checks tell PushConnector whether beacons
 * (hasBluetoothLe) and location work (hasLocationPermission) can start.
 */
public class CoreBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("CoreBroadcastReceiver", "Received " + intent.getAction());
        Message message = intent.getParcelableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        if (!"ie.nordavex.extremepush.NOTIFICATION_CLEARED".equals(intent.getAction()) || message == null) return;
        PushConnector.PushConfig.restoreConnector(context.getApplicationContext());
        ConnectionManager.getInstance().queueAction(context.getApplicationContext(), message.id, null, null, 1, null, false);
    }

    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
