/*
 * Stand-in for the device's push-token service (Firebase instance ids, issued through Play services, which this host
 * lacks): a Robolectric shadow of FirebaseInstanceId, listed in src/test/resources/robolectric.properties. The token is
 * made once per install and kept in the app's own preferences, as the device keeps the one it was issued.
 */
package swipefood.host;

import android.content.SharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    protected String getToken() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("host.push", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
