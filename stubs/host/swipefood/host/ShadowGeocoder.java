/*
 * Stand-in for the device's geocoding provider (which this host lacks; Robolectric's own Geocoder shadow answers only
 * for a Geocoder object a test holds): a Robolectric shadow of android.location.Geocoder, listed in
 * src/test/resources/robolectric.properties, that holds a few places in Bengaluru around the store and answers with
 * the nearest one.
 */
package swipefood.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    // latitude, longitude, street, area, pin code (empty: none known, as for many places); all in Bengaluru Urban,
    // Karnataka, India
    private static final String[][] PLACES = {
        {"12.9756", "77.6067", "Mahatma Gandhi Road", "Shanthala Nagar", "560001"},
        {"12.9700", "77.5960", "Kasturba Road", "Sampangi Rama Nagar", "560001"},
        {"12.9719", "77.6412", "100 Feet Road", "Indiranagar", "560038"},
        {"12.9334", "77.6260", "80 Feet Road", "Koramangala 4th Block", "560034"},
        {"12.9975", "77.5712", "Sampige Road", "Malleshwaram", "560003"},
        {"12.9857", "77.7310", "ITPL Main Road", "Whitefield", "560066"},
        {"13.0358", "77.5970", "Bellary Road", "Hebbal", ""},
    };

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String[] nearest = null;
        float best = Float.MAX_VALUE;
        float[] d = new float[1];
        for (String[] p : PLACES) {
            Location.distanceBetween(latitude, longitude, Double.parseDouble(p[0]), Double.parseDouble(p[1]), d);
            if (d[0] < best) { best = d[0]; nearest = p; }
        }
        Address a = new Address(Locale.getDefault());
        a.setLatitude(Double.parseDouble(nearest[0]));
        a.setLongitude(Double.parseDouble(nearest[1]));
        a.setAddressLine(0, nearest[2]);
        a.setSubLocality(nearest[3]);
        a.setSubAdminArea("Bengaluru Urban");
        a.setAdminArea("Karnataka");
        a.setCountryName("India");
        a.setPostalCode(nearest[4].isEmpty() ? null : nearest[4]);
        return List.of(a);
    }
}
