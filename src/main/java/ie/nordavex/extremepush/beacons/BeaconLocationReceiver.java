package ie.nordavex.extremepush.beacons;

import android.bluetooth.le.ScanFilter;
import android.content.Context;

import h.a.a.beacon.BeaconKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The beacon scanner from Android O on: the UUIDs it watches and the beacons it sees. Only what
 * the [Push core] callers need is here; its scanning is joined by [Location].
 */
public class BeaconLocationReceiver {
    public static BeaconLocationReceiver instance;
    public static Context appContext;
    public static Set<String> uuids = new TreeSet<>();
    public static List<ScanFilter> scanFilters = new ArrayList<>();
    public static Map<BeaconKey, Long> beaconMap = new HashMap<>();
    public List<BeaconKey> visibleBeacons = new ArrayList<>();

    public static BeaconLocationReceiver getInstance() {
        if (instance == null) instance = new BeaconLocationReceiver();
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public void register(Context context) {
        init(context);
    }

    public void restoreState() {
    }

    public void startScan() {
    }

    public List<ScanFilter> buildScanFilters() {
        return new ArrayList<>();
    }
}
