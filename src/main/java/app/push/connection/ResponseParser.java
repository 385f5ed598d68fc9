package app.push.connection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads server replies. A reply in which the server itself answered with a code is a permanent
 * failure; a network failure (no body, or no code) may be retried.
 */
public class ResponseParser {
    public static final String TAG = "ResponseParser";

    public static boolean isPermanentFailure(String body) {
        try {
            return body != null && new JSONObject(body).has("code");
        } catch (JSONException e) {
            return false;
        }
    }
}
