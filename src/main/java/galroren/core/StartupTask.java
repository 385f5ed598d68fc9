package galroren.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.push.connection.ConnectionManager;
import app.push.core.PushPreferences;

import java.lang.ref.WeakReference;

/**
 * Run at every activity start: once the device is registered, the device fields that changed
 * since the last update are sent.
 */
public class StartupTask extends AsyncTask<Void, Void, Void> {
    public final PushConnector connector;
    public final WeakReference<Activity> activityRef;

    public StartupTask(PushConnector connector, WeakReference<Activity> activityRef) {
        this.connector = connector;
        this.activityRef = activityRef;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Activity activity = activityRef.get();
        if (activity == null || TextUtils.isEmpty(PushPreferences.getServerDeviceId(activity))) return;
        ConnectionManager.getInstance().queuePendingTags(activity.getApplicationContext());
    }
}
