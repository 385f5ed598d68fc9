/*
 * Response listener that only logs: success and failure each write the response text to the log,
 * with no retry or state change.
 */
package app.push.connection;

import app.push.core.Logger;

public class LogResponseHandler implements ResultListener2 {
   public LogResponseHandler() {
   }

   @Override
   public void onSuccess(int status, String result) {
      Logger.logInfo("LogResponseHandler", "request succeeded " + result);
   }

   @Override
   public void onError(int status, String result, Throwable failure) {
      Logger.logInfo("LogResponseHandler", "request failed " + result);
   }
}
