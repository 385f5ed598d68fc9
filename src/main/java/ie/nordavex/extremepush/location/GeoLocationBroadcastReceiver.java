/*
 * Routes location intents by action. Country lookups go to GeoLocationService; the rest go to
 * handle, which is static so GeoLocationService can reuse it. A location check either refreshes
 * the fix when the device leaves its surrounding geofence or stores a new fix and re-centres the
 * geofence; a geofence transition queues a hit or exit task per triggering location and sends them
 * together.
 */
package ie.nordavex.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import app.location.GeofenceManager;
import app.location.LocationManager2;
import app.push.connection.ConnectionManager;
import app.push.core.Logger;

/**
 * Receives location updates and geofence transitions from O on: "location_check" (fixes and the
 * exit of the geofence around the device) re-centres that geofence and checks locations;
 * "geofence_transition" (the server's locations) sends the hit or exit of each location;
 * "location_update" goes to GeoLocationService for the country.
 */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "GeoLocationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(TAG, "Received " + intent.getAction());
        if ("location_update".equals(intent.getAction())) {
            try {
                context.startService(new Intent(intent).setClass(context, GeoLocationService.class));
            } catch (IllegalStateException e) {
                Logger.logInfo(TAG, "Location service not started in background");
            }
        } else {
            handle(context, intent);
        }
    }

    public static void handle(Context context, Intent intent) {
        // Null when the intent carries no geofencing data, so location_check then falls through to
        // the LocationResult check.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if ("location_check".equals(intent.getAction())) {
            // The exit check comes first, so a geofence exit is never read as a location result.
            if (event != null && !event.hasError() && event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // The device left the circle around the last fix: a fresh fix re-centres it.
                if (LocationManager2.client == null) {
                    LocationManager2.getInstance().initClient(context);
                }
                LocationManager2.getInstance().fetchLastLocation(true);
            } else if (LocationResult.hasResult(intent)) {
                LocationResult result = LocationResult.extractResult(intent);
                // Stored before the geofence is added, so the new circle is centred on this fix.
                LocationManager2.lastLocation = result.getLastLocation();
                GeofenceManager.addGeofence(result.getLastLocation());
            }
        } else if ("geofence_transition".equals(intent.getAction()) && event != null) {
            // Without triggering geofences there is no request id to report, so nothing is queued.
            if (event.hasError() || event.getTriggeringGeofences() == null) {
                Logger.logInfo(TAG, "Geofence error " + event.getErrorCode());
                return;
            }
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            for (Geofence geofence : event.getTriggeringGeofences()) {
                // Any transition other than exit, such as enter, is sent as a hit.
                if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    connectionManager.taskQueue.offer(connectionManager.new LocationExitTask(context, geofence.getRequestId(), event.getTriggeringLocation()));
                } else {
                    connectionManager.taskQueue.offer(connectionManager.new LocationHitTask(context, geofence.getRequestId(), event.getTriggeringLocation()));
                }
            }
            // One send for all tasks queued by this event.
            connectionManager.processPendingRequests();
        }
    }
}
