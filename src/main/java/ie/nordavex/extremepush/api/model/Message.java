/*
 * Holds one push message's fields, an optional list of actions and a string map of extra data. To
 * pass through an intent, toJson flattens it to a single JSON string and CREATOR rebuilds it from
 * that string, so both directions must use the same keys.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message as PushParser reads it from a payload; it travels in intents as a Parcelable.
 */
public class Message implements Parcelable {
    public String id;
    public String title;
    public String text;
    public String badge;
    public String url;
    public String inapp;
    public String sound;
    public String deeplink;
    public String icon;
    public String picture;
    public String campaignId;
    public String type;
    public ArrayList<MessageAction> actions;
    /**
     * Starts non-null so toJson can always wrap it and createFromParcel can fill it directly.
     */
    public HashMap<String, String> data = new HashMap<>();

    public Message() {
    }

    /**
     * Appends to any actions already held rather than replacing them; array entries that are not
     * JSON objects are skipped.
     */
    public void addActions(JSONArray array) {
        if (actions == null) actions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject action = array.optJSONObject(i);
            if (action != null) actions.add(new MessageAction(action));
        }
    }

    public void setInapp(String inapp) {
        this.inapp = inapp;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset fields are left out of
            // the JSON; data is always written, even when empty.
            json.put("id", id).put("title", title).put("text", text).put("badge", badge).put("url", url)
                    .put("inapp", inapp).put("sound", sound).put("deeplink", deeplink).put("icon", icon)
                    .put("picture", picture).put("campaignId", campaignId).put("type", type)
                    .put("data", new JSONObject(data));
            // The actions key appears only when the list exists, which lets createFromParcel tell
            // no list apart from an empty one.
            if (actions != null) {
                JSONArray array = new JSONArray();
                for (MessageAction action : actions) array.put(action.toJson());
                json.put("actions", array);
            }
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole message travels as one string; flags are not used.
        out.writeString(toJson());
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Message message = new Message();
            try {
                JSONObject json = new JSONObject(in.readString());
                // Keys that are absent because their field was null read back as null through the
                // default. Example: a message with id "7" and no title is written as
                // {"id":"7","data":{}} and rebuilt with id "7" and title null.
                message.id = json.optString("id", null);
                message.title = json.optString("title", null);
                message.text = json.optString("text", null);
                message.badge = json.optString("badge", null);
                message.url = json.optString("url", null);
                message.inapp = json.optString("inapp", null);
                message.sound = json.optString("sound", null);
                message.deeplink = json.optString("deeplink", null);
                message.icon = json.optString("icon", null);
                message.picture = json.optString("picture", null);
                message.campaignId = json.optString("campaignId", null);
                message.type = json.optString("type", null);
                // Every data value is read back as a string, matching the String map it was
                // written from.
                JSONObject data = json.getJSONObject("data");
                for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String key = it.next();
                    message.data.put(key, data.getString(key));
                }
                if (json.has("actions")) message.addActions(json.getJSONArray("actions"));
            } catch (JSONException e) {
                // a parcel written by writeToParcel always holds this JSON
            }
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
