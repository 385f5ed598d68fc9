/*
 * Empty marker type; CountryLookupTask casts its instance to GeoLocationService.CountryCallback.
 */
package app.push.core;

public interface GeocodeCallback {}
