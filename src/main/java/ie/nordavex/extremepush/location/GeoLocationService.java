package ie.nordavex.extremepush.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.push.core.GeocodeCallback;

/**
 * The location service below Android O (GeofenceManager takes over from O on). Only what the
 * [Push core] callers need is here; its location work is joined by [Location].
 */
public class GeoLocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** receives the country CountryLookupTask finds; outer is the service */
    public class CountryCallback implements GeocodeCallback {
        public final GeoLocationService outer = GeoLocationService.this;
    }
}
