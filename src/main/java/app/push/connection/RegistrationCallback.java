/*
 * Receives the result of the Firebase token request started by ConnectionManager.init. On success
 * with a non-empty token, it copies the token into the connector's config when one exists, stores
 * it, and queues a device update so the server learns it.
 */
package app.push.connection;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.push.ConfigReader;
import galroren.core.PushConnector;
import app.push.core.PushPreferences;

public class RegistrationCallback implements OnCompleteListener<String> {

    public final Context context;


    @Override
    public void onComplete(Task<String> result) {
        // A failed task is ignored, and no retry is made here.
        if (!result.isSuccessful()) {
            return;
        }

        String iid = result.getResult();
        if (!TextUtils.isEmpty(iid)) {
            PushConnector connector = PushConnector.instance;
            if (connector != null) {
                ConfigReader configReader = connector.configReader;
                if (configReader != null) {
                    configReader.put("deviceToken", iid);
                }
            }

            PushPreferences.setRegistrationIid(iid, context);
            ConnectionManager.getInstance().queuePendingTags(context);
        }
    }

    public RegistrationCallback(
            ConnectionManager connectionManager, Context context) {
        this.context = context;

    }

}
