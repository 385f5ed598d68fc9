/*
 * Turns Bluetooth LE scan batches into queued beacon hit and exit tasks for ConnectionManager. The
 * receiver the system creates for each broadcast hands its batch to the singleton, which parses
 * iBeacon manufacturer data, keeps only watched UUIDs and records each sighting; every batch then
 * schedules checkExits on the main looper after the exit delay. init must run before restoreState
 * and startScan, as both read appContext. BeaconLocationService feeds the same onScanResults with
 * its own watched set.
 */
package ie.nordavex.extremepush.beacons;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.push.connection.ConnectionManager;
import app.push.core.Logger;
import app.push.core.PushPreferences;
import h.a.a.beacon.BeaconKey;
import h.a.a.beacon.Hex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The beacon scanner from Android O on: a Bluetooth LE scan whose results come to this receiver
 * through a PendingIntent. iBeacons of a watched UUID (uuids, kept uppercase) send a hit when first
 * seen, and an exit once not seen for the beacon exit delay. beaconMap holds when each visible
 * beacon was last seen (elapsed realtime).
 */
public class BeaconLocationReceiver extends BroadcastReceiver {
    public static final String TAG = "BeaconLocationReceiver";
    public static final int APPLE = 0x004C;
    /**
     * Singleton that holds visibleBeacons and the handler across broadcasts, since each broadcast
     * gets a fresh receiver object.
     */
    public static BeaconLocationReceiver instance;
    public static Context appContext;
    /**
     * Replaced wholesale by restoreState; onReceive passes it as the watched set.
     */
    public static Set<String> uuids = new TreeSet<>();
    public static List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Static and keyed by UUID, major and minor, so a beacon seen again before its exit refreshes
     * its time without a second hit.
     */
    public static Map<BeaconKey, Long> beaconMap = new HashMap<>();
    public List<BeaconKey> visibleBeacons = new ArrayList<>();
    public Handler handler;

    public static BeaconLocationReceiver getInstance() {
        if (instance == null) instance = new BeaconLocationReceiver();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the broadcast carries no results; onScanResults treats that as an empty batch.
        List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        // Lets a broadcast that arrives before init still give the tasks and exitDelay a context.
        if (appContext == null) appContext = context.getApplicationContext();
        getInstance().onScanResults(results, uuids);
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public void register(Context context) {
        init(context);
    }

    /** the watched UUIDs are the ones last synced from the server */
    public void restoreState() {
        uuids = new TreeSet<>(PushPreferences.getIbeaconUuids(appContext));
        // Must follow the uuids assignment, as the filters are built from it.
        scanFilters = buildScanFilters();
    }

    public void startScan() {
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Without an enabled adapter and scanner there is nothing to scan with, so it returns
        // before building the PendingIntent.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            Logger.logInfo(TAG, "Bluetooth LE not available");
            return;
        }
        Intent intent = new Intent(appContext, BeaconLocationReceiver.class).setAction("beacon_scan");
        // mutable: the Bluetooth stack adds the scan results
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            // Low-power mode with the UUID filters; the system delivers matches to onReceive even
            // when no activity is running.
            adapter.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), pendingIntent);
        } catch (SecurityException e) {
            Logger.logInfo(TAG, "No Bluetooth scan permission");
        }
    }

    /** one filter per watched UUID: Apple's iBeacon prefix and the UUID, any major and minor */
    public List<ScanFilter> buildScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        for (String uuid : uuids) {
            // 22 bytes: 2 prefix, 16 UUID, 2 major, 2 minor, the layout parse reads back.
            byte[] data = new byte[22];
            byte[] mask = new byte[22];
            data[0] = 0x02;
            data[1] = 0x15;
            String hex = uuid.replace("-", "");
            // The UUID bytes are filled only when the dash-stripped UUID has 32 hex digits.
            for (int i = 0; i < 16 && hex.length() == 32; i++) {
                data[2 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            // Masks the prefix and UUID (bytes 0 to 17) and leaves major and minor (18 to 21)
            // unmasked, so any major and minor match.
            for (int i = 0; i < 18; i++) mask[i] = (byte) 0xFF;
            filters.add(new ScanFilter.Builder().setManufacturerData(APPLE, data, mask).build());
        }
        return filters;
    }

    /** the iBeacon in a scan result, or null */
    public static BeaconKey parse(ScanResult result) {
        byte[] data = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(APPLE) : null;
        // Rejects records shorter than 22 bytes or without the prefix, so the indexing below stays
        // in range.
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) return null;
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes before bytes 6, 8, 10 and 12 give the 8-4-4-4-12 UUID layout.
            if (i == 6 || i == 8 || i == 10 || i == 12) uuid.append('-');
            uuid.append(Hex.HEX_DIGITS[(data[i] >> 4) & 0xF]).append(Hex.HEX_DIGITS[data[i] & 0xF]);
        }
        // Major and minor are big-endian unsigned; bytes 0x01 0x02 give 258.
        return new BeaconKey(uuid.toString(), ((data[18] & 0xFF) << 8) | (data[19] & 0xFF), ((data[20] & 0xFF) << 8) | (data[21] & 0xFF));
    }

    public void onScanResults(List<ScanResult> results, Set<String> watched) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        long now = SystemClock.elapsedRealtime();
        // Hits carry wall-clock seconds, while beaconMap uses elapsed realtime so exits are not
        // thrown off by clock changes.
        for (ScanResult result : results != null ? results : new ArrayList<ScanResult>()) {
            BeaconKey key = parse(result);
            if (key == null || !watched.contains(key.uuid)) continue;
            // A hit is queued only on the first sighting since the last exit.
            if (!beaconMap.containsKey(key)) {
                visibleBeacons.add(key);
                connectionManager.taskQueue.offer(connectionManager.new BeaconHitTask(appContext, key, System.currentTimeMillis() / 1000L));
            }
            beaconMap.put(key, now);
        }
        // Sends the queued hits once, after the whole batch.
        connectionManager.processPendingRequests();
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        // Each batch posts its own check, so several checks can be pending; a beacon seen again in
        // the meantime survives them.
        handler.postDelayed(this::checkExits, exitDelay());
    }

    /** beacons not seen for the exit delay send their exit */
    public void checkExits() {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Map.Entry<BeaconKey, Long>> it = beaconMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BeaconKey, Long> entry = it.next();
            // With the 13-second default, a beacon last seen at 100000 ms exits in a check at
            // 113000 ms or later.
            if (now - entry.getValue() >= exitDelay()) {
                it.remove();
                visibleBeacons.remove(entry.getKey());
                connectionManager.taskQueue.offer(connectionManager.new BeaconExitTask(appContext, entry.getKey(), System.currentTimeMillis() / 1000L));
            }
        }
        connectionManager.processPendingRequests();
    }

    /**
     * Read on each call, so a changed delay applies to the next check; 13 seconds when the context
     * is unusable.
     */
    public static long exitDelay() {
        float seconds = PushPreferences.isContextUsable(appContext)
                ? appContext.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getFloat("SHARED_BEACON_EXIT_DELAY", 13.0f) : 13.0f;
        // Seconds to milliseconds, truncated: 2.5 gives 2500.
        return (long) (seconds * 1000);
    }
}
