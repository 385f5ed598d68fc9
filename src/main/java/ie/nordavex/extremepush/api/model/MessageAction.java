package ie.nordavex.extremepush.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button of a push message: its id, label and what it opens; mode ("foreground" opens the
 * app), dismiss and an intent to start are read by the older NotificationOnClickHandlerService.
 */
public class MessageAction {
    public String id;
    public String title;
    public String url;
    public String deeplink;
    public String mode;
    public String dismiss;
    public JSONObject intent;

    public MessageAction(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        url = json.optString("url", null);
        deeplink = json.optString("deeplink", null);
        mode = json.optString("mode", null);
        dismiss = json.optString("dismiss", null);
        intent = json.optJSONObject("intent");
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("title", title).put("url", url).put("deeplink", deeplink)
                    .put("mode", mode).put("dismiss", dismiss).put("intent", intent);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
