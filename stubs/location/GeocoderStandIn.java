package location;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service (Robolectric's Geocoder answers nothing unless its
 * own instance is set up, and CountryLookupTask makes its own): the country of a location from a
 * few boxes of latitude and longitude; elsewhere no address.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
    static final Object[][] COUNTRIES = {
            {"IE", 51.4, 55.4, -10.7, -6.0},
            {"AT", 46.4, 49.0, 9.5, 17.2},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (Object[] country : COUNTRIES) {
            if (latitude >= (double) country[1] && latitude <= (double) country[2] && longitude >= (double) country[3] && longitude <= (double) country[4]) {
                Address address = new Address(Locale.US);
                address.setCountryCode((String) country[0]);
                addresses.add(address);
            }
        }
        return addresses;
    }
}
