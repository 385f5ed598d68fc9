/*
 * Builds one shared OkHttp client carrying a user-agent header and a server public-key check, and
 * sends the device, location and beacon requests through it. Every send goes through post, which
 * builds the client from the stored keys on first use, appends the endpoint path to the stored
 * server URL and enqueues the call, so results reach the caller only through the given Callback.
 * configure replaces the key set and the client together, and the check compares the server
 * certificate's encoded public key, as uppercase hex, against that set.
 */
package app.push.connection;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Callback;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.push.core.PushPreferences;
import common.core.support.util.CommonHelpers;
import h.a.a.beacon.BeaconKey;

/**
 * The SDK's one OkHttp client, and the requests that are not ConnectionManager tasks: device
 * registration, device update, location and beacon hits and exits. Over TLS the server's public
 * key must be one of the configured keys (DER, hex).
 */
public class HttpClientHolder {
    public static final String TAG = "HttpClientHolder";
    public static OkHttpClient client;
    public static Set<String> publicKeys = new HashSet<>();

    /**
     * Keys are upper-cased with Locale.US because isPinned builds its hex with %02X, so a
     * configured "0aff" still matches "0AFF". A null set leaves the set empty, and then every TLS
     * handshake fails the check.
     */
    public static void configure(Set keys) {
        publicKeys = new HashSet<>();
        if (keys != null) for (Object key : keys) publicKeys.add(String.valueOf(key).toUpperCase(Locale.US));
        String userAgent = "GalroRen/" + CommonHelpers.LIB_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        // A network interceptor runs once connected, so a failure to connect is not flagged as
        // networkFailed (RequestCallback reports it as -1, and DeviceUpdateHandler retries it).
        client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new HeaderInterceptor(userAgent))
                .addNetworkInterceptor(chain -> {
                    // With no connection or no handshake, as on plain HTTP, the request goes ahead
                    // without the key check.
                    Handshake handshake = chain.connection() == null ? null : chain.connection().handshake();
                    if (handshake != null && !isPinned(handshake.peerCertificates())) {
                        throw new IOException("Server public key is not one of the configured keys");
                    }
                    return chain.proceed(chain.request());
                })
                .build();
    }

    /**
     * Only the first certificate in the chain is compared, and an empty chain counts as not
     * matching. Each byte of the encoded key becomes two uppercase hex digits: bytes 0x0A, 0xFF
     * give "0AFF", which must equal a configured string exactly.
     */
    static boolean isPinned(java.util.List<Certificate> certificates) {
        if (certificates.isEmpty()) return false;
        StringBuilder hex = new StringBuilder();
        for (byte b : certificates.get(0).getPublicKey().getEncoded()) hex.append(String.format("%02X", b));
        return publicKeys.contains(hex.toString());
    }

    /**
     * The client is built only while none exists, so keys stored later take effect only through an
     * explicit configure call.
     */
    public static void init(Context context) {
        if (client == null) configure(PushPreferences.getPublicKeys(context));
    }

    /**
     * The path is appended as it stands to the stored server URL. enqueue returns at once, and the
     * callback hears the reply or the failure later on an OkHttp thread.
     */
    public static void post(Context context, String path, JSONObject body, Callback callback) {
        init(context);
        Request request = new Request.Builder().url(PushPreferences.getServerUrl(context) + path).post(RequestParams.body(body)).build();
        client.newCall(request).enqueue(callback);
    }

    /** registers the device; the reply carries the server's device id */
    public static void connect(Context context, Callback callback) {
        // If building the body or the request throws, the error is only logged and the callback is
        // never called.
        try {
            post(context, "/push/api/deviceCreate", RequestParams.registrationParams(context), callback);
        } catch (Exception e) {
            app.push.core.Logger.logInfo(TAG, e.toString());
        }
    }

    public static void enqueueDeviceUpdate(Context context, Callback callback, Map tags) {
        try {
            // As in connect, a failure here is only logged and the callback never runs; the tags
            // are merged into the body by RequestParams.deviceUpdateParams.
            post(context, "/push/api/deviceUpdate", RequestParams.deviceUpdateParams(context, tags), callback);
        } catch (Exception e) {
            app.push.core.Logger.logInfo(TAG, e.toString());
        }
    }

    /**
     * Unlike connect and the device update, the location and beacon senders let exceptions reach
     * the caller. The string map from RequestParams is wrapped in a JSONObject.
     */
    public static void enqueueLocationHit(Context context, Callback callback, String regionId, Location location) throws Exception {
        post(context, "/push/api/locationHit", new JSONObject(RequestParams.locationHitParams(context, regionId, location)), callback);
    }

    public static void enqueueLocationExit(Context context, Callback callback, String regionId, Location location) throws Exception {
        post(context, "/push/api/locationExit", new JSONObject(RequestParams.locationExitParams(context, regionId, location)), callback);
    }

    public static void enqueueBeaconHit(Context context, Callback callback, BeaconKey beacon, long time) throws Exception {
        JSONObject body = new JSONObject(RequestParams.beaconHitParams(context, beacon));
        // The timestamp is added only to the JSON body, so the map from RequestParams carries
        // none.
        post(context, "/push/api/iBeaconHit", body.put("timestamp", time), callback);
    }

    public static void enqueueBeaconExit(Context context, Callback callback, BeaconKey beacon, long time) throws Exception {
        JSONObject body = new JSONObject(RequestParams.beaconExitParams(context, beacon));
        post(context, "/push/api/iBeaconExit", body.put("timestamp", time), callback);
    }
}
