/*
 * Reconciles the iBeacon UUIDs sent by the server with the set stored in PushPreferences. The
 * difference becomes add (opcode 0) and remove (opcode 1) commands on the shared
 * BeaconServiceController queue, which is flushed as they are queued. The JSON "ibeacon_uuids"
 * array is read into a Collator-ordered set of uppercased strings, and any parse failure logs and
 * returns with nothing changed. UUIDs that Identifier.parse rejects are logged, never queued and
 * left out of the saved set.
 */
package h.a.a.beacon;

import android.content.Context;
import android.util.Pair;

import app.push.connection.PushParser;
import app.push.core.Logger;
import app.push.core.PushPreferences;

import java.text.Collator;
import java.util.TreeSet;

import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconUuidSyncer {
    public static void syncUuids(String json, Context context) {
        TreeSet<String> fromServer = null;
        TreeSet<String> malformedUuids = new TreeSet<>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("ibeacon_uuids");
            fromServer = new TreeSet<>(Collator.getInstance());
            for (int i = 0; i < array.length(); i++)
                fromServer.add(array.getString(i).toUpperCase());
        } catch (Exception e) {
            Logger.logInfo(PushParser.TAG, e.toString());
            fromServer = null;
        }
        TreeSet<String> fromPrefs = PushPreferences.getIbeaconUuids(context);
        if (fromServer == null) {
            return;
        } else if (fromPrefs.isEmpty()) {
            // Nothing is stored yet, so each valid server UUID is queued as an add, and the server
            // set without malformed entries is saved at the end.
            if (fromServer.isEmpty()) {
                return;
            }
            for (String uuid : fromServer) {
                try {
                    // Parsing serves only as validation; its result is discarded.
                    Identifier.parse(uuid.toUpperCase());
                } catch (Exception e) {
                    Logger.logError(BeaconUuidSyncer.class.getSimpleName(), "Malformed beacon UUID ignored: " + uuid.toUpperCase());
                    malformedUuids.add(uuid.toUpperCase());
                    continue;
                }
                BeaconKey key = new BeaconKey(uuid.toUpperCase(), null, null);
                BeaconServiceController beaconServiceController = BeaconServiceController.getInstance();
                beaconServiceController.pending.add(Pair.create(0, key));
                beaconServiceController.flushQueue();
            }
            fromServer.removeAll(malformedUuids);
        } else if (fromServer.isEmpty()) {
            // An empty server list clears storage and queues a remove for each stored UUID; it
            // returns before the final save.
            PushPreferences.setIbeaconUuids(new TreeSet<String>(Collator.getInstance()), context);
            BeaconServiceController beaconServiceController = BeaconServiceController.getInstance();
            for (String outdatedUuid : fromPrefs) {
                beaconServiceController.pending.add(Pair.create(1, new BeaconKey(outdatedUuid.toUpperCase(), null, null)));
            }
            beaconServiceController.flushQueue();
            return;
        } else if (fromServer.equals(fromPrefs)) {
            // Identical sets need no commands and no save.
            return;
        } else {
            // Stored {A, B} and server {B, C}: B is found and struck from fromPrefs, C is
            // validated and queued as an add, A is left over and queued as a remove, and {B, C} is
            // saved.
            for (String newUuid : fromServer) {
                if (fromPrefs.contains(newUuid.toUpperCase())) {
                    fromPrefs.remove(newUuid.toUpperCase());
                    continue;
                } else {
                    try {
                        Identifier.parse(newUuid.toUpperCase());
                        BeaconKey key = new BeaconKey(newUuid.toUpperCase(), null, null);
                        BeaconServiceController beaconServiceController = BeaconServiceController.getInstance();
                        beaconServiceController.pending.add(Pair.create(0, key));
                        beaconServiceController.flushQueue();
                    } catch (Exception e) {
                        Logger.logError(BeaconUuidSyncer.class.getSimpleName(), "Malformed beacon UUID ignored: " + newUuid.toUpperCase());
                        malformedUuids.add(newUuid.toUpperCase());
                    }
                }
            }
            // Dropping malformed UUIDs from fromServer keeps them out of storage, so on the next
            // sync they count as new and are validated again.
            if (!malformedUuids.isEmpty()) {
                for (String uuid : malformedUuids) {
                    if (fromServer.contains(uuid.toUpperCase())) {
                        fromServer.remove(uuid.toUpperCase());
                    }
                }
            }
            // Whatever is left in fromPrefs was stored but not sent by the server, so each is
            // queued for removal.
            for (String outdatedUuid : fromPrefs) {
                BeaconKey key = new BeaconKey(outdatedUuid.toUpperCase(), null, null);
                BeaconServiceController beaconServiceController = BeaconServiceController.getInstance();
                beaconServiceController.pending.add(Pair.create(1, key));
                beaconServiceController.flushQueue();
            }
        }
        // Only the stored-empty and difference branches reach this save.
        PushPreferences.setIbeaconUuids(fromServer, context);
    }

}
