/*
 * OkHttp callback that turns transport failures and server replies into ResultListener2 calls. A
 * reply whose body code is 200 goes to onSuccess; other codes and all failures go through
 * handleCode, which subclasses override. The static networkFailed flag is set by
 * HeaderInterceptor, is shared by every instance, and makes failures report -2.
 */
package app.push.connection;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import app.push.core.Logger;
import app.push.core.PushPreferences;

public class RequestCallback implements Callback
{
    public static boolean networkFailed = false;

    public final ResultListener2 listener;

    public final WeakReference<Context> contextRef;

    public RequestCallback(Context context, ResultListener2 listener2) {
        contextRef = new WeakReference<>(context);
        listener = listener2;
    }

    @Override
    public void onFailure(Call request, IOException e) {
        String error = null;
        int statusCode = -1;
        // Only an unknown host gets an error body; other IO failures pass a null error.
        if (e instanceof UnknownHostException) {
            error = "{error:unknown host exception}";
        }
        if (networkFailed) {
            statusCode = -2;
        }
        // The base handleCode forwards only -1 and -14, so a -2 failure reaches the listener only
        // through an override such as LocationCallback's.
        handleCode(statusCode, error, e);
    }

    @Override
    public void onResponse(Call request, Response response) {
        try {
            String jsonResponse = response.body().string();
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // The status is the body's code field, not the HTTP status, so an HTTP 500 whose body
            // has code "200" still counts as success.
            int statusCode = Integer.parseInt(jsonObject.getString("code"));
            if (statusCode == 200) {
                listener.onSuccess(statusCode, jsonResponse);
            } else {
                handleCode(statusCode, jsonResponse, null);
            }
        } catch (Exception e) {
            // A body that is not JSON, lacks code, or has a non-numeric code is only logged; the
            // listener is never called.
            StringBuilder sb = new StringBuilder();
            sb.append("request failed :");
            sb.append(request.request().toString());
            sb.append("\t");
            sb.append(e.toString());
            Logger.logInfo("Response failed", sb.toString());
        }
    }

    /**
     * Handles a non-success status: clears the server device id on 901 and
     * reports -1 and -14 to the listener.
     */
    public void handleCode(int status, String string, Throwable throwable) {
        if (status == 901) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            connectionManager.enabled = false;
            connectionManager.processPendingRequests();
            Context context = contextRef.get();
            if (context != null) {
                PushPreferences.setServerDeviceId(context, "");
            }
        }
        if (status == -1 || status == -14) {
            listener.onError(status, string, throwable);
        }
    }
}
