package ie.nordavex.extremepush.beacons;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import h.a.a.beacon.BeaconKey;

import java.util.HashSet;
import java.util.Set;

/**
 * The bound beacon service below Android O: the regions it is to monitor. Only what the
 * [Push core] callers need is here; its scanning is joined by [Location].
 */
public class BeaconLocationService extends Service {
    public final Set<BeaconKey> regions = new HashSet<>();
    public boolean monitoring;

    public class LocalBinder extends Binder {
        public final BeaconLocationService outer = BeaconLocationService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void addRegion(BeaconKey key) {
        regions.add(key);
    }

    public void removeRegion(BeaconKey key) {
        regions.remove(key);
    }

    public void startMonitoring() {
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }
}
