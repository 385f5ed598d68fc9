/*
 * Handles the inbox badge reply. A non-empty "badge" field that differs from the stored badge is
 * saved to PushPreferences and posted on the event bus as the InboxBadge built with the foreground
 * activity reference. Empty replies, parse failures, an unchanged badge and request errors instead
 * post a badge whose activity reference is empty.
 */
package app.push.connection;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.push.core.Logger;
import app.push.core.PushPreferences;
import common.core.support.util.CommonHelpers;
import ie.nordavex.extremepush.api.model.InboxBadge;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxBadgeHandler implements ResultListener2 {
   public static final String TAG;
   public InboxBadge inboxBadge;
   public WeakReference<Context> contextRef;

   static {
      TAG = "i";
   }

   public InboxBadgeHandler(Context context, WeakReference<Activity> foreground) {
      contextRef = new WeakReference<>(context);
      inboxBadge = new InboxBadge(foreground);
   }

   @Override
   public void onSuccess(int responseCode, String resp) {
      Context context = contextRef.get();
      Logger.logInfo(TAG, "Caught response: " + resp);
      if(context == null) {
         return;
      }

      if(TextUtils.isEmpty(resp)){
         clearBadge();
         return;
      }

      String remoteBadge = "";
      try {
         // A parse error leaves remoteBadge empty, which leads to the clear path below; the error
         // is logged under ResponseParser.TAG.
         remoteBadge = new JSONObject(resp).optString("badge", "");
      } catch (JSONException | NullPointerException e) {
         Logger.logException(ResponseParser.TAG, e);
      }
      // Example: a stored badge of 3 and a reply of {"badge":"3"} compare equal as strings, so the
      // badge is cleared; a reply of "4" is saved and posted.
      String localBadge = String.valueOf(PushPreferences.getInboxBadge(context));

      if (TextUtils.isEmpty(remoteBadge) || TextUtils.equals(localBadge, remoteBadge)) {
         clearBadge();
         return;
      }

      PushPreferences.setInboxBadge(remoteBadge, context);
      CommonHelpers.getEventBus().post(inboxBadge);
   }

   @Override
   public void onError(int responseCode, String resp, Throwable error) {
      Logger.logInfo(TAG, "Failed to retrieve inboxBadge: ");
      clearBadge();
   }

   public final void clearBadge() {
      CommonHelpers.getEventBus().post(new InboxBadge(new WeakReference<>(null)));
   }

}
