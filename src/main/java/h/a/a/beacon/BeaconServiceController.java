/*
 * Keeps one shared queue of beacon commands, each an opcode paired with a BeaconKey, and applies
 * them to whichever scanning backend is ready. Callers add to pending and then call flushQueue,
 * which posts a Runnable to handler that drains the whole queue, but only while bound is true;
 * otherwise the commands stay queued. On API 26 and above start sets up BeaconLocationReceiver and
 * marks bound at once. Below that it starts and binds BeaconLocationService, and
 * onServiceConnected stores the service and flushes what was queued before binding finished.
 * Opcodes are 0 add, 1 remove, 2 start monitoring and 3 stop monitoring.
 */
package h.a.a.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import app.push.core.Logger;
import app.push.core.PushPreferences;

import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.beacons.BeaconLocationService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class BeaconServiceController {
    /**
     * The posted Runnable drains getInstance().pending, so commands only run when they are queued
     * on this shared instance.
     */
    public static BeaconServiceController beaconServiceController;
    /**
     * Set true by start on API 26+ and by onServiceConnected below it; cleared on disconnect or
     * when the binder has the wrong type.
     */
    public boolean bound = false;
    public Handler handler;
    /**
     * FIFO of (opcode, key) pairs; entries leave it only when a flush drains them.
     */
    public LinkedList<Pair<Integer, BeaconKey>> pending;
    public BeaconLocationService service;
    /**
     * Starts out holding null, so flushQueue returns early until a Context is stored here; being
     * weak, it does not keep that Context alive.
     */
    public WeakReference<Context> context;
    public boolean useReceiver;

    /**
     * On API 26+ the receiver gets the app context, init, restoreState and startScan before bound
     * is set, and the service is never bound.
     */
    public void start(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BeaconLocationReceiver receiver = BeaconLocationReceiver.getInstance();
            BeaconLocationReceiver.appContext = context.getApplicationContext();
            receiver.init(context);
            receiver.restoreState();
            receiver.startScan();
            bound = true;
            return;
        }
        try {
            // Probes for the AltBeacon library; if it is absent, the ClassNotFoundException is
            // caught below and no service is started.
            Class.forName("org.altbeacon.beacon.Beacon");
            Intent intent = new Intent(context, BeaconLocationService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
            // Binding through the application context ties the binding to the application rather
            // than the caller.
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException | ClassNotFoundException e) {
            Logger.logInfo("BeaconServiceController", "Problem starting service");
        }
    }

    public ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // A binder of another type throws ClassCastException here, and the catch turns it
                // into bound = false.
                BeaconLocationService.LocalBinder binder = (BeaconLocationService.LocalBinder) iBinder;
                service = binder.service;
                bound = true;
                Logger.logInfo("BeaconServiceController", "Service bound");
                // Applies the commands queued while the service was still connecting.
                flushQueue();
            } catch (Exception exception) {
                Logger.logInfo("BeaconServiceController", exception.getMessage());
                bound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; service keeps its last value, so flushQueue's null check
            // still passes but the Runnable logs and leaves the queue intact.
            bound = false;
        }
    };

    public BeaconServiceController() {
        pending = new LinkedList<>();
        context = new WeakReference<>(null);

        // Same API 26 boundary as start; while this is false, flushQueue waits for the bound service.
        useReceiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static BeaconServiceController getInstance() {
        if (beaconServiceController == null) {
            beaconServiceController = new BeaconServiceController();
        }
        return beaconServiceController;
    }


    public void stop(){
        // Opcode 3 never reads its key, so an empty uuid and null numbers serve; below API 26 the
        // flush ends in service.stopMonitoring().
        pending.add(Pair.create(3, new BeaconKey("", null,null)));
        flushQueue();
    }

    /**
     * Returns early, leaving pending untouched, unless useReceiver is set or the service is bound,
     * context still holds a live Context and beacons are enabled; handler must be set before this
     * is called.
     */
    public final void flushQueue() {
        if (!useReceiver && service == null) {
            return;
        }
        Context ctx = context.get();
        if (ctx == null || !PushPreferences.isBeaconEnabled(ctx)) {
            return;
        }
        // The queue is drained on handler's thread, and bound is read when the Runnable runs, not
        // when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BeaconServiceController beaconServiceController = BeaconServiceController.getInstance();
                if (bound) {
                    while (!beaconServiceController.pending.isEmpty()) {
                        Pair<Integer, BeaconKey> pair = beaconServiceController.pending.poll();
                        // poll only yields null on an empty list, which the loop condition already
                        // rules out; a null pair is skipped.
                        if (pair == null) {
                            continue;
                        }
                        switch (pair.first) {
                            case 0: //ADD
                                // UUIDs are stored uppercased, and the contains check means adding
                                // the same UUID twice, in any letter case, adds it and rebuilds
                                // scanFilters once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    BeaconLocationReceiver receiver = BeaconLocationReceiver.getInstance();
                                    String uuid = pair.second.uuid;
                                    try {
                                        if (!BeaconLocationReceiver.uuids.contains(uuid.toUpperCase())) {
                                            BeaconLocationReceiver.uuids.add(uuid.toUpperCase());
                                            BeaconLocationReceiver.scanFilters = receiver.buildScanFilters();
                                        }
                                    } catch (Exception ignored) {
                                        // failures while updating the receiver are ignored
                                    }
                                } else {
                                    service.addRegion(pair.second);
                                }
                                break;
                            case 1: //REMOVE
                                // Removes the uppercased UUID and rebuilds the filters, then drops
                                // each visible beacon and beaconMap key whose uuid equals the
                                // queued string.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    BeaconLocationReceiver receiver = BeaconLocationReceiver.getInstance();
                                    String uuid = pair.second.uuid;
                                    try {
                                        if (BeaconLocationReceiver.uuids.contains(uuid.toUpperCase())) {
                                            BeaconLocationReceiver.uuids.remove(uuid.toUpperCase());
                                            BeaconLocationReceiver.scanFilters = receiver.buildScanFilters();
                                        }
                                        Collection<BeaconKey> beacons = receiver.visibleBeacons;
                                        if (beacons == null) {
                                            // A null visibleBeacons is swapped for an empty list,
                                            // so the removeIf below does nothing instead of
                                            // failing.
                                            beacons = new ArrayList<>();
                                        }
                                        beacons.removeIf(key -> key.uuid.equals(uuid));
                                        BeaconLocationReceiver.beaconMap.keySet().removeIf(key -> key.uuid.equals(uuid));
                                    } catch (Exception ignored) {
                                        // failures while updating the receiver are ignored
                                    }
                                } else {
                                    service.removeRegion(pair.second);

                                }
                                break;
                            case 2:
                                // Opcodes 2 and 3 act only on the bound service below API 26; on
                                // 26+ they are consumed with no effect, and any other opcode is
                                // dropped by the switch.
                                if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.O){
                                    service.startMonitoring();
                                }

                                break;
                            case 3:
                                if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.O){
                                    service.stopMonitoring();
                                }
                                break;
                        }
                    }
                } else {
                    Logger.logInfo("BeaconServiceController", "Beacon Service is not bound");
                }
            }
        });
    }
}
