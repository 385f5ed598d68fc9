package ie.nordavex.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.core.Logger;

/**
 * Receives location updates and geofence transitions from O on. Only what the [Push core] callers
 * need is here; its location work is joined by [Location].
 */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("GeoLocationBroadcastReceiver", "Received " + intent.getAction());
    }
}
