package ie.nordavex.extremepush.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import app.push.connection.ConnectionManager;
import app.push.core.Logger;
import galroren.core.PushConnector;
import h.a.a.beacon.BeaconServiceController;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;

import java.lang.ref.WeakReference;

/**
 * Handles boot completion, the beacon service start broadcast and incoming push intents.
 * Push intents are handed on to XPFirebaseMessagingService. On boot the SDK is restored from its
 * stored settings (PushConfig.restoreConnector, which also starts beacons and geofences where
 * they are on and allowed) and its request queue runs.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if(PushConnector.instance == null){
                PushConnector.PushConfig.restoreConnector(context.getApplicationContext());
                ConnectionManager.getInstance().processPendingRequests();
            }

            BeaconServiceController.getInstance().context = new WeakReference<>(context.getApplicationContext());
            BeaconServiceController.getInstance().handler = new Handler(context.getMainLooper());
        } else if(intent.getAction().equals("ie.nordavex.extremepush.BEACON_SERVICE_STARTED")) {
            Logger.logInfo("GCMReceiver", intent.getAction());
            BeaconServiceController beaconManager = BeaconServiceController.getInstance();
            beaconManager.bound = true;
            beaconManager.flushQueue();
        } else {
            Logger.logInfo("GCMReceiver", "received push");
            startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), XPFirebaseMessagingService.class.getName())));
        }
    }
}
