/*
 * Builds the JSON bodies for each push endpoint from values read from PushPreferences on every
 * call. Most bodies start from base, which puts the stored app key and server device id;
 * registration sends the app key, the type "android" and the ANDROID_ID, with no server id.
 * Methods returning a RequestBody serialize at once with the UTF-8 JSON media type. The location
 * and beacon methods return string maps instead, which HttpClientHolder wraps into JSON and stamps
 * with a time.
 */
package app.push.connection;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.core.PushPreferences;
import h.a.a.beacon.BeaconKey;

/**
 * The request bodies (JSON) for each endpoint. Every body carries the app key and the server's
 * device id; location and beacon hits are maps of strings, so FcmUpstreamSender can send them
 * upstream as they are.
 */
public class RequestParams {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static RequestBody body(JSONObject json) {
        return RequestBody.create(json.toString(), JSON);
    }

    public static JSONObject base(Context context) throws JSONException {
        // org.json's put removes the key when the value is null, so an unset app key or device id
        // is left out rather than sent as null.
        return new JSONObject().put("appkey", PushPreferences.getServerAppKey(context)).put("xp_device_id", PushPreferences.getServerDeviceId(context));
    }

    public static JSONObject registrationParams(Context context) throws JSONException {
        return new JSONObject().put("appkey", PushPreferences.getServerAppKey(context)).put("type", "android")
                .put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Each tag key becomes a string field and overwrites a base field of the same name, so a tag
     * named "appkey" replaces the stored app key. A tag whose value is null removes that key.
     */
    public static JSONObject deviceUpdateParams(Context context, Map tags) throws JSONException {
        JSONObject json = base(context);
        for (Object key : tags.keySet()) json.put(String.valueOf(key), tags.get(key));
        return json;
    }

    public static RequestBody actionTrackParams(Context context, String actionId, String trackingData) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("action_id", actionId).put("tracking_data", trackingData));
    }

    public static RequestBody actionDeliveredParams(Context context, String actionId, JSONObject deliveryData) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("action_id", actionId).put("delivery_data", deliveryData));
    }

    public static RequestBody eventHitParams(Context context, String eventName, String eventTitle, String eventDetail) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("event", eventName).put("title", eventTitle).put("detail", eventDetail));
    }

    public static RequestBody actionRedeemParams(Context context, String actionId) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("action_id", actionId));
    }

    public static RequestBody locationCheckParams(Context context, Location location) throws JSONException, UnsupportedEncodingException {
        // Accuracy is Location.getAccuracy, in meters; latitude and longitude go in as numbers,
        // not strings.
        return body(base(context).put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy()));
    }

    /**
     * Builds the part shared by every hit and exit map: the event type plus the app key and device
     * id, all as strings.
     */
    static Map<String, String> hit(Context context, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("appkey", PushPreferences.getServerAppKey(context));
        map.put("xp_device_id", PushPreferences.getServerDeviceId(context));
        return map;
    }

    static Map<String, String> locationHit(Context context, String type, String regionId, Location location) {
        Map<String, String> map = hit(context, type);
        map.put("location_id", regionId);
        // Without a Location only location_id is added. Coordinates are written with
        // String.valueOf, so 48.2 is sent as "48.2".
        if (location != null) {
            map.put("latitude", String.valueOf(location.getLatitude()));
            map.put("longitude", String.valueOf(location.getLongitude()));
        }
        return map;
    }

    public static Map<String, String> locationHitParams(Context context, String regionId, Location location) throws JSONException, UnsupportedEncodingException {
        return locationHit(context, "locationHit", regionId, location);
    }

    public static Map<String, String> locationExitParams(Context context, String regionId, Location location) throws JSONException, UnsupportedEncodingException {
        return locationHit(context, "locationExit", regionId, location);
    }

    static Map<String, String> beaconHit(Context context, String type, BeaconKey beacon) {
        Map<String, String> map = hit(context, type);
        map.put("uuid", beacon.uuid);
        // major and minor are optional: a null one is left out rather than written as "null", and
        // a value of 7 is sent as "7".
        if (beacon.major != null) map.put("major", String.valueOf(beacon.major));
        if (beacon.minor != null) map.put("minor", String.valueOf(beacon.minor));
        return map;
    }

    public static Map<String, String> beaconHitParams(Context context, BeaconKey beacon) throws JSONException, UnsupportedEncodingException {
        return beaconHit(context, "iBeaconHit", beacon);
    }

    public static Map<String, String> beaconExitParams(Context context, BeaconKey beacon) throws JSONException, UnsupportedEncodingException {
        return beaconHit(context, "iBeaconExit", beacon);
    }

    public static RequestBody inboxBadgeParams(Context context) throws JSONException, UnsupportedEncodingException {
        return body(base(context));
    }

    public static RequestBody inboxParams(Context context) throws JSONException, UnsupportedEncodingException {
        return body(base(context));
    }

    public static RequestBody actionHitParams(Context context, String actionID, String button, Integer open, Integer secondaryOpen, Integer actionIndex, JSONObject extras) throws JSONException, UnsupportedEncodingException {
        // open, secondaryOpen and actionIndex are Integer objects, so this resolves to put(String,
        // Object), and a null one removes its key; the server sees the field absent rather than
        // null.
        return body(base(context).put("action_id", actionID).put("button", button).put("open", open)
                .put("secondary_open", secondaryOpen).put("index", actionIndex).put("extras", extras));
    }

    public static RequestBody inboxActionHitParams(Context context, String actionID, String button, Integer open, Integer secondaryOpen, Integer actionIndex, JSONObject extras) throws JSONException, UnsupportedEncodingException {
        // The same body as actionHitParams with "inbox" set to 1 first.
        return body(base(context).put("inbox", 1).put("action_id", actionID).put("button", button).put("open", open)
                .put("secondary_open", secondaryOpen).put("index", actionIndex).put("extras", extras));
    }

    public static RequestBody tagsParams(Context context, List tags) throws JSONException, UnsupportedEncodingException {
        // Gson turns the list into a JSON string, which is parsed back into an org.json array so
        // it can nest in the body; an empty list gives [].
        return body(base(context).put("tags", new JSONArray(new Gson().toJson(tags))));
    }

    public static RequestBody impressionsParams(Context context, List impressions) throws JSONException, UnsupportedEncodingException {
        // Built the same way as the tags body: Gson output parsed back into an org.json array.
        return body(base(context).put("impressions", new JSONArray(new Gson().toJson(impressions))));
    }

    /** the sessions longer than 0 seconds, or null when there are none */
    public static RequestBody sessionStatistics(Context context, Map sessions) throws JSONException, UnsupportedEncodingException {
        JSONArray list = new JSONArray();
        for (Object session : sessions.values()) {
            // Each value's string form must parse as a JSON object, or JSONException reaches the
            // caller. A value without "length" reads as 0 and is dropped, just like {"length":0}.
            JSONObject json = new JSONObject(String.valueOf(session));
            if (json.optLong("length") > 0) list.put(json);
        }
        // An empty map also gives null, since the list stays empty.
        return list.length() == 0 ? null : body(base(context).put("sessions", list));
    }
}
