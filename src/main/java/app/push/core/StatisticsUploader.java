/*
 * Runnable posted to the main thread by SessionManager that sends the stored sessions to the
 * server's deviceStatistics endpoint through the shared OkHttp client. StatisticsResponseHandler
 * receives the reply. A null request body is logged as zero-second sessions being ignored, and the
 * upload flag is cleared directly. Handled JSON, encoding and null-pointer errors also clear the
 * flag directly.
 */
package app.push.core;

import android.content.Context;

import app.push.connection.ConnectionManager;
import app.push.connection.HttpClientHolder;
import app.push.connection.RequestParams;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;

public class StatisticsUploader implements Runnable {

  /**
   * Raw weak reference, also read by the response handler when it writes sessions back.
   */
  public final WeakReference contextRef;

  /**
   * Sessions in this upload, kept so the response handler can restore them on failure.
   */
  public final Map sessions;

  @Override
  public void run() {
    ConnectionManager connectionManager = ConnectionManager.getInstance();
    Context context = (Context) contextRef.get();
    Map sessions = this.sessions;
    StatisticsResponseHandler responseHandler = new StatisticsResponseHandler(this,
        SessionManager.logTag, "Failed to send " +
        "statistics: ");
    Objects.requireNonNull(connectionManager);
    // Without a device ID nothing is sent: the sessions are written back as after a failure,
    // which clears the flag.
    if (PushPreferences.getServerDeviceId(context).isEmpty()) {
      responseHandler.onFailure(null, null);
    } else {
      String url = PushPreferences.getServerUrl(context)
          + "/push/api/deviceStatistics";
      try {
        // The shared client must be initialised before its use below.
        HttpClientHolder.init(context);
        RequestBody requestBody = RequestParams.sessionStatistics(context, sessions);
        if (requestBody == null) {
          Logger.logInfo(HttpClientHolder.TAG, "Sessions of 0-second-duration have been ignored");
          SessionManager.uploadPending = false;
        } else {
          Request.Builder requestBuilder = new Request.Builder();
          requestBuilder.url(url);
          requestBuilder.post(requestBody);
          Request request = requestBuilder.build();
          // Enqueued asynchronously, so run returns before any reply arrives.
          HttpClientHolder.client.newCall(request).enqueue(responseHandler);
          Logger.logInfo(HttpClientHolder.TAG, "Sent request to: " + url);
        }
      } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
        SessionManager.uploadPending = false;
        Logger.logInfo(HttpClientHolder.TAG, e.toString());
      }
    }
  }

  public StatisticsUploader(WeakReference contextRef, Map sessions) {
    this.contextRef = contextRef;
    this.sessions = sessions;
  }

}
