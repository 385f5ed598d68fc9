/*
 * Shadows the Play services location clients so that their calls work without the service. Each
 * client call goes through answer, which fails the Task with a SecurityException unless
 * ACCESS_FINE_LOCATION is granted. Location requests and geofences that succeed are kept in the
 * shared static collections, which reset clears between runs. deliver and transition then play the
 * service's side, sending a location result or a parceled geofence transition through the
 * PendingIntents that were kept.
 */
package location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services' location service (not installed here, so the real
 * play-services-location clients can't reach it): Robolectric shadows of the clients' service
 * calls only. The last location is the device's (Robolectric's LocationManager), location requests
 * and geofences are kept with their PendingIntents, and the service's deliveries are played with
 * {@link #deliver} (a location result) and {@link #transition} (a geofence transition). Without
 * location permission the calls fail with a SecurityException, as the service's do.
 */
public class GmsLocation {
    public static final List<PendingIntent> updates = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, Geofence> geofences = Collections.synchronizedMap(new LinkedHashMap<>());
    public static final Map<String, PendingIntent> geofenceIntents = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void reset() {
        updates.clear();
        geofences.clear();
        geofenceIntents.clear();
    }

    static <T> Task<T> answer(T result) {
        Context context = RuntimeEnvironment.getApplication();
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Client must have ACCESS_FINE_LOCATION permission"));
        }
        return Tasks.forResult(result);
    }

    /** FusedLocationProviderClient's implementation */
    @Implements(className = "com.google.android.gms.internal.location.zzbp", isInAndroidSdk = false)
    public static class Fused {
        @Implementation
        public Task<Location> getLastLocation() {
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            return answer(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        @Implementation
        public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
            Task<Void> task = answer(null);
            if (task.isSuccessful()) updates.add(intent);
            return task;
        }
    }

    /** GeofencingClient's implementation */
    @Implements(className = "com.google.android.gms.internal.location.zzbz", isInAndroidSdk = false)
    public static class Geofencing {
        @Implementation
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            Task<Void> task = answer(null);
            if (task.isSuccessful()) {
                for (Geofence geofence : request.getGeofences()) {
                    geofences.put(geofence.getRequestId(), geofence);
                    geofenceIntents.put(geofence.getRequestId(), intent);
                }
            }
            return task;
        }

        @Implementation
        public Task<Void> removeGeofences(List<String> ids) {
            for (String id : ids) {
                geofences.remove(id);
                geofenceIntents.remove(id);
            }
            return Tasks.forResult(null);
        }
    }

    /** the service delivers a location to the requests whose PendingIntent has this action */
    public static void deliver(String action, Location location) throws PendingIntent.CanceledException {
        List<Location> locations = new ArrayList<>();
        locations.add(location);
        for (PendingIntent intent : new ArrayList<>(updates)) {
            if (action.equals(shadowOf(intent).getSavedIntent().getAction())) {
                intent.send(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(locations)));
            }
        }
    }

    /** the service reports a geofence transition (Geofence.GEOFENCE_TRANSITION_*), or an error code */
    public static void transition(String id, int transition, Location location, int errorCode) throws PendingIntent.CanceledException {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofences.get(id)).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        if (errorCode != -1) fillIn.putExtra("gms_error_code", errorCode);
        geofenceIntents.get(id).send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }
}
