/*
 * Host side of the tests and the start command (not part of the app): a Robolectric shadow of Material's
 * SnackbarManager, listed in src/test/resources/robolectric.properties. The manager holds a snackbar that waits in
 * line behind another only weakly, so a garbage collection before its turn would lose it; here each snackbar shown is
 * held until they are forgotten, and the manager itself runs unchanged.
 */
package swipefood.host;

import java.lang.reflect.Field;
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
    private static final List<Object> held = new ArrayList<>();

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

    /**
     * The manager is one per process, and a snackbar shown while another is current waits in line for the other's
     * exit. Forgetting lets go of the snackbars held and starts a new manager, so the next snackbar shows at once; one
     * already on the screen stays until its time is up.
     */
    public static void forget() {
        held.clear();
        try {
            Field instance = Class.forName(MANAGER).getDeclaredField("snackbarManager");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
