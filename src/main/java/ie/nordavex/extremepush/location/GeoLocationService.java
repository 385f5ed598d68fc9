package ie.nordavex.extremepush.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.LocationResult;

import app.location.GeofenceManager;
import app.location.LocationManager2;
import app.push.core.CountryLookupTask;
import app.push.core.GeocodeCallback;
import app.push.core.PushPreferences;

/**
 * The location service below Android O (GeofenceManager takes over from O on). Started without an
 * action it schedules the location checks and updates and starts geofence monitoring; a
 * "location_update" (here, or passed on by GeoLocationBroadcastReceiver) looks up the device's
 * country; other actions are the receiver's.
 */
public class GeoLocationService extends Service {
    public static final String TAG = "GeoLocationService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // Rate and period in the units LocationManager2 reads them (minutes and seconds).
            LocationManager2.getInstance().checkLocation(this,
                    getSharedPreferences("gcmlib_pref", MODE_PRIVATE).getLong("location_check_timeout", 30),
                    PushPreferences.getLocationDistance(this),
                    getSharedPreferences("gcmlib_pref", MODE_PRIVATE).getLong("location_update_timeout", 30));
            GeofenceManager.getInstance().startMonitoring();
        } else if (action.equals("location_update")) {
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null && result.getLastLocation() != null) {
                new CountryLookupTask(this, new CountryCallback()).execute(result.getLastLocation());
            }
        } else {
            GeoLocationBroadcastReceiver.handle(this, intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** receives the country CountryLookupTask finds; service is the enclosing service */
    public class CountryCallback implements GeocodeCallback {
        public final GeoLocationService service = GeoLocationService.this;
    }
}
