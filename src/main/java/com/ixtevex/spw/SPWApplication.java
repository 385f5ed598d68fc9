package com.ixtevex.spw;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import galroren.core.EventListener;
import galroren.core.PushConnector;

/**
 * The app: starts the push SDK (its config from the push_server setting: server URL and app key;
 * the sender id empty unless Firebase is configured) and keeps what pushes leave for the game.
 */
public class SPWApplication extends Application implements EventListener {
    /** the custom action of the last push, read by GetPendingNotificationAction */
    public static int pendingNotificationAction;
    /** the bonus of the last push, read by GetPendingBonusAction */
    public static int pendingBonusAction;

    @Override
    public void onCreate() {
        super.onCreate();
        String[] setting = getString(R.string.push_server).split(" ");
        int senderIdResource = getResources().getIdentifier("gcm_defaultSenderId", "string", getPackageName());
        PushConnector.PushConfig config = new PushConnector.PushConfig(setting[1], senderIdResource != 0 ? getString(senderIdResource) : "");
        config.serverUrl = setting[0];
        config.eventListener = this;
        PushConnector.pendingConfig = config;
        PushConnector.activityTracker = new PushConnector.ActivityTracker();
        registerActivityLifecycleCallbacks(PushConnector.activityTracker);
        startAdjust();
    }

    /**
     * Starts Adjust with the app token and environment from the settings (strings.xml), and lets it
     * follow the app's activities.
     */
    void startAdjust() {
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token),
                getString(R.string.adjust_environment)));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) { Adjust.onResume(); }
            @Override public void onActivityPaused(Activity activity) { Adjust.onPause(); }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
