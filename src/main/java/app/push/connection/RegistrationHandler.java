/*
 * Completes device registration: on success it reads "id" from the reply, saves it as the server
 * device id, enables the ConnectionManager, runs its pending requests and queues the pending tags.
 * A reply that is not JSON or has no id is logged and leaves the manager as it was; a failed
 * request is only logged.
 */
package app.push.connection;

import android.content.Context;
import android.text.TextUtils;

import app.push.core.Logger;
import app.push.core.PushPreferences;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the device registration reply: stores the server's device id, lets the request queue
 * run and drains it, then queues the device update.
 */
public class RegistrationHandler implements ResultListener2 {
    public final WeakReference<Context> contextRef;

    public RegistrationHandler(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, String responseBody) {
        Context context = contextRef.get();
        if (context == null) return;
        String deviceId = "";
        try {
            // optString gives "" for a missing id, so a missing field and a parse failure both end
            // in the empty check below.
            deviceId = new JSONObject(responseBody).optString("id");
        } catch (JSONException e) {
            Logger.logException(ResponseParser.TAG, e);
        }
        if (TextUtils.isEmpty(deviceId)) {
            Logger.logInfo(ResponseParser.TAG, "Registration reply without id: " + responseBody);
            return;
        }
        // The id is stored first, so bodies built by RequestParams.base from here on carry it as
        // xp_device_id.
        PushPreferences.setServerDeviceId(context, deviceId);
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        connectionManager.enabled = true;
        connectionManager.processPendingRequests();
        connectionManager.queuePendingTags(context);
    }

    @Override
    public void onError(int statusCode, String error, Throwable exception) {
        Logger.logInfo(ResponseParser.TAG, "Registration failed: " + error);
    }
}
