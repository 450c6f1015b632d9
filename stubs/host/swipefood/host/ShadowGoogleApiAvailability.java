/*
 * Stand-in for the device's Play services check (GoogleApiAvailability, which answers SERVICE_INVALID on this host):
 * a Robolectric shadow, listed in src/test/resources/robolectric.properties, that answers SUCCESS as a device with
 * Play services does.
 */
package swipefood.host;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
