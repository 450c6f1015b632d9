/*
 * Host side of the tests and the start command (not part of the app): a Robolectric shadow of Material's
 * SnackbarManager, listed in src/test/resources/robolectric.properties. The manager holds a snackbar that waits in
 * line behind another only weakly, so a garbage collection before its turn would lose it; here each snackbar shown is
 * held until Host forgets them, and the manager itself runs unchanged.
 */
package swipefood.host;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = ShadowSnackbarManager.MANAGER, isInAndroidSdk = false)
public class ShadowSnackbarManager {
    static final String MANAGER = "com.google.android.material.snackbar.SnackbarManager";
    private static final String CALLBACK = MANAGER + "$Callback";
    static final List<Object> held = new ArrayList<>();

    @RealObject private Object manager;

    @Implementation
    protected void show(int duration, @ClassName(CALLBACK) Object callback) {
        held.add(callback);
        try {
            Shadow.directlyOn(manager, MANAGER, "show", ClassParameter.from(int.class, duration),
                    ClassParameter.from(Class.forName(CALLBACK, false, manager.getClass().getClassLoader()), callback));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
