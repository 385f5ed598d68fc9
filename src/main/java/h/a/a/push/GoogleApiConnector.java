/*
 * Builds, in the constructor, a client object for the LocationServices API and registers this
 * object as its connection listener and failed listener, as well as an activity listener in
 * ActivityTracker. The finished client is kept in the final field client and added to the shared
 * set in d_2.a. When an activity starts, client.d() is called unless client.e() or client.f()
 * reports true. Callback f logs and calls client.d() again. Callback h posts a
 * GoogleApiClientFailedEvent, and callback i posts a GoogleApiClientConnectedEvent and, on API
 * 26+, starts geofence monitoring.
 */
package h.a.a.push;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import f.d.a.d.e.c_2;
import f.d.a.d.e.j.d_2;
import f.d.a.d.e.j.k.l0;
import f.d.a.d.e.j.k.x1;
import f.d.a.d.k.f_2;

import app.push.core.ActivityTracker;
import app.push.core.Logger;
import app.location.GeofenceManager;

import ie.nordavex.extremepush.api.model.events.GoogleApiClientConnectedEvent;
import ie.nordavex.extremepush.api.model.events.GoogleApiClientFailedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class GoogleApiConnector implements d_2.a_2, d_2.b_2, ActivityTracker.ActivityListener {
    public static final String TAG = "b";
    public static GoogleApiConnector instance;
    /**
     * Assigned before the tracker registration at the end of the constructor, so the activity
     * callbacks always see it non-null.
     */
    public final d_2 client;

    public GoogleApiConnector(Context context) {
        Set scopes = new HashSet<>();
        Set allRequestedScopes = new HashSet<>();
        ArrayMap optionalApiSettings = new ArrayMap<>();
        Map apis = new ArrayMap<>();
        c_2 apiAvailability = c_2.d;
        f.d.a.d.e.j.a_2.a_3<f.d.a.d.k.b.a_2, f.d.a.d.k.a_2> signInClientBuilder = f_2.c;
        ArrayList<d_2.a_2> connectionCallbacks = new ArrayList<>();
        ArrayList<d_2.b_2> failedListeners = new ArrayList<>();
        // The main looper, package name and Context class name taken here are passed into the
        // settings and into each per-API builder below.
        Looper mainLooper = context.getMainLooper();
        String packageName = context.getPackageName();
        String contextClassName = context.getClass().getName();

        // register the location API
        f.d.a.d.e.j.a_2 locationApi = LocationServices.API;
        f.d.a.d.c.a_2.k(locationApi, "Api must not be null");
        // The location API is the only entry in apis, stored with null options that the loop below
        // passes to its builder.
        apis.put(locationApi, null);
        f.d.a.d.c.a_2.k(locationApi.a, "Base client builder must not be null");
        // Implied scopes are empty, so scopes and allRequestedScopes stay equal, and the scope
        // comparison further down holds.
        List impliedScopes = Collections.emptyList();
        allRequestedScopes.addAll(impliedScopes);
        scopes.addAll(impliedScopes);

        f.d.a.d.c.a_2.k(this, "Listener must not be null");
        // This object goes into both listener lists, so i, f and h below are the methods these
        // lists reach.
        connectionCallbacks.add(this);
        f.d.a.d.c.a_2.k(this, "Listener must not be null");
        failedListeners.add(this);
        f.d.a.d.c.a_2.b(!apis.isEmpty(), "must call addApi() to add at least one API");

        f.d.a.d.k.a_2 defaultSignInOptions = f.d.a.d.k.a_2.m;
        f.d.a.d.e.j.a_2<f.d.a.d.k.a_2> signInOptionsApi = f_2.e;
        // Uses the options stored under signInOptionsApi when apis holds that key, otherwise the
        // default from f.d.a.d.k.a_2.m.
        f.d.a.d.k.a_2 signInOptions = apis.containsKey(signInOptionsApi) ? (f.d.a.d.k.a_2) apis.get(signInOptionsApi) : defaultSignInOptions;
        f.d.a.d.e.m.c_2 clientSettings = new f.d.a.d.e.m.c_2(null, scopes, optionalApiSettings, 0, null, packageName, contextClassName, signInOptions);
        Map settingsMap = clientSettings.d;

        // build one client per registered API
        ArrayMap optionalApis = new ArrayMap<>();
        ArrayMap clients = new ArrayMap<>();
        ArrayList<x1> clientCallbacks = new ArrayList<>();
        Iterator iterator = apis.keySet().iterator();
        f.d.a.d.e.j.a_2 signInRequiringApi = null;
        // The loop runs once per entry in apis, here once. Each API is marked optional when
        // settingsMap has an entry for it, and gets one x1 passed as both callback arguments. Its
        // built client is keyed by api.b.
        while (iterator.hasNext()) {
            f.d.a.d.e.j.a_2 api = (f.d.a.d.e.j.a_2) iterator.next();
            Object options = apis.get(api);
            boolean optional = false;
            if (settingsMap.get(api) != null) {
                optional = true;
            }
            optionalApis.put(api, optional);
            x1 callbacks = new x1(api, optional);
            clientCallbacks.add(callbacks);
            f.d.a.d.e.j.a_2.a_3 clientBuilder = api.a;
            Objects.requireNonNull(clientBuilder, "null reference");
            f.d.a.d.e.j.a_2.f_2 builtClient = clientBuilder.a(context, mainLooper, clientSettings, options, callbacks, callbacks);
            clients.put(api.b, builtClient);
            // At most one built client may return true from c(); a second one throws
            // IllegalStateException naming both APIs by their c fields.
            if (builtClient.c()) {
                if (signInRequiringApi != null) {
                    throw new IllegalStateException(api.c + " cannot be used with " + signInRequiringApi.c);
                }
                signInRequiringApi = api;
            }
        }
        // These two checks run only when some client's c() returned true.
        if (signInRequiringApi != null) {
            f.d.a.d.c.a_2.n(true,
                    "Must not set an account in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead",
                    signInRequiringApi.c);
            f.d.a.d.c.a_2.n(scopes.equals(allRequestedScopes),
                    "Must not set scopes in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead.",
                    signInRequiringApi.c);
        }
        // The mode comes from the built clients and is passed into the l0 constructor alongside
        // both listener lists and the per-API callbacks.
        int connectionMode = l0.h(clients.values(), true);
        ReentrantLock lock = new ReentrantLock();
        l0 apiClient = new l0(context, lock, mainLooper, clientSettings, apiAvailability, signInClientBuilder, optionalApis, connectionCallbacks, failedListeners, clients, -1, connectionMode, clientCallbacks);
        Set<d_2> allClients = d_2.a;
        // The shared set is updated under its own monitor.
        synchronized (allClients) {
            allClients.add(apiClient);
        }
        client = apiClient;
        ActivityTracker.getInstance().listeners.add(this);
    }

    @Override
    public void onActivityCreated2(Activity activity) {

    }

    @Override
    public void onActivityStarted2(Activity activity) {
        // Other activity callbacks do nothing; only a start triggers client.d(), and only when
        // client.e() and client.f() are both false.
        if (client != null
                && !client.e()
                && !client.f()
                ) {
            client.d();
        }
    }

    @Override
    public void f(int i) {
        Logger.logInfo(TAG, "Connection to GoogleApi suspended");
        client.d();
    }

    @Override
    public void onActivityStopped2(Activity activity) {

    }

    @Override
    public void h(ConnectionResult connectionResult) {
        Logger.logInfo(TAG, "Connection to GoogleApi failed");
        f.d.c.g0.c_2.L().f(new GoogleApiClientFailedEvent(connectionResult));
    }

    @Override
    public void i(Bundle bundle) {
        f.d.c.g0.c_2.L().f(new GoogleApiClientConnectedEvent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GeofenceManager.getInstance().startMonitoring();
        }
        Logger.logInfo(TAG, "Connection to GoogleApi succeeded");
    }

    @Override
    public void onActivityDestroyed2(Activity activity) {

    }
}
