/*
 * Tracks the device location through the platform LocationManager and forwards status changes and
 * accepted fixes to the native side through MurlJniBridge. The constructor builds one
 * ProviderState per listed provider, and configure marks which of them are wanted.
 * updateProviderRequests turns those flags into requestLocationUpdates or removeUpdates calls,
 * posted to the GL view's thread. Framework callbacks update the per-provider state, reconcile the
 * requests again and recompute a status: 2 when some provider is available, active and AVAILABLE,
 * 0 otherwise. updateProviderRequests and the status scan lock this object while reading the
 * flags.
 */
package app.murl;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker implements LocationListener {
	/**
	 * Per-provider bookkeeping. wanted is the configured request, active means updates have been
	 * requested, available follows the enable and disable callbacks, and state holds the last
	 * LocationProvider status. The remaining fields are this provider's latest fix.
	 */
	public class ProviderState {
		public String name;
		public int state;
		public boolean active;
		public boolean available;
		public boolean wanted;
		public double latitude;
		public double longitude;
		public double altitude;
		public float accuracy;
		public float speed;
		public long time;

		public ProviderState(LocationManager lm, String name) {
			// Starts as TEMPORARILY_UNAVAILABLE, so the status stays 0 until this provider
			// delivers a fix or reports AVAILABLE.
			this.state = LocationProvider.TEMPORARILY_UNAVAILABLE;
			this.latitude = 0.0;
			this.longitude = 0.0;
			this.altitude = 0.0;
			this.speed = 0.0f;
			// An accuracy of -1 marks that no fix has arrived yet.
			this.accuracy = -1.0f;
			this.time = 0;

			this.name = name;

			this.available = false;
			try {
				// If isProviderEnabled throws SecurityException, available stays false.
				this.available = lm.isProviderEnabled(name);
			}
			catch (SecurityException e) {
				e.getMessage();
			}

			this.wanted = false;
			this.active = false;
		}
	}

	public final LocationManager locationManager;

	public final ArrayList<ProviderState> providers;
	/**
	 * Kept equal to providers.size(); every loop is bounded by this count.
	 */
	public int providerCount;

	/**
	 * These tracker-level fields hold the last accepted fix. An accuracy below 0 means none has
	 * been accepted yet, which makes the next fix accepted unconditionally.
	 */
	public double latitude;
	public double longitude;
	public double altitude;
	public float speed;
	public float accuracy;
	public long time;

	public float minDistance;

	/**
	 * -1 matches neither reported value (0 or 2), so the first updateLocationStatus on a running
	 * view always notifies the native side.
	 */
	public int status = -1;

	public final MurlGLView view;

	/**
	 * Rebuilt from each accepted fix; null until the first one.
	 */
	public GeomagneticField magneticField;

	public LocationTracker(Context context, MurlGLView view) {
		this.view = view;

		this.minDistance = 0;
		this.providers = new ArrayList<ProviderState>();
		this.providerCount = 0;
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.altitude = 0.0;
		this.speed = 0.0f;
		this.accuracy = -1.0f;
		this.time = 0;

		// If the service is missing or lists no providers, the list stays empty and hasProviders
		// returns false.
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (this.locationManager != null) {
			List<String> device_providers = this.locationManager.getAllProviders();
			if (device_providers != null) {
				for (String provider_name : device_providers) {
					this.providers.add(new ProviderState(this.locationManager, provider_name));
					this.providerCount++;

					Location location = new Location(provider_name);
					location.toString();
				}
			}
		}
	}

	public boolean hasProviders() {
		return (this.providerCount > 0);
	}

	/**
	 * Zero inputs mean defaults: a 10 m minimum distance and an accuracy of 1, which wants GPS.
	 * For example, configure(0, 25) sets minDistance to 10, leaves GPS unwanted, and wants network
	 * and passive; configure(5, 3) also wants GPS. Providers with any other name keep their
	 * previous wanted flag.
	 */
	public void configure(float minDistanceMeters, float desiredAccuracy) {
		// distance
		if (minDistanceMeters == 0.0f)
			minDistanceMeters = 10.0f;

		// accuracy
		if (desiredAccuracy == 0.0f)
			desiredAccuracy = 1.0f;
		boolean useGPS = (desiredAccuracy < 10.0f);

		// desired providers
		for (int i = 0; i < this.providerCount; i++) {
			ProviderState state = this.providers.get(i);
			if (state.name.compareTo(LocationManager.GPS_PROVIDER) == 0) {
				state.wanted = useGPS;
			}

			if (state.name.compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
				state.wanted = true;
			}

			if (state.name.compareTo(LocationManager.PASSIVE_PROVIDER) == 0) {
				state.wanted = true;
			}
		}

		// apply new configuration
		this.minDistance = minDistanceMeters;
		// Requests are reconciled first, so the status check sees the new active flags.
		this.updateProviderRequests(false);

		// update location status
		this.updateLocationStatus();
	}

	/**
	 * Reconciles each provider's active flag with its wanted flag; clear set to true unwants every
	 * provider first, so all updates stop. Because removeUpdates drops every registration of this
	 * listener, dropping even one provider deactivates all of them and then re-requests those
	 * still wanted. For example, turning GPS off while GPS and network are active posts one
	 * removeUpdates, then a request for network only. The posted calls run on the view's thread in
	 * posting order.
	 */
	public final synchronized void updateProviderRequests(boolean clear) {
		// clear state
		if (clear) {
			for (int i = 0; i < this.providerCount; i++) {
				ProviderState state = this.providers.get(i);
				state.wanted = false;
			}
		}

		// check if an active provider is no longer wanted
		boolean notify = false;
		for (int i = 0; i < this.providerCount; i++) {
			ProviderState state = this.providers.get(i);
			if (!state.wanted && state.active)
				notify = true;
		}

		// de-activate all providers?
		if (notify) {
			for (int i = 0; i < this.providerCount; i++) {
				ProviderState state = this.providers.get(i);
				state.active = false;
			}

			this.view.post(new Runnable() {
				public void run() {
					LocationTracker.this.locationManager.removeUpdates(LocationTracker.this);
				}
			});
		}

		// activate providers
		for (int i = 0; i < this.providerCount; i++) {
			final ProviderState state = this.providers.get(i);
			if (!state.active && state.wanted) {
				state.active = true;
				// Assumed available on activation; a later onProviderDisabled sets it back to
				// false.
				state.available = true;

				final String name = state.name;

				// update provider requests
				this.view.post(new Runnable() {
					public void run() {
						// Asks for updates at most every 1000 ms. minDistance is read when the
						// runnable runs, not when it is posted.
						LocationTracker.this.locationManager.requestLocationUpdates(name, 1000, LocationTracker.this.minDistance, LocationTracker.this);
					}
				});
			}
		}
	}

	/**
	 * Skipped while the view isn't running, which leaves status unchanged so the next call after a
	 * restart still reports any difference.
	 */
	public final void updateLocationStatus() {
		if (!this.view.isRunning())
			return;

		// accept locations if any provider is available and active
		boolean active = false;
		synchronized (this) {
			for (int i = 0; i < this.providerCount && !active; i++) {
				ProviderState state = this.providers.get(i);
				if (state.available && state.active && state.state == LocationProvider.AVAILABLE)
					active = true;
			}
		}

		// send location status to the native side (2 = available, 0 = none)
		int newStatus = (active) ? 2 : 0;
		// Only changes are sent, so repeated calls with the same outcome don't reach the native
		// side.
		if (this.status != newStatus) {
			MurlJniBridge.LocationStatusChanged(this.view.nativeHandle, newStatus);
			this.status = newStatus;
		}
	}

	/**
	 * Stores the fix on its provider, then accepts it as the tracker's location only if it is the
	 * first fix or its accuracy radius is smaller than its distance from the stored location. For
	 * example, a fix 50 m away with accuracy 20 is accepted, while one 5 m away with accuracy 20
	 * is dropped.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		if (location == null)
			return;

		location.toString();

		// reconfigure providers
		this.updateProviderRequests(false);

		// find provider
		ProviderState state = null;
		for (int i = 0; i < this.providerCount; i++) {
			ProviderState stateInfo = this.providers.get(i);
			if (stateInfo.name.compareTo(location.getProvider()) == 0) {
				state = stateInfo;
				break;
			}
		}
		// Fixes from providers not listed at construction are ignored.
		if (state == null)
			return;

		// update provider
		state.latitude = location.getLatitude();
		state.longitude = location.getLongitude();
		state.altitude = location.getAltitude();
		state.accuracy = location.getAccuracy();
		state.speed = location.getSpeed();
		state.time = location.getTime();
		// A delivered fix counts as the provider being available, which can switch the status to 2
		// just below.
		state.state = LocationProvider.AVAILABLE;

		// update location status
		this.updateLocationStatus();

		// get current distance
		boolean newLocation = false;
		if (this.accuracy < 0.0f) {
			newLocation = true;
		}
		else {
			float[] result = new float[1];
			Location.distanceBetween(this.latitude, this.longitude, state.latitude, state.longitude, result);

			// more accurate?
			if (state.accuracy < result[0]) {
				newLocation = true;
			}
		}

		// handle new location
		if (newLocation) {
			// store location
			this.latitude = state.latitude;
			this.longitude = state.longitude;
			this.altitude = state.altitude;
			this.accuracy = state.accuracy;
			this.speed = state.speed;
			this.time = state.time;

			// Location time is in epoch milliseconds, the unit GeomagneticField takes.
			this.magneticField = new GeomagneticField((float)this.latitude, (float)this.longitude, (float)this.altitude, this.time);

			// send location to the native side
			if (this.view.isRunning()) {
				MurlJniBridge.LocationChanged(this.view.nativeHandle, this.latitude, this.longitude, this.altitude, this.accuracy, this.accuracy, this.speed);
			}
		}
	}

	/**
	 * The three provider callbacks share one pattern: update the named provider's flag or state
	 * (an unknown name changes nothing), then reconcile the requests and recompute the status.
	 */
	@Override
	public void onProviderDisabled(String name) {
		for (int i = 0; i < this.providerCount; i++) {
			ProviderState stateInfo = this.providers.get(i);
			if (stateInfo.name.compareTo(name) == 0) {
				stateInfo.available = false;
				break;
			}
		}

		// reconfigure providers
		this.updateProviderRequests(false);

		// update location status
		this.updateLocationStatus();
	}

	@Override
	public void onProviderEnabled(String name) {
		for (int i = 0; i < this.providerCount; i++) {
			ProviderState stateInfo = this.providers.get(i);
			if (stateInfo.name.compareTo(name) == 0) {
				stateInfo.available = true;
				break;
			}
		}

		// reconfigure providers
		this.updateProviderRequests(false);

		// update location status
		this.updateLocationStatus();
	}

	@Override
	public void onStatusChanged(String name, int status, Bundle ext) {
		for (int i = 0; i < this.providerCount; i++) {
			ProviderState stateInfo = this.providers.get(i);
			if (stateInfo.name.compareTo(name) == 0) {
				// status is a LocationProvider constant; updateLocationStatus compares it against
				// AVAILABLE.
				stateInfo.state = status;
				break;
			}
		}

		// reconfigure providers
		this.updateProviderRequests(false);

		// update location status
		this.updateLocationStatus();
	}
}
