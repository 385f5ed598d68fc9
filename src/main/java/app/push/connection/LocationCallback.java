/*
 * Handles failed location and iBeacon event requests. It reads the server code from the error
 * body, and on 901 disables ConnectionManager and clears the stored server device id. On -14 it
 * resends the same event through FcmUpstreamSender, then passes the failure to the listener. Each
 * constructor fills only the fields its event kind needs: region id and Location for location
 * events, a BeaconKey for beacon events, or a Location alone.
 */
package app.push.connection;

import android.content.Context;
import android.location.Location;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import h.a.a.beacon.BeaconKey;
import app.push.core.Logger;
import app.push.core.PushPreferences;
import h.a.a.push.FcmUpstreamSender;

/**
 * Request callback for location and iBeacon events; resends the event upstream when the request fails.
 */
public class LocationCallback extends RequestCallback {

    public String eventType;
    public String regionId;
    public Location location;
    public BeaconKey beacon;

    public LocationCallback(Context context, ResultListener2 listener, Location location, String regionId, String eventType) {
        super(context, listener);
        this.location = location;
        this.regionId = regionId;
        this.eventType = eventType;
    }

    public LocationCallback(Context context, ResultListener2 listener, BeaconKey beaconKey, String eventType) {
        super(context, listener);
        this.beacon = beaconKey;
        this.eventType = eventType;
    }

    public LocationCallback(Context context, ResultListener2 listener, String eventType, Location location) {
        super(context, listener);
        this.eventType = eventType;
        this.location = location;
    }

    @Override
    public void handleCode(int statusCode, String error, Throwable throwable) {
        int status;
        try {
            // The code comes from the error body, not from statusCode. A JSON body without a code
            // field yields -1, and a body that fails to parse yields -14, so such failures go to
            // the upstream resend.
            status = new JSONObject(error).optInt("code", -1);
        } catch (JSONException | NullPointerException e) {
            Logger.logInfo(PushParser.TAG, e.toString());
            status = -14;
        }
        if (status == 901) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            connectionManager.enabled = false;
            connectionManager.processPendingRequests();
            Context context = contextRef.get();
            if (context != null) {
                PushPreferences.setServerDeviceId(context, "");
            }
        }
        // For -14 the event is resent over FCM upstream first. The listener gets the original
        // statusCode for every failure.
        if (status == -14) {
            FcmUpstreamSender sender = new FcmUpstreamSender();
            Context context = contextRef.get();
            if (context == null) {
                // With the context gone nothing is resent and the method returns here, so the
                // listener does not hear of this failure.
                return;
            }
            try {
                // Each event kind rebuilds its request parameters through RequestParams; an
                // unrecognised eventType sends nothing and falls through to the listener.
                if (this.eventType.equals("locationHit")) {
                    sender.sendUpstream(contextRef.get(), RequestParams.locationHitParams(context, this.regionId, this.location));
                } else if (this.eventType.equals("locationExit")) {
                    sender.sendUpstream(contextRef.get(), RequestParams.locationExitParams(context, this.regionId, this.location));
                } else if (this.eventType.equals("iBeaconHit")) {
                    sender.sendUpstream(contextRef.get(), RequestParams.beaconHitParams(context, this.beacon));
                } else if (this.eventType.equals("iBeaconExit")) {
                    sender.sendUpstream(contextRef.get(), RequestParams.beaconExitParams(context, this.beacon));
                } else if (this.eventType.equals("locationCheck")) {
                    // nothing is resent for a location check
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The listener gets the caller's statusCode, not the parsed code. Unlike the base
        // handleCode, this call runs for every code.
        listener.onError(statusCode, error, throwable);
    }
}
