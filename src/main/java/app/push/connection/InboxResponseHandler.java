/*
 * Handles the inbox reply. It stores max_age and base_url in the "gcmlib_pref" preferences when
 * they are present and the context is usable. It then posts an InboxMessage on the event bus
 * carrying the "html" text, or null when that text is missing, empty or cannot be parsed. A
 * request error also posts a null InboxMessage, while an empty successful reply posts nothing.
 */
package app.push.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.push.core.Logger;
import app.push.core.PushPreferences;
import common.core.support.util.CommonHelpers;
import ie.nordavex.extremepush.api.model.InboxMessage;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxResponseHandler implements ResultListener2 {
   public WeakReference<Context> contextRef;

   public InboxResponseHandler(Context context) {
      contextRef = new WeakReference<>(context);
   }

   @Override
   public void onSuccess(int responseCode, String resp) {
      Context context = contextRef.get();
      Logger.logInfo("InboxResponseHandler", "Caught response: " + resp);
      if (context == null) {
         return;
      }

      // Unlike onError, an empty reply returns without posting any InboxMessage.
      if (TextUtils.isEmpty(resp)) {
         return;
      }
      InboxMessage message;

      String campaigns = "";
      try {
         JSONObject object = new JSONObject(resp);
         // max_age defaults to -1, so it is stored only when the reply gives a positive value; for
         // example, {"max_age":3600} stores 3600.
         long maxAge = object.optLong("max_age", -1L);
         if (maxAge > 0 && PushPreferences.isContextUsable(context)) {
            SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putLong("SHARED_INBOX_INVALIDATION_INTERVAL", maxAge);
            sharedPreferencesEditor.apply();
         }
         String baseUrl = object.optString("base_url", null);
         if (!TextUtils.isEmpty(baseUrl) && PushPreferences.isContextUsable(context)) {
            SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
            sharedPreferencesEditor.putString("SHARED_INBOX_URL", baseUrl);
            sharedPreferencesEditor.apply();
         }
         // If parsing fails, campaigns stays empty, so a null InboxMessage is posted below.
         campaigns = object.optString("html", "");
      } catch (JSONException | NullPointerException e) {
         Logger.logException(ResponseParser.TAG, e);
      }

      if (!TextUtils.isEmpty(campaigns)) {
         message = new InboxMessage(campaigns);
      } else {
         message = new InboxMessage(null);
      }
      CommonHelpers.getEventBus().post(message);
   }

   @Override
   public void onError(int responseCode, String resp, Throwable error) {
      Logger.logInfo("InboxResponseHandler", "Failed to retrieve inbox: ");
      InboxMessage message = new InboxMessage(null);
      CommonHelpers.getEventBus().post(message);
   }
}
