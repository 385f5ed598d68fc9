package ie.nordavex.extremepush.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ie.nordavex.extremepush.GCMIntentService;
import ie.nordavex.extremepush.StartupHelper;
import ie.nordavex.extremepush.core.PushSdk;
import ie.nordavex.extremepush.beacons.BeaconManager;
import ie.nordavex.extremepush.util.Logger;
import ie.nordavex.extremepush.util.SettingsUtil;

/**
 * Handles boot completion, the beacon service start broadcast and incoming push intents.
 * Push intents are handed on to GCMIntentService.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if(SettingsUtil.shouldInitOnBoot(context) && (!PushSdk.isInitialized())){
                PushSdk.init(context.getApplicationContext());
                PushSdk.getInstance().manager.start();
            }

            BeaconManager.getInstance().init(context);
            StartupHelper.onBoot(context);
            
            if(SettingsUtil.shouldStartBeacons(context)){
                BeaconManager.getInstance().start();
            }
        } else if(intent.getAction().equals("ie.nordavex.extremepush.BEACON_SERVICE_STARTED")) {
            Logger.log("GCMReceiver", intent.getAction());
            BeaconManager beaconManager = BeaconManager.getInstance();
            beaconManager.serviceStarted = true;
            beaconManager.onServiceStarted();
        } else {
            Logger.log("GCMReceiver", "received push");
            startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName())));
        }
    }
}
