package ie.nordavex.extremepush.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button of a push message: its id, label and what it opens.
 */
public class MessageAction {
    public String id;
    public String title;
    public String url;
    public String deeplink;

    public MessageAction(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        url = json.optString("url", null);
        deeplink = json.optString("deeplink", null);
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("title", title).put("url", url).put("deeplink", deeplink);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
