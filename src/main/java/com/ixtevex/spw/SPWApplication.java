package com.ixtevex.spw;

import android.app.Application;

import galroren.core.EventListener;
import galroren.core.PushConnector;

/**
 * The app: starts the push SDK (its config from the push_server setting: server URL and app key;
 * the sender id empty unless Firebase is configured) and keeps what pushes leave for the game.
 */
public class SPWApplication extends Application implements EventListener {
    /** the custom action of the last push, read by GetPendingNotificationAction */
    public static int pendingSetupSteps;
    /** the bonus of the last push, read by GetPendingBonusAction */
    public static int completedSetupSteps;

    @Override
    public void onCreate() {
        super.onCreate();
        String[] setting = getString(R.string.push_server).split(" ");
        int senderId = getResources().getIdentifier("gcm_defaultSenderId", "string", getPackageName());
        PushConnector.PushConfig config = new PushConnector.PushConfig(setting[1], senderId != 0 ? getString(senderId) : "");
        config.serverUrl = setting[0];
        config.eventListener = this;
        PushConnector.pendingConfig = config;
        PushConnector.activityTracker = new PushConnector.ActivityTracker();
        registerActivityLifecycleCallbacks(PushConnector.activityTracker);
    }
}
