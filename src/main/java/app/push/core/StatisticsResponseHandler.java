/*
 * Handles the reply to a statistics upload. When the body's JSON code is 200 and the body parses
 * as a success, the upload flag is cleared. Any other outcome, including a body that fails to
 * parse, takes the failure path. That path merges the uploaded sessions with those now on disk and
 * rewrites the file with state -1, which also clears the flag. Sessions on disk win over uploaded
 * ones with the same key because they are added second.
 */
package app.push.core;

import app.push.connection.NoopCallback;
import app.push.connection.PushParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class StatisticsResponseHandler extends NoopCallback {
  public final StatisticsUploader uploader;

  @Override
  public void onResponse(Call call, Response response) {
    try {
      String bodyString = response.body().string();
      JSONObject responseObject = new JSONObject(bodyString);
      // The code comes from the JSON body, not the HTTP status: "200" continues, "500" goes to
      // onFailure.
      int responseCode = Integer.parseInt(responseObject.getString("code"));

      if (responseCode == HttpURLConnection.HTTP_OK) {
        boolean responseSuccess = PushParser.parseSuccess(bodyString);
        if (!responseSuccess) {
          SortedMap<Long, String> sessions = new TreeMap<>();
          sessions.putAll(uploader.sessions);
          sessions.putAll(SessionManager.loadSessionLog(uploader.contextRef));
          SessionManager.runSessionTask(uploader.contextRef, sessions, null, null, -1);
        } else {
          SessionManager.uploadPending = false;
        }
      } else {
        onFailure(call, null);
      }
    } catch (Exception exception) {
      // A reply that does not parse is a failure too: the sessions are restored.
      Logger.logInfo("LogResponseHandler", "request failed :" + call.request().toString() +
          "\t" + exception.toString());
      onFailure(call, null);
    }
  }

  @Override
  public void onFailure(Call call, IOException e) {
    // Neither argument is read, so the null call and exception passed by StatisticsUploader are
    // accepted.
    SortedMap<Long, String> sessions = new TreeMap<>();
    sessions.putAll(uploader.sessions);
    sessions.putAll(SessionManager.loadSessionLog(uploader.contextRef));
    SessionManager.runSessionTask(uploader.contextRef, sessions, null, null, -1);
  }

  public StatisticsResponseHandler(StatisticsUploader uploader, String logTag, String errorMessage) {
    this.uploader = uploader;
  }
}
