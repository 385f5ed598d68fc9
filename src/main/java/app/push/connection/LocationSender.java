/*
 * Turns a server reply listing locations into Play services geofences that fire a broadcast on
 * enter and on exit. onSuccess stores the raw reply, parses and registers its locations, then
 * syncs beacon UUIDs from the same body; sendLocations can also be called directly with a parsed
 * list. The outcome of registration sets the fallback store: an empty string on success, and the
 * locations as JSON when the task fails or the call throws. The context is held weakly, so once it
 * is collected each entry point returns without doing anything.
 */
package app.push.connection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import app.push.core.Logger;
import app.push.core.PushPreferences;
import h.a.a.beacon.BeaconUuidSyncer;
import ie.nordavex.extremepush.api.model.LocationItem;
import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a locationsCheck reply (or a payload carrying locations or beacon UUIDs): the reply is
 * kept as the old locations, its locations become geofences and its beacon UUIDs are synced.
 * Locations that could not be registered are kept as fallback locations.
 */
public class LocationSender implements ResultListener2 {
    public final WeakReference<Context> contextRef;

    public LocationSender(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, String responseBody) {
        Context context = contextRef.get();
        if (context == null) return;
        // The raw body is stored before parsing, so it is kept even when it yields no locations.
        PushPreferences.setOldLocations(context, responseBody);
        sendLocations(PushParser.parseLocations(responseBody, context));
        BeaconUuidSyncer.syncUuids(responseBody, context);
    }

    @Override
    public void onError(int statusCode, String error, Throwable exception) {
        Logger.logInfo(PushParser.TAG, "Location check failed: " + error);
    }

    public void sendLocations(ArrayList<LocationItem> locations) {
        Context context = contextRef.get();
        // An empty list returns before any geofencing call, so the fallback store is left as it
        // was.
        if (context == null || locations.isEmpty()) return;
        // INITIAL_TRIGGER_ENTER makes a geofence the device is already inside fire an enter right
        // after it is added.
        GeofencingRequest.Builder request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        for (LocationItem location : locations) {
            // The location id becomes the geofence request id, so a later reply with the same id
            // replaces that geofence rather than adding a second one.
            request.addGeofence(new Geofence.Builder().setRequestId(location.id)
                    .setCircularRegion(location.latitude, location.longitude, location.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        }
        Intent intent = new Intent(context, GeoLocationBroadcastReceiver.class).setAction("geofence_transition");
        // Request code 1 and the fixed action give the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT updates it in place; FLAG_MUTABLE lets the system add the transition
        // extras when it fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            LocationServices.getGeofencingClient(context).addGeofences(request.build(), pendingIntent)
                    .addOnSuccessListener(result -> PushPreferences.setFallbackLocations("", context))
                    .addOnFailureListener(e -> PushPreferences.setFallbackLocations(toJson(locations), context));
        } catch (Exception e) {
            // An exception thrown before any task exists leads to the same fallback as a failed
            // task.
            PushPreferences.setFallbackLocations(toJson(locations), context);
        }
    }

    /**
     * Only id, title, latitude, longitude and radius are written, under "locations". A JSON error
     * gives "", the same value a successful registration stores.
     */
    static String toJson(ArrayList<LocationItem> locations) {
        JSONArray array = new JSONArray();
        try {
            for (LocationItem location : locations) {
                array.put(new JSONObject().put("id", location.id).put("title", location.title).put("latitude", location.latitude)
                        .put("longitude", location.longitude).put("radius", location.radius));
            }
            return new JSONObject().put("locations", array).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
