/*
 * Handles the server's reply to a device update. On success it copies each sent parameter into the
 * "gcmlib_pref" shared preferences under a fixed key and passes the body to BeaconUuidSyncer. It
 * then clears ConnectionManager's processing flag and calls processUpdateQueue. On failure it
 * clears that flag first and, unless ResponseParser judges the body a permanent failure, posts
 * retryTask again after a delay from backoff, up to maxRetries times. The context is held weakly,
 * so once it is collected no preferences are written and no retry is posted.
 */
package app.push.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.push.DeviceIdListener;
import galroren.core.PushConnector;
import h.a.a.beacon.BeaconUuidSyncer;
import h.a.a.config.Durations;
import app.push.core.DurationScaler;
import app.push.core.Logger;
import app.push.core.PushPreferences;
import common.core.support.util.CommonHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class DeviceUpdateHandler implements ResultListener2 {
   /**
    * Cap on retries counted in onError. With retryCount starting at 0, retries go out at counts 0
    * through 4, so at most five come from onError.
    */
   private static final int MAX_RETRIES = 5;
   /**
    * Starting delay in milliseconds handed to backoff; scheduleRetry divides the result by 1000 to
    * log it in seconds.
    */
   public Long baseDelay;
   public DurationScaler backoff;
   public int maxRetries;
   public Map<String, String> params;
   /**
    * Number of retries scheduled from onError. scheduleRetry reads it before onError increments
    * it, so the first retry uses count 0.
    */
   public int retryCount;
   /**
    * Built once from the same params map, so every retry posts this same task.
    */
   public Runnable retryTask;
   public Handler handler;
   public WeakReference<Context> contextRef;

   public DeviceUpdateHandler(Context context, Map<String, String> params) {
      this.contextRef = new WeakReference<>(context);
      retryCount = 0;
      // The no-argument Handler binds to the current thread's Looper, so this constructor must run
      // on a thread that has one, and retries run on that thread.
      handler = new Handler();
      baseDelay = Durations.FIVE_MINUTES_MS;
      maxRetries = MAX_RETRIES;
      backoff = new DurationScaler();
      this.params = params;
      retryTask = new DispatchTask(this, params);
   }

   @Override
   public void onSuccess(int responseCode, String body) {
      final Context context = contextRef.get();
      if (context == null) {
         return;
      }

      // A null body is treated as a failed reply: a retry is posted, but retryCount is not
      // advanced and the processing flag is left as it is.
      if (body == null) {
         scheduleRetry();
         return;
      }

      Logger.logInfo("DeviceUpdateHandler", "Catch on device update response:" + body);

      // Persist every value that was sent with the successful update
      Map<String, String> params = this.params;
      // Each recognised key is written with its own editor and apply(). Keys not listed in the
      // switch are skipped without error.
      for (String key : params.keySet()) {
         switch (key) {
            case "token":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_TOKEN", params.get(key)).apply();
               break;
            case "name":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_ANDROID_NAME", params.get(key)).apply();
               break;
            case "device_os":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_DEVICE_OS", params.get(key)).apply();
               break;
            case "device_id":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_ANDROID_ID", params.get(key)).apply();
               break;
            case "xp_device_id":
               // The value is put in the editor and the connector's listener is notified before
               // apply(), so the listener runs before the new id is visible in the preferences.
               String deviceId = params.get(key);
               SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit();
               sharedPreferencesEditor.putString("SHARED_SAVED_DEVICE_ID", deviceId);
               PushConnector connector = PushConnector.instance;
               if (connector != null) {
                  DeviceIdListener listener = connector.deviceIdListener;
                  if (listener != null) {
                     listener.onDeviceIdReceived("GalroRenDeviceID", deviceId);
                  }
               }
               sharedPreferencesEditor.apply();
               break;
            case "country":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_GEOCODE", params.get(key)).apply();
               break;
            case "push_keys":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_RSA_PUBLIC_KEY", params.get(key)).apply();
               break;
            case "push_sender_id":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_SENDER_ID", params.get(key)).apply();
               break;
            case "subscription":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_SUBSCRIPTION_STATUS", params.get(key)).apply();
               break;
            // The referrer and the advertising id are kept only when attributions are enabled;
            // otherwise the sent value is not stored.
            case "referrer":
               if (PushPreferences.isAttributionsEnabled(context)) {
                  CommonHelpers.saveReferrer(context, params.get(key));
               }
               break;
            case "device_adid":
               if (PushPreferences.isAttributionsEnabled(context)) {
                  context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_ADID", params.get(key)).apply();
               }
               break;
            case "external_id":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_EXTERNAL_ID", params.get(key)).apply();
               break;
            case "user_id":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_USER_ID", params.get(key)).apply();
               break;
            case "carrier_name":
               CommonHelpers.saveCarrierName(context, params.get(key));
               break;
            case "user_agent":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_USERAGENT", params.get(key)).apply();
               break;
            case "timezone":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_TIME_ZONE", params.get(key)).apply();
               break;
            case "language":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_LANGUAGE", params.get(key)).apply();
               break;
            case "bundle_version":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_VERSION_NAME", params.get(key)).apply();
               break;
            case "lib_version":
               context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).edit().putString("SHARED_SAVED_LIBRARY_NAME", params.get(key)).apply();
               break;
         }
      }

      // Runs only after all parameters have been handled, and processing is cleared before
      // processUpdateQueue is called.
      BeaconUuidSyncer.syncUuids(body, context);
      ConnectionManager.getInstance().processing = false;
      ConnectionManager.getInstance().processUpdateQueue();
   }

   @Override
   public void onError(int responseCode, String body, Throwable cause) {
      // The flag is reset and the queue resumed before the context check, so the queue moves on
      // even when the context is gone and no retry follows.
      ConnectionManager.getInstance().processing = false;
      ConnectionManager.getInstance().processUpdateQueue();
      final Context context = contextRef.get();
      if (context == null) {
         return;
      }

      Logger.logInfo("DeviceUpdateHandler",
            "Error on device update: " + body + ";\n" + cause.getMessage());
      // Example: a transient error with retryCount 2 posts a retry computed with count 2, then
      // sets retryCount to 3. Once retryCount reaches 5, no further retry is made.
      if (!ResponseParser.isPermanentFailure(body)
            && retryCount < maxRetries) {
         scheduleRetry();
         retryCount = retryCount + 1;
      }
   }

   /**
    * The delay is backoff.scaleByPowerOfTwo(baseDelay, retryCount), computed twice: once for the
    * log and once for postDelayed.
    */
   public final void scheduleRetry() {
      Logger.logInfo("DeviceUpdateHandler", "Delayed registration on : " + backoff.scaleByPowerOfTwo(baseDelay, retryCount) / 1000 + " seconds.");
      handler.postDelayed(retryTask, backoff.scaleByPowerOfTwo(baseDelay, retryCount));
   }
}
