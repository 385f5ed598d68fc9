/*
 * Decides whether the library may use location. It returns true only when geo features are enabled
 * in preferences and both coarse and fine location permissions are granted. When ContextCompat
 * lacks checkSelfPermission, it instead registers a no-power fused location request aimed at
 * GeoLocationService. A successful registration counts as granted and any exception counts as
 * denied. The pending intent of that probe is kept in a static field.
 */
package app.push.core;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.location.GeoLocationService;

public final class LocationPermissions {
  /**
   * Null until the fallback probe runs; request code 0 with FLAG_UPDATE_CURRENT makes repeated
   * probes update one intent rather than create new ones.
   */
  public static PendingIntent pendingIntent = null;

  public static String logTag = "g";

  /**
   * Check if location permissions have been granted. If PushConnector geo-functionality
   * is disabled or permissions were manually revoked, return false.
   */
  public static boolean checkLocationPermission(Context ctx) {
    // results are not used
    ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

    boolean granted = false;

    // With geo disabled no permission is checked and false is returned.
    if (PushPreferences.isGeoEnabled(ctx)) {
      try {
        // Both permissions must be granted; fine location alone still yields false.
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
            androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
          granted = true;
          Logger.logInfo(logTag, "Android >= 23: Location permissions granted");
        } else {
          Logger.logInfo(logTag, "Android >= 23: Location permissions not granted");
        }
      } catch (NoSuchMethodError e) {
        // old support-v4 without runtime permission checks: probe with a location request
        try {
          LocationRequest request = LocationRequest.create();
          // No-power priority asks for no fixes of its own, so the probe costs nothing even with a
          // 1 ms interval.
          request.setPriority(LocationRequest.PRIORITY_NO_POWER);
          request.setInterval(1);
          Intent intent = new Intent(ctx, GeoLocationService.class);
          intent.setAction("location_permission_check");
          pendingIntent = PendingIntent.getService(ctx, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
          // This throws when permission is missing, so reaching the next line is taken as proof of
          // permission.
          LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates
              (request, pendingIntent);
          granted = true;
        } catch (Exception securityException) {
          Logger.logInfo(logTag, "Android >= 23: Support-v4 < 23 and location permissions " +
              "manually revoked by user");
        }
      }
    } else {
      Logger.logInfo(logTag, "Location functionality not enabled in PushConnector");
    }

    return granted;
  }
}
