/*
 * Tests, on Robolectric, the push SDK's location and beacon work from the app's start to the push
 * server. Each test starts the app through EngineRun and waits for the first deviceUpdate at
 * PushServer. It then turns geo or beacons on with the SDK's preference and starter, and drives
 * geofence transitions, location deliveries or Bluetooth scan results by hand. Assertions read the
 * requests PushServer recorded, the geofences and update requests GmsLocation holds, and the
 * shadowed scanner's state. Waits use PushProcess.await because the SDK answers from its own
 * threads; setUp clears the SDK's static state so no test sees another's.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.push.connection.ConnectionManager;
import app.push.core.Logger;
import app.push.core.PermissionRequester;
import at.ixrelix.murl.EngineRun;
import com.google.android.gms.location.Geofence;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ixtevex.spw.SPWApplication;
import com.ixtevex.spw.SlotsPharaohsWay;
import galroren.core.PushConnector;
import galroren.core.PushProcess;
import h.a.a.beacon.BeaconKey;
import h.a.a.beacon.BeaconServiceController;
import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.beacons.BeaconLocationService;
import ie.nordavex.extremepush.location.GeoLocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import location.GmsLocation;
import push.PushServer;

/**
 * The location and beacon jobs, each from the app's start (SPWApplication, the main Activity built
 * and resumed, the engine stand-in running) with geo or beacons turned on by the run after the SDK
 * started, against the push server stand-in and Google's location service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * U1 is lower-case and U2 upper-case: the sync test expects U1 stored upper-cased and U2
     * unchanged, so together they cover case handling.
     */
    static final String U1 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    static final String U2 = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    /**
     * A new server is started in every setUp and stopped in tearDown.
     */
    private PushServer server;
    /**
     * Set only by the start helpers, so it stays null in tests that never start the app; tearDown
     * checks for that.
     */
    private EngineRun run;
    private ActivityController<SlotsPharaohsWay> controller;
    private Context app;
    /**
     * The SDK's preference file; the helpers write the geo_enabled and beacon_enabled flags and
     * the stored ibeacon_uuids into it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Static SDK state is cleared before each test: otherwise geofences, the location client,
        // the last fix, a live beacon controller or UUIDs from the previous test would leak into
        // this one's assertions.
        PushProcess.reset();
        GmsLocation.reset();
        GeofenceManager.geofences = null;
        GeofenceManager.lastUpdate = null;
        LocationManager2.client = null;
        LocationManager2.lastLocation = null;
        BeaconServiceController.beaconServiceController = null;
        BeaconLocationReceiver.instance = null;
        BeaconLocationReceiver.uuids.clear();
        BeaconLocationReceiver.beaconMap.clear();
        // Cleared here and in tearDown so the default app that one test initialises is never left
        // for the next.
        FirebaseApp.clearInstancesForTest();
        // a free port, not the setting's, so runs on one host don't collide; the app is pointed at it
        server = new PushServer().start();
        // Set before any EngineRun exists, so the connector's first registration already goes to
        // this test's server.
        PushConnector.pendingConfig.serverUrl = server.url();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Closing the run also ends the activity and engine started for this test.
        if (run != null) run.close();
        FirebaseApp.clearInstancesForTest();
        server.stop();
        // The connection manager's handler thread is stopped so it does not keep running into the
        // next test.
        if (ConnectionManager.instance != null) ConnectionManager.instance.handlerThread.quit();
    }


    /**
     * Builds a new GPS fix stamped with the current time and 10 m accuracy; tests use it both for
     * the last-known location and for fixes they deliver.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** the app started; then the user grants location, and geo is turned on with the SDK's geo start */
    private void startWithGeo(boolean granted) throws Exception {
        // Registration is awaited before permission and the last-known fix are set, so the SDK
        // registers first and only then meets location.
        run = new EngineRun();
        controller = run.controller;
        PushProcess.await("registered", () -> server.requests("deviceUpdate").size() == 1);
        // With granted false the two location permissions stay ungranted, which the rationale test
        // relies on.
        if (granted) shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This last-known fix (53.3438, -6.2546) is what the first locationsCheck sends and where
        // the device's own 500 m circle is centred.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(53.3438, -6.2546));
        prefs.edit().putBoolean("geo_enabled", true).apply();
        // geo_enabled is written before the SDK's geo start runs; the tests then expect a
        // locationsCheck to reach the server.
        GeoServiceStarter.startGeoService(app);
    }

    private void startWithLocations() throws Exception {
        // The server returns these two locations in its locationsCheck reply; their ids become
        // geofence ids and their radius 150 is expected back as 150f.
        server.locations.add(new JSONObject().put("id", "shop-1").put("title", "Shop").put("latitude", 53.35).put("longitude", -6.26).put("radius", 150));
        server.locations.add(new JSONObject().put("id", "shop-2").put("title", "Bar").put("latitude", 53.30).put("longitude", -6.20).put("radius", 80));
        startWithGeo(true);
        // Waits for shop-2's geofence, one of the locations from the server's reply, before any
        // test asserts on the registered geofences.
        PushProcess.await("server locations watched", () -> GmsLocation.geofences.containsKey("shop-2"));
    }

    @Test
    public void locationCheckSendsTheLastLocationAndWatchesTheReturnedLocations() throws Exception {
        startWithLocations();
        JSONObject check = server.requests("locationsCheck").get(0).body;
        assertEquals(53.3438, check.getDouble("latitude"), 1e-6);
        assertEquals(-6.2546, check.getDouble("longitude"), 1e-6);
        Geofence shop = GmsLocation.geofences.get("shop-1");
        assertEquals(53.35, shop.getLatitude(), 1e-6);
        assertEquals(150f, shop.getRadius(), 0);
        assertEquals(80f, GmsLocation.geofences.get("shop-2").getRadius(), 0);
        // XP_Location_GEO is the device's own circle: centred on the last fix, 500 m, watching
        // exit only, so leaving it is what re-centres it.
        Geofence exit = GmsLocation.geofences.get("XP_Location_GEO");
        assertEquals(53.3438, exit.getLatitude(), 1e-6);
        assertEquals(500f, exit.getRadius(), 0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, exit.getTransitionTypes());
    }

    @Test
    public void leavingTheDevicesCircleRecentresItOnAFreshFix() throws Exception {
        startWithLocations();
        // The last-known fix is moved to the same point the exit carries, so whichever of the two
        // the SDK reads, the new centre is (53.40, -6.30).
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(53.40, -6.30));
        // The last argument is -1 for a normal transition; geofenceErrorSendsNothing passes 1000
        // there instead.
        GmsLocation.transition("XP_Location_GEO", Geofence.GEOFENCE_TRANSITION_EXIT, fix(53.40, -6.30), -1);
        PushProcess.await("re-centred", () -> GmsLocation.geofences.get("XP_Location_GEO").getLatitude() == 53.40);
        assertEquals(-6.30, GmsLocation.geofences.get("XP_Location_GEO").getLongitude(), 1e-6);
    }

    @Test
    public void geofenceHitAndExitReachTheServerAndGoUpstreamOnMinus14() throws Exception {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:123456789:android:0a1b2c3d")
                .setApiKey("AIzaStandInKey").setProjectId("spw-stand-in").setGcmSenderId("123456789").build());
        prefs.edit().putString("sender_id", "123456789").apply();
        startWithLocations();
        GmsLocation.transition("shop-1", Geofence.GEOFENCE_TRANSITION_ENTER, fix(53.35, -6.26), -1);
        PushProcess.await("hit", () -> server.requests("locationHit").size() == 1);
        assertEquals("shop-1", server.requests("locationHit").get(0).body.getString("location_id"));

        // From here the server answers locationExit with -14; the test expects the exit still
        // recorded once at the server and then resent upstream with its location_id.
        server.codes.put("locationExit", -14);
        GmsLocation.transition("shop-1", Geofence.GEOFENCE_TRANSITION_EXIT, fix(53.36, -6.27), -1);
        PushProcess.await("exit sent upstream through FCM", () -> upstream().size() == 1);
        assertEquals(1, server.requests("locationExit").size());
        Intent sent = upstream().get(0);
        assertEquals("com.google.android.gms", sent.getPackage());
        assertEquals("123456789@fcm.googleapis.com", sent.getStringExtra("google.to"));
        assertEquals("shop-1", sent.getStringExtra("location_id"));
    }

    private java.util.List<Intent> upstream() {
        java.util.List<Intent> sent = new ArrayList<>();
        // Collects, in send order, every broadcast the app sent with the GCM upstream SEND action;
        // the exit test reads the first.
        for (Intent intent : shadowOf((android.app.Application) app).getBroadcastIntents()) {
            if ("com.google.android.gcm.intent.SEND".equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    @Test
    public void geofenceErrorSendsNothing() throws Exception {
        startWithLocations();
        // 1000 in place of -1 marks the transition as failed, and no locationHit may follow.
        GmsLocation.transition("shop-1", Geofence.GEOFENCE_TRANSITION_ENTER, fix(53.35, -6.26), 1000);
        // A check that nothing was sent cannot be awaited, so the looper is idled and background
        // threads get 300 ms before the server is read.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(server.requests("locationHit").isEmpty());
    }

    @Test
    public void failedLocationCheckWatchesOnlyTheDevicesCircle() throws Exception {
        server.locations.add(new JSONObject().put("id", "shop-1").put("latitude", 53.35).put("longitude", -6.26).put("radius", 150));
        // The server refuses locationsCheck with -14, so the shop it lists must never be watched.
        server.codes.put("locationsCheck", -14);
        startWithGeo(true);
        PushProcess.await("checked", () -> server.requests("locationsCheck").size() == 1);
        // Waits and idles after the check so a late reply would have registered its geofences
        // before the keys are compared; only the device's own circle may be there.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("XP_Location_GEO"), new ArrayList<>(GmsLocation.geofences.keySet()));
    }

    @Test
    public void aLocationCheckTheServerRefusesIsReported() throws Exception {
        startWithGeo(true);
        PushProcess.await("checked", () -> server.requests("locationsCheck").size() == 1);
        // the SDK's log, as its log broadcast shows it
        java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.add(intent.getStringExtra("extras_message"));
            }
        }, new android.content.IntentFilter("ie.nordavex.extremepush.action_event_message"));
        // Log broadcasting is turned on after the receiver is registered, so no broadcast is
        // missed.
        Logger.broadcastEnabled = true;
        // The first check already succeeded at registration; only the check queued below gets 500.
        server.codes.put("locationsCheck", 500);
        ConnectionManager manager = ConnectionManager.getInstance();
        // The check task is queued directly and the queue drained, bypassing the geofence path;
        // the failure must reach the log with the text "Location check failed" and the code 500.
        manager.taskQueue.offer(manager.new LocationCheckTask(app, fix(53.35, -6.26)));
        manager.processPendingRequests();
        PushProcess.await("failure reported", () -> log.stream().anyMatch(line -> line.contains("Location check failed") && line.contains("500")));
    }

    @Test
    public void countryFoundFromTheLocationReachesTheServer() throws Exception {
        startWithGeo(true);
        // the location service as GeoServiceStarter starts it (below O): location checks and updates
        Robolectric.buildService(GeoLocationService.class).create().startCommand(0, 1);
        assertEquals(2, GmsLocation.updates.size());
        // Delivering a fix to the location_update request makes the SDK start the service again
        // with that action; the test then starts a second service with that intent and startId 2,
        // as the system would.
        GmsLocation.deliver("location_update", fix(47.07, 15.44));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals("location_update", started.getAction());
        Robolectric.buildService(GeoLocationService.class, started).create().startCommand(0, 2);
        // For the fix at (47.07, 15.44) the device record must come to carry country "AT".
        PushProcess.await("country in a device update", () -> "AT".equals(server.devices.get("device-1").optString("country")));
    }

    @Test
    public void locationServiceRestartedWithNoActivityAliveChecksTheFreshFix() throws Exception {
        startWithGeo(true);
        PushProcess.await("checked", () -> server.requests("locationsCheck").size() == 1);
        // the process ends; the system restarts the sticky location service in a new one
        run.close();
        ConnectionManager.instance.handlerThread.quit();
        PushConnector.instance = null;
        ConnectionManager.instance = null;
        LocationManager2.client = null;
        GeofenceManager.geofences = null;
        GeofenceManager.lastUpdate = null;
        // The restarted service must check this new fix, so the second locationsCheck must carry
        // latitude 53.40, not the first fix's 53.3438.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(53.40, -6.30));
        Robolectric.buildService(GeoLocationService.class).create().startCommand(0, 1);
        PushProcess.await("fresh fix checked", () -> server.requests("locationsCheck").size() == 2);
        assertEquals(53.40, server.requests("locationsCheck").get(1).body.getDouble("latitude"), 1e-6);
    }

    /** the app started; then beacons are turned on with the SDK's beacon start, and the app resumed */
    private void startWithBeacons() throws Exception {
        // Bluetooth LE support and an enabled adapter are set before EngineRun, so the app's start
        // already sees Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        run = new EngineRun();
        controller = run.controller;
        PushProcess.await("registered", () -> server.requests("deviceUpdate").size() == 1);
        prefs.edit().putBoolean("beacon_enabled", true).apply();
        // beacon_enabled is set before the controller starts; the pause and resume then run the
        // activity's lifecycle with beacons on.
        BeaconServiceController.getInstance().start(app);
        controller.pause().resume();
    }

    /** the server's next device update reply carries these UUIDs */
    private void syncUuids(String externalId, String... uuids) throws Exception {
        // The UUIDs go into the server's next device update reply; a changed external_id and a
        // stop/start cycle make the app send that update.
        server.beaconUuids = new JSONArray(Arrays.asList(uuids));
        ConnectionManager.getInstance().attributes.put("user.external_id", externalId);
        controller.pause().stop().start().resume();
        // Waiting for the new external_id proves the update reached the server; the sleep and idle
        // then let the reply's UUIDs be applied on the main looper.
        PushProcess.await("synced", () -> externalId.equals(server.devices.get("device-1").optString("external_id")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ScanResult beacon(String uuid, int major, int minor) {
        // advertising data: flags, then Apple's iBeacon (0x4C00 0x0215, UUID, major, minor, power)
        byte[] data = new byte[30];
        System.arraycopy(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, data, 0, 9);
        String hex = uuid.replace("-", "");
        // Each two hex digits of the dashless UUID become one byte at positions 9 to 24.
        for (int i = 0; i < 16; i++) data[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Only the low byte of major is written, at 26, and byte 25 stays 0, so only majors from 0
        // to 255 come out as given; minor is the same at 28.
        data[26] = (byte) major;
        data[28] = (byte) minor;
        data[29] = (byte) -59;
        // The result is reported as seen with RSSI -60.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(data), -60, 0);
    }

    private void see(String uuid, int major, int minor) throws Exception {
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(beacon(uuid, major, minor));
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Sends the first active scan's PendingIntent with the result list, as the system delivers
        // scan results; this relies on a scan having been started by the beacon start.
        shadowOf(scanner).getActiveScans().get(0).pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverBeaconUuidsAreValidatedAndSyncedIntoMonitoredRegions() throws Exception {
        startWithBeacons();
        syncUuids("p1", U1, U2);
        // U1 comes back upper-cased and U2 unchanged; each UUID gets its own scan filter.
        assertEquals(new TreeSet<>(Arrays.asList(U1.toUpperCase(), U2)), BeaconLocationReceiver.uuids);
        assertEquals(2, BeaconLocationReceiver.scanFilters.size());
        see(U1, 1, 2);
        PushProcess.await("first beacon seen", () -> server.requests("iBeaconHit").size() == 1);

        // The second sync drops U1 and lists an invalid string, which must be discarded; the kept
        // set is also stored under ibeacon_uuids.
        syncUuids("p2", U2, "not-a-uuid");
        assertEquals(new TreeSet<>(Arrays.asList(U2)), BeaconLocationReceiver.uuids);
        assertEquals(new TreeSet<>(Arrays.asList(U2)), prefs.getStringSet("ibeacon_uuids", null));
        // The U1 beacon seen earlier is forgotten, in the map and among visible beacons, once its
        // UUID is no longer watched.
        assertTrue("removed beacons forgotten", BeaconLocationReceiver.beaconMap.isEmpty());
        assertTrue(BeaconLocationReceiver.getInstance().visibleBeacons.isEmpty());

        // With no UUIDs the server sends an empty array, which must clear the watched set.
        syncUuids("p3");
        assertTrue("an empty server list watches none", BeaconLocationReceiver.uuids.isEmpty());
    }

    @Test
    public void beaconStartWithNoActivityAliveScansTheStoredUuids() throws Exception {
        // a new process, before any activity or connector: beacons on, UUIDs stored by an earlier sync
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only the preferences exist, as an earlier sync left them; the start must read the stored
        // UUIDs and start exactly one scan.
        prefs.edit().putBoolean("beacon_enabled", true).putStringSet("ibeacon_uuids", new TreeSet<>(Arrays.asList(U2))).apply();
        BeaconServiceController.getInstance().start(app);
        assertEquals(new TreeSet<>(Arrays.asList(U2)), BeaconLocationReceiver.uuids);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void beaconSeenAndLostSendsItsHitAndExit() throws Exception {
        startWithBeacons();
        syncUuids("p1", U2);
        see(U2, 7, 9);
        PushProcess.await("hit", () -> server.requests("iBeaconHit").size() == 1);
        JSONObject hit = server.requests("iBeaconHit").get(0).body;
        assertEquals(U2, hit.getString("uuid"));
        assertEquals("7", hit.getString("major"));
        assertEquals("9", hit.getString("minor"));
        // A batch holding only an unlisted UUID; after 14 s of looper time the test expects U2's
        // exit and still a single hit, so the unlisted UUID is never reported.
        see("11111111-2222-3333-4444-555555555555", 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        PushProcess.await("exit after the exit delay", () -> server.requests("iBeaconExit").size() == 1);
        assertEquals(1, server.requests("iBeaconHit").size());
        assertEquals(U2, server.requests("iBeaconExit").get(0).body.getString("uuid"));
    }

    @Test
    public void boundBeaconServiceMonitorsItsRegions() throws Exception {
        startWithBeacons();
        BeaconLocationService service = Robolectric.buildService(BeaconLocationService.class).create().get();
        // Binds by hand: the controller's connection receives the service's binder, as the system
        // would pass it, with no component name.
        BeaconServiceController.getInstance().connection.onServiceConnected(null, service.onBind(new Intent()));
        assertSame(service, BeaconServiceController.getInstance().service);
        // Two regions added and one removed leave only U2, so the size is 1.
        service.addRegion(new BeaconKey(U2, null, null));
        service.addRegion(new BeaconKey(U1, null, null));
        service.removeRegion(new BeaconKey(U1, null, null));
        assertEquals(1, service.regions.size());
        // beacons in range: the scan reports them when it starts
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Results queued before monitoring starts are reported when it starts; only the U2 beacon
        // matches a region, so exactly one hit, with minor 4.
        shadowOf(scanner).addScanResult(beacon(U1, 1, 1));
        shadowOf(scanner).addScanResult(beacon(U2, 3, 4));
        service.startMonitoring();
        PushProcess.await("hit", () -> server.requests("iBeaconHit").size() == 1);
        assertEquals("4", server.requests("iBeaconHit").get(0).body.getString("minor"));
        service.stopMonitoring();
        // Stopping monitoring must unregister the scan callback.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutPermissionTheRationaleAndTheRequestAndNothingSent() throws Exception {
        // The rationale is set to show for coarse location and startWithGeo(false) grants nothing,
        // so the request must open the rationale dialog with the default title first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        startWithGeo(false);
        new PermissionRequester().requestPermissions(controller.get(), 11, PermissionRequester.locationPermissions,
                PushConnector.defaultLocationTitle, PushConnector.defaultLocationMessage);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(PushConnector.defaultLocationTitle, shadowOf(dialog).getTitle().toString());
        // Clicking the positive button must go on to the system request with the request code 11
        // passed above.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // Without permission, starting monitoring must only mark a restart as pending; after
        // waiting, no locationsCheck and no geofence may exist.
        GeofenceManager.getInstance().startMonitoring();
        assertTrue(GeofenceManager.pendingRestart);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests("locationsCheck").isEmpty());
        assertTrue(GmsLocation.geofences.isEmpty());
    }

    @Test
    public void beaconKeysWithoutMajorAndMinorCompare() {
        assertEquals(new BeaconKey(U2, null, null), new BeaconKey(U2, null, null));
        assertEquals(new BeaconKey(U2, null, null).hashCode(), new BeaconKey(U2, null, null).hashCode());
        // A key with major and minor never equals the same UUID's key without them.
        assertFalse(new BeaconKey(U2, 1, 2).equals(new BeaconKey(U2, null, null)));
    }
}
