package galroren.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.push.connection.ConnectionManager;
import app.push.connection.FileBackedList;
import app.push.connection.HttpClientHolder;
import app.push.connection.RequestCallback;
import app.push.core.AppLifecycleTracker;
import app.push.core.SessionManager;

import com.ixtevex.spw.SPWApplication;

import common.core.support.util.CommonHelpers;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** The push SDK's runs: its singletons started anew between tests, and the wait for its work. */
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
        SPWApplication.pendingNotificationAction = 0;
        SPWApplication.pendingBonusAction = 0;
        // a library singleton bound to an earlier test's application and main looper
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds (up to 10 s; the SDK's requests run on other threads). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
