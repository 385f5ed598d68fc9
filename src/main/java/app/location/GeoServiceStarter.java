/*
 * Starts device location tracking: on API 26 and above it hands off to
 * GeofenceManager.startTracking, and below that it starts GeoLocationService directly.
 */
package app.location;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.push.core.Logger;

import ie.nordavex.extremepush.location.GeoLocationService;

public class GeoServiceStarter {
  public static String TAG = "b";

  public static void startGeoService(Context context){
    Intent locationIntent = new Intent(context, GeoLocationService.class);
    locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // A SecurityException from either path is logged and swallowed, so callers never see it.
    try{
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        GeofenceManager.getInstance().startTracking(context);
      }else {
        context.startService(locationIntent);
      }
    }catch (SecurityException se){
      Logger.logInfo(TAG, "Problem starting service");
    }
  }
}
