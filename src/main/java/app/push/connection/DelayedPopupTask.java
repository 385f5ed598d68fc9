/*
 * Runnable that checks whether the query's weakly held context still exists and, if so, requests a
 * popup through ApiClient with a RequestCallback bound to that context and query.
 */
package app.push.connection;

import android.content.Context;

public class DelayedPopupTask implements Runnable {
   public final PopupResponseHandler query;

   public DelayedPopupTask(final PopupResponseHandler query) {
      this.query = query;
   }

   @Override
   public void run() {
      Context context = query.contextRef.get();
      if (context == null) {
         return;
      }

      ApiClient.requestPopup(context, new RequestCallback(context, query));
   }
}
