package app.core.data;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the Google advertising id through Play services and logs it; the call blocks, so the
 * task runs on a thread of its own.
 */
public class AdvertisingIdTask implements Runnable {
    private final Activity activity;

    public AdvertisingIdTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            Log.i("Murl", "Advertising id: " + info.getId() + ", limit ad tracking: " + info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.w("Murl", "Advertising id not available: " + e);
        }
    }
}
