/*
 * Scans through a ScanCallback while bound instead of a PendingIntent. Single results and batches
 * both go to onBatchScanResults, which rebuilds the watched UUID set from the current regions each
 * time, so addRegion and removeRegion apply to the next result. startMonitoring initialises the
 * shared receiver so its context and handler exist before results arrive.
 */
package ie.nordavex.extremepush.beacons;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.push.core.Logger;
import h.a.a.beacon.BeaconKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The bound beacon service below Android O (BeaconServiceController binds it and gets it through
 * LocalBinder): the regions (beacon UUIDs) it monitors, and a Bluetooth LE scan while monitoring,
 * whose iBeacons of a monitored UUID send their hits and exits as BeaconLocationReceiver does.
 */
public class BeaconLocationService extends Service {
    /**
     * Only each region's UUID is used for matching; major and minor play no part.
     */
    public final Set<BeaconKey> regions = new HashSet<>();
    public boolean monitoring;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBatchScanResults(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Set<String> watched = new TreeSet<>();
            // Uppercased to match the form kept in the receiver's uuids.
            for (BeaconKey region : regions) watched.add(region.uuid.toUpperCase());
            BeaconLocationReceiver.getInstance().onScanResults(results, watched);
        }
    };

    public class LocalBinder extends Binder {
        /**
         * Gives the binder's client direct access to this service instance.
         */
        public final BeaconLocationService service = BeaconLocationService.this;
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
        BeaconLocationReceiver.getInstance().init(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // The monitoring flag keeps a second call from starting a second scan on the same
            // callback.
            if (adapter != null && adapter.isEnabled() && !monitoring) {
                adapter.getBluetoothLeScanner().startScan(scanCallback);
                monitoring = true;
            }
        } catch (SecurityException e) {
            Logger.logInfo("BeaconLocationService", "No Bluetooth scan permission");
        }
    }

    public void stopMonitoring() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null && adapter.isEnabled() && monitoring) {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        } catch (SecurityException e) {
            Logger.logInfo("BeaconLocationService", "No Bluetooth scan permission");
        }
        // Cleared even when the adapter is off, so a later startMonitoring can scan again.
        monitoring = false;
    }
}
