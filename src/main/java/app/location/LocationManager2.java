/*
 * Drives the fused location provider. It waits for location permission, then registers two
 * recurring requests: a low-power, distance-filtered check and an optional balanced-power periodic
 * update. Each is delivered by PendingIntent to GeoLocationBroadcastReceiver on API 26 and above,
 * or to GeoLocationService below that. fetchLastLocation caches the most recent fix and passes it
 * to GeofenceManager.addGeofence. The client, cached fix, singleton and retry counter are static;
 * initClient must set the client before fetchLastLocation is used, while both schedule methods
 * create it themselves when it is null.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import galroren.core.PushConnector;
import app.push.core.LocationPermissions;
import app.push.core.Logger;
import app.push.core.PushPreferences;

import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;
import ie.nordavex.extremepush.location.GeoLocationService;

import java.lang.ref.WeakReference;

public class LocationManager2 {

  public static final String TAG = "a";

  public static Location lastLocation;
  public static FusedLocationProviderClient client;
  public static LocationManager2 instance;
  /**
   * Counts permission retries across all checkLocation calls. It is reset to 0 after the third
   * retry or once permission is present.
   */
  public static int retryCount = 0;

  /**
   * try checking location up to three times while the location permission has not been granted
   */
  public void checkLocation(final Context context, final long locationCheckRate, final float distance, final long locationCheckPeriod) {
    if(context != null){
      // Refreshes the shared application context that GeofenceManager reads through
      // PushConnector.appContext.
      PushConnector.appContext = new WeakReference<Context>(context.getApplicationContext());
    }
    //don't attempt to start location services if the permissions have not been granted
    if(!LocationPermissions.checkLocationPermission(context)){
      // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
      // one. The delay is locationCheckRate seconds, so 5 gives 5000 ms, while
      // scheduleLocationChecks treats the same value as minutes.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // After three retries that still lack permission, the counter is reset to 0 and no
          // further attempt is scheduled. A later checkLocation call then starts a fresh round of
          // three.
          if(retryCount < 3){
            retryCount++;
            Logger.logInfo(TAG, "Retrying location check");
            checkLocation(context, locationCheckRate, distance, locationCheckPeriod);
          }else{
            retryCount = 0;
          }
        }
      }, 1000 * locationCheckRate);
      return;
    }
    // Permission is present, so a later loss of permission gets a full set of retries again.
    retryCount = 0;
    scheduleLocationChecks(context, locationCheckRate, distance);
    boolean lowPowerGeo = false;
    if(PushPreferences.isContextUsable(context)){
      // A true low_power_geo flag in the gcmlib_pref preferences skips the periodic updates,
      // leaving only the distance-based checks.
      lowPowerGeo = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getBoolean("low_power_geo", false);
    }

    // A period of 0 or less also disables the periodic updates.
    if(!lowPowerGeo && locationCheckPeriod > 0) {
      scheduleLocationUpdates(context, locationCheckPeriod);
    }
  }

  public static LocationManager2 getInstance(){
    if(instance == null){
      instance = new LocationManager2();
    }
    return instance;
  }
  /**
   * Returns the cached fix immediately. The lookup started here completes later, so the value
   * returned is the previous fix, not the one being fetched. A null result from the provider
   * leaves both the cache and the geofence unchanged.
   */
  public Location fetchLastLocation(boolean fetch){
    try {
      if(fetch){
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
          @Override
          public void onSuccess(Location location) {
            if (location != null) {
              lastLocation = location;
              GeofenceManager.addGeofence(location);
            }
          }
        });
      }

      return lastLocation;
    }catch(Exception e){//permissions revoked at runtime
      Logger.logInfo(TAG, "Location runtime permission revoked?");
      Logger.logError(TAG, e.getMessage());
      return lastLocation;
    }
  }

  public void initClient(Context context){
    client = LocationServices.getFusedLocationProviderClient(context);
  }

  public final void scheduleLocationUpdates(Context context, long locationCheckPeriod) {
    try {
      LocationRequest locationRequest = LocationRequest.create();
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      // The period is in seconds: 300 gives a 300000 ms interval.
      locationRequest.setInterval(locationCheckPeriod * 1000);

      PendingIntent updatePendingIntent;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent broadcastIntent = new Intent(context, GeoLocationBroadcastReceiver.class);
        broadcastIntent.setAction("location_update");
        // The action location_update keeps this PendingIntent distinct from the location_check
        // one, which shares the receiver and request code 0, so the two requests do not replace
        // each other.
        updatePendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      }else{
        Intent serviceIntent = new Intent(context, GeoLocationService.class);
        serviceIntent.setAction("location_update");
        updatePendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      }

      Logger.logInfo(TAG, "Google API Connected - setLocationCheckRate");
      // The client is created on demand so scheduling works even if initClient was never called.
      if(client == null){
        initClient(context);
      }
      client.requestLocationUpdates(locationRequest, updatePendingIntent);
    }catch(Exception e){//permissions revoked at runtime
      Logger.logInfo(TAG, "Location runtime permission revoked?");
      Logger.logError(TAG, e.getMessage());
    }
  }

  public final void scheduleLocationChecks(Context context, long locationCheckRate, float distance) {
    try {
      LocationRequest locationRequest = LocationRequest.create();
      // The rate is in minutes here: 15 gives a 900000 ms interval, with a fastest interval of
      // 450000 ms.
      long locationCheckSpeedInMilliseconds = locationCheckRate*60000;

      locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
      locationRequest.setInterval(locationCheckSpeedInMilliseconds);

      locationRequest.setFastestInterval(locationCheckSpeedInMilliseconds / 2);
      // Updates are also held back until the device has moved at least distance metres.
      locationRequest.setSmallestDisplacement(distance);

      PendingIntent checkPendingIntent;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent broadcastIntent = new Intent(context, GeoLocationBroadcastReceiver.class);
        broadcastIntent.setAction("location_check");
        checkPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      }else{
        Intent serviceIntent = new Intent(context, GeoLocationService.class);
        serviceIntent.setAction("location_check");
        checkPendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      }

      if(client == null){
        initClient(context);
      }
      client.requestLocationUpdates(locationRequest, checkPendingIntent);
    }catch(Exception e){//permissions revoked at runtime
      Logger.logInfo(TAG, "Location runtime permission revoked?");
      Logger.logError(TAG, e.getMessage());
    }
  }

}
