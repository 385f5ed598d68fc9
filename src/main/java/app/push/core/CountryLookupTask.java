/*
 * Works out the device's country code off the main thread. It starts from the SIM's country and,
 * when a location is given and a geocoder exists, replaces that with the country of the first
 * reverse-geocoded address. Back on the main thread the result is compared with the stored device
 * country. Only a change is saved, and only a change makes the connection manager queue pending
 * tags. The callback must be a GeoLocationService.CountryCallback, because its service is the
 * context used for preferences.
 */
package app.push.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.push.connection.ConnectionManager;

import ie.nordavex.extremepush.location.GeoLocationService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Geocodes location information to determine user's country.
 */
public class CountryLookupTask extends AsyncTask<Location, Void, String> {
  public final Context context;
  public final GeocodeCallback callback;

  @Override
  public String doInBackground(Location... locations) {
    // Only the first location passed to execute is used; a null one skips geocoding.
    Location location = locations[0];
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context
        .TELEPHONY_SERVICE);
    String countryCode = telephonyManager.getSimCountryIso(); //default to SIM country

    if (location != null && Geocoder.isPresent()) {
      Geocoder geocoder = new Geocoder(context, Locale.US);
      List<Address> addresses;
      try {
        // One result is enough, since only the country of the nearest address is wanted.
        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses != null && addresses.size() != 0) {
          countryCode = addresses.get(0).getCountryCode(); //override with location data
        }
        Logger.logInfo("GeocodeUtils", "Country geocode from location: " + countryCode);
      } catch (IOException e) {
        // On an IOException the SIM-based code is returned unchanged.
        Logger.logException("GeocodeUtils", e);
      }
    }

    return countryCode;
  }

  @Override
  public void onPostExecute(String country) {
    super.onPostExecute(country);

    GeoLocationService.CountryCallback geocodeCallback = (GeoLocationService.CountryCallback) callback;
    // Only update if the country differs from the stored value
    if (!TextUtils.equals(country, PushPreferences.getDeviceCountry(geocodeCallback.service))) {
      PushPreferences.setDeviceCountry(country, geocodeCallback.service);
      ConnectionManager.getInstance().queuePendingTags(geocodeCallback.service);
    }
  }

  public CountryLookupTask(Context context, GeocodeCallback callback) {
    this.context = context;
    this.callback = callback;
  }
}
