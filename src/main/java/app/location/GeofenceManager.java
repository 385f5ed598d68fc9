/*
 * Keeps a single exit geofence centred on the device's last known position and re-centres it each
 * time a new fix arrives. A fix from LocationManager2.fetchLastLocation goes to addGeofence.
 * addGeofence throttles a server location check, resends any fallback locations, stores the
 * position and registers the new geofence with the Play services geofencing client.
 * startMonitoring and startTracking set this going by asking for the last fix. State lives in
 * static fields shared by every caller: the geofence list, the time of the last update and a
 * restart flag.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import galroren.core.PushConnector;
import app.push.connection.ConnectionManager;
import app.push.connection.LocationSender;
import app.push.connection.PushParser;
import app.push.core.LocationPermissions;
import app.push.core.Logger;
import app.push.core.PushPreferences;

import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GeofenceManager{
  public static GeofenceManager instance;
  /**
   * addGeofence replaces this with a list holding exactly one geofence, and removeGeofence drops
   * the first entry; it is null until startMonitoring or addGeofence first runs.
   */
  public static ArrayList<Geofence> geofences;
  /**
   * Time of the last addGeofence call, in seconds since the epoch, used for its five-second
   * throttle; it is null before the first call.
   */
  public static Long lastUpdate;
  /**
   * Set to true by startMonitoring when location permission is missing.
   */
  public static boolean pendingRestart = false;

  public static GeofenceManager getInstance(){
    if(instance == null){
      instance = new GeofenceManager();
    }
    return instance;
  }

  public void startMonitoring(){
    try {
      // Stored old locations, if any, are passed to LocationSender.onSuccess as if they were the
      // body of an HTTP 200 response.
      if(PushPreferences.getOldLocations(PushConnector.appContext.get()) != null && !PushPreferences.getOldLocations(PushConnector.appContext.get()).equals("")) {
        LocationSender sender = new LocationSender(PushConnector.appContext.get());
        sender.onSuccess(HttpURLConnection.HTTP_OK, PushPreferences.getOldLocations(PushConnector.appContext.get()));
      }
      int geofenceCount = 0;
      if(geofences == null){
        geofences = new ArrayList<Geofence>();
      }else{
        geofenceCount = geofences.size();
      }

      // With no geofence yet, fetching the last location leads to addGeofence, which runs
      // asynchronously once a fix is available.
      if(geofenceCount == 0){
        LocationManager2.getInstance().fetchLastLocation(true);
      }

      if(!LocationPermissions.checkLocationPermission(PushConnector.appContext.get())){
        pendingRestart = true;
      }
    }
    catch (Exception e) {
      Logger.logInfo("LocationsCheckGeofence", "Failed to begin location monitioring");
    }
  }

  public void startTracking(Context context){
    try {
      if(PushPreferences.isGeoEnabled(context)){
        // The fused client is set up before the last fix is requested, because fetchLastLocation
        // reads the static client.
        LocationManager2.getInstance().initClient(context);
        LocationManager2.getInstance().fetchLastLocation(true);
      }

      if(!PushPreferences.isBeaconEnabled(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        BeaconLocationReceiver.getInstance().register(context);
      }
    }
    catch (Exception e) {
      Logger.logInfo("LocationsCheckGeofence", "failed to start location");
    }
  }

  /**
   * Removes only the first geofence, by request id, from the Play services client and then from
   * the local list. The local removal happens straight away and does not wait for the asynchronous
   * result.
   */
  public void removeGeofence(final WeakReference<Context> context){
    try {
      if(geofences != null && geofences.size() > 0){
        ArrayList<String> geosToRemove = new ArrayList<String>();
        geosToRemove.add(geofences.get(0).getRequestId());
        // When the caller's context is gone, the application context is used instead, with no
        // completion listener.
        if(context.get() != null){
          LocationServices.getGeofencingClient(context.get()).removeGeofences(geosToRemove).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              try {
                String result = (task.isSuccessful()) ? "Old locationsCheck geo removed" : "Old locationsCheck geo not removed";
                Logger.logInfo("LocationsCheckGeofence", result);
              }
              catch (Exception e) {
                Logger.logException("LocationsCheckGeofence", e);
              }
            }
          });
        }else{
          LocationServices.getGeofencingClient(PushConnector.appContext.get()).removeGeofences(geosToRemove);
        }
        geofences.remove(0);
      }
    }catch (Exception e) {
      Logger.logInfo("LocationsCheckGeofence", "Failed to begin replace geofences");
    }
  }

  public static void addGeofence(Location location){
    try {
      // The time is in seconds, so the throttle compares seconds. Example: with lastUpdate 100 and
      // now 104 the gap is 4, which is not above 5, so no check is queued; at 106 the gap is 6 and
      // a check is queued.
      Long timestamp = (System.currentTimeMillis() / 1000L);
      // only queue a location upload when the previous call was more than 5 seconds ago
      if(lastUpdate == null || timestamp - lastUpdate > 5){
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        Context context = PushConnector.appContext.get();
        // LocationCheckTask is an inner class of ConnectionManager, so it is created through that
        // instance before the queue is processed.
        connectionManager.taskQueue.offer(connectionManager.new LocationCheckTask(context, location));
        connectionManager.processPendingRequests();
      }
      // This is updated even when the check was skipped, so calls arriving less than five seconds
      // apart keep suppressing the upload.
      lastUpdate = timestamp;

      if(PushConnector.appContext.get() != null){
        // Locations saved as a fallback are parsed and resent on every call that has a usable
        // context, before the new position is stored.
        if(!TextUtils.isEmpty(PushPreferences.getFallbackLocations(PushConnector.appContext.get()))){
          LocationSender sender = new LocationSender(PushConnector.appContext.get());
          sender.sendLocations(PushParser.parseLocations(PushPreferences.getFallbackLocations(PushConnector.appContext.get()), PushConnector.appContext.get()));
        }
        PushPreferences.setLocation(location, PushConnector.appContext.get());
        // A fresh list replaces any previous one, so only this geofence, keyed by the fixed id
        // XP_Location_GEO, is held locally. Registering the same id with the client replaces the
        // earlier region.
        geofences = new ArrayList<Geofence>();
        // The radius in metres comes from stored preferences, and only an exit transition is
        // watched, so the region fires once the device moves that far from this fix.
        // INITIAL_TRIGGER_EXIT also fires at once if the device is already outside when the
        // geofence is added.
        geofences.add(new Geofence.Builder()
            .setRequestId("XP_Location_GEO")

            .setCircularRegion(location.getLatitude(), location.getLongitude(), PushPreferences.getLocationDistance(PushConnector.appContext.get()))
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build());

        // Create a geofencing request
        GeofencingRequest request = new GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
            .addGeofences(geofences)
            .build();

        // This uses the same receiver, action and request code 0 as the location_check intent in
        // LocationManager2.scheduleLocationChecks on API 26 and above, so with FLAG_UPDATE_CURRENT
        // both resolve to one PendingIntent. FLAG_MUTABLE lets Play services add the geofence
        // event to it.
        Intent broadcastIntent = new Intent(PushConnector.appContext.get(), GeoLocationBroadcastReceiver.class);
        broadcastIntent.setAction("location_check");
        PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(PushConnector.appContext.get(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        LocationServices.getGeofencingClient(PushConnector.appContext.get())
            .addGeofences(request, geofencePendingIntent)
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception exception) {
                Logger.logInfo("LocationsCheckGeofence", exception.toString());
              }
            })
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                try {
                  String result = (task.isSuccessful()) ? "New LocationsCheck geo added" : "New LocationsCheck geo not added";
                  Logger.logInfo("LocationsCheckGeofence", result);
                }
                catch (Exception e) {
                  Logger.logException("LocationsCheckGeofence", e);
                }
              }
            });
      }
    }catch (Exception e) {
      // Any exception is logged, and no retry is made.
      Logger.logInfo("LocationsCheckGeofence", "failed to add geofences");
    }
  }
}
