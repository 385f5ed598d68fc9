/*
 * Static JSON helpers that turn server payloads into model objects: a location list plus an
 * optional country id saved to shared preferences, action objects cut from a raw string by
 * counting braces, a push Message, and a success flag. In Message, known keys map to fields and
 * other keys collect in a string map. Parse failures are logged and give an empty or partial list,
 * null or false instead of an exception.
 */
package app.push.connection;

import android.content.Context;
import android.content.SharedPreferences;

import ie.nordavex.extremepush.api.model.LocationItem;
import ie.nordavex.extremepush.api.model.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.core.Logger;
import app.push.core.PushPreferences;

public class PushParser
{
	public static final String TAG = PushParser.class.getSimpleName();
    
    public static ArrayList<LocationItem> parseLocations(String locations, Context context) {
        ArrayList<LocationItem> arrayOfLocations = new ArrayList<LocationItem>();
        try {
            // A null input throws at trim and leaves the list empty. An entry missing latitude,
            // longitude or radius ends the loop, so earlier entries are kept but later ones and
            // the country id are not.
            locations = locations.trim();
            JSONObject locationsJsonObject = new JSONObject(locations);
            JSONArray locationsList = locationsJsonObject.getJSONArray("locations");
            int count = locationsList.length();
            for (int x = 0; x < count; x++) {
                LocationItem locationObject = new LocationItem();
                JSONObject curLocation = locationsList.getJSONObject(x);
                // Only id and title are optional and default to empty strings; radius is read as a
                // double and narrowed to float.
                locationObject.id = curLocation.optString("id", "");
                locationObject.latitude = curLocation.getDouble("latitude");
                locationObject.longitude = curLocation.getDouble("longitude");
                locationObject.radius = (float) curLocation.getDouble("radius");
                locationObject.title = curLocation.optString("title");
                arrayOfLocations.add(locationObject);
            }
            String country = locationsJsonObject.optString("country_uuid", "");
            // The country id is written under "country uuid" in gcmlib_pref only when it is
            // non-empty and isContextUsable passes; otherwise the stored value is left as it was.
            if (!country.isEmpty() && PushPreferences.isContextUsable(context)) {
                SharedPreferences preferences = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("country uuid", country);
                preferencesEditor.apply();
            }
        } catch (JSONException | NullPointerException e) {
            Logger.logInfo(TAG, e.toString());
        }
        return arrayOfLocations;
    }

    /**
     * Splits a string into the JSON objects found between matching curly brackets.
     */
    public static JSONArray parseActions(String actionsJSON) {
        JSONArray result = new JSONArray();
        // tokenCounter counts opening braces since the current object began, and closedBrackets
        // counts closing ones; when they are equal, the span is one object. For
        // [{"a":{"b":1}},{"c":2}], the object opens at index 1, the brace at 6 raises the count to
        // 2, and the closing brace at 13 balances it, giving {"a":{"b":1}}.
        int tokenCounter = 0;
        int closedBrackets = 0;
        int openingBracketsPositionQueue = 0;
        int lastClosingBracketPosition = 0;
        while (lastClosingBracketPosition < actionsJSON.length()) {
            if (actionsJSON.substring(lastClosingBracketPosition, 1 + lastClosingBracketPosition).equalsIgnoreCase("{")) {
                if (tokenCounter == 0) {
                    openingBracketsPositionQueue = lastClosingBracketPosition;
                }
                tokenCounter++;
            }
            // Because && short-circuits, closedBrackets only grows on a closing brace.
            if (actionsJSON.substring(lastClosingBracketPosition, 1 + lastClosingBracketPosition).equals("}") && ++closedBrackets == tokenCounter) {
                try {
                    JSONObject action = new JSONObject(actionsJSON.substring(openingBracketsPositionQueue, 1 + lastClosingBracketPosition));
                    result.put(action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tokenCounter = 0;
                closedBrackets = 0;
                openingBracketsPositionQueue = lastClosingBracketPosition;
            }
            lastClosingBracketPosition = 1 + lastClosingBracketPosition;
        }
        return result;
    }

    public static Message parseMessage(String jsonMessage, WeakReference<Context> contextRef, boolean fromThroughServer) {
        Message object = new Message();
        boolean galroren = false;
        Logger.logInfo(TAG, "Catch message: " + jsonMessage);
        HashMap<String, String> data = new HashMap<>();
        try {
            JSONObject message = new JSONObject(jsonMessage);
            // A push with the galroren key plus locations or ibeacon_uuids is also passed whole to
            // LocationSender as a 200 response before its fields are read.
            if (message.has("galroren") && (message.has("locations") || message.has("ibeacon_uuids"))) {
                new LocationSender(contextRef.get()).onSuccess(200, jsonMessage);
            }
            Iterator<String> it = message.keys();
            while (it.hasNext()) {
                String key = it.next();
                switch (key) {
                    case "id":
                        object.id = message.getString("id");
                        break;
                    case "title":
                        object.title = message.getString("title");
                        break;
                    case "alert":
                        object.text = message.getString("alert");
                        break;
                    case "badge":
                        object.badge = message.getString("badge");
                        break;
                    case "actions":
                        object.addActions(parseActions(message.getString("actions")));
                        break;
                    case "um":
                        // When um is inapp, u becomes the in-app URL with each _id_ replaced by
                        // the stored server device id; any other um value makes u the plain URL,
                        // and um without u sets nothing.
                        if (message.get("um").equals("inapp") && message.has("u")) {
                            object.inapp = message.getString("u").replaceAll("_id_", PushPreferences.getServerDeviceId(contextRef.get()));
                        } else if (message.has("u")) {
                            object.url = message.getString("u");
                        }
                        break;
                    case "u":
                        // handled together with "um"
                        break;
                    case "sound":
                        object.sound = message.getString("sound");
                        break;
                    case "url":
                        // This key and um can both set url; whichever comes later in key iteration
                        // wins.
                        object.url = message.getString("url");
                        break;
                    case "inapp":
                        object.inapp = message.getString("inapp").replaceAll("_id_", PushPreferences.getServerDeviceId(contextRef.get()));
                        break;
                    case "deeplink":
                        object.deeplink = message.getString("deeplink");
                        break;
                    case "icon":
                        object.icon = message.getString("icon");
                        break;
                    case "picture":
                        object.picture = message.getString("picture");
                        break;
                    case "cid":
                        object.campaignId = message.getString("cid");
                        break;
                    case "galroren":
                        galroren = true;
                        break;
                    default:
                        // Every unrecognised key is kept in data as a string, which is where
                        // isForegroundInappNative looks for inapp_native.
                        data.put(key, message.getString(key));
                        break;
                }
            }
            object.data = data;
            // Without an "galroren" key, the message is returned only when it came through the
            // server; otherwise the result is null.
            return galroren || fromThroughServer ? object : null;
        } catch (JSONException | NullPointerException e) {
            // Any error drops the whole message, though the LocationSender hand-off above may
            // already have run.
            Logger.logInfo(TAG, e.toString());
            return null;
        }
    }

    public static boolean parseSuccess(String response) {
        try {
            Logger.logInfo(TAG, "ParseSuccess Response " + response);
            // A missing success field or a body that fails to parse gives false.
            return new JSONObject(response).optBoolean("success", false);
        } catch (JSONException | NullPointerException e) {
            Logger.logInfo(TAG, e.toString());
            return false;
        }
    }
}
