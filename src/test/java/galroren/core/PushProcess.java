package galroren.core;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.push.connection.ConnectionManager;
import app.push.connection.FileBackedList;
import app.push.connection.HttpClientHolder;
import app.push.connection.RequestCallback;
import app.push.core.AppLifecycleTracker;
import app.push.core.SessionManager;

import com.ixtevex.spw.SPWApplication;

import common.core.support.util.CommonHelpers;

import org.robolectric.util.ReflectionHelpers;

/** The push SDK's singletons started anew between tests, as in a new process. */
public class PushProcess {
    public static void reset() {
        PushConnector.instance = null;
        PushConnector.appInitialised = false;
        PushConnector.listener = null;
        PushConnector.sessionStartPending = false;
        PushConnector.paused = false;
        PushConnector.messageQueue.clear();
        ConnectionManager.instance = null;
        AppLifecycleTracker.instance = null;
        CommonHelpers.eventBus = null;
        HttpClientHolder.client = null;
        RequestCallback.networkFailed = false;
        FileBackedList.tagsLoaded = false;
        SessionManager.sessionActive = false;
        SessionManager.uploadPending = false;
        SPWApplication.pendingSetupSteps = 0;
        SPWApplication.completedSetupSteps = 0;
        // a library singleton bound to an earlier test's application and main looper
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
