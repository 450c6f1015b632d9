/*
 * Drives the app from its splash screen in Robolectric and checks where the launch leads: a fresh
 * install reaches the login screen with seven string extras and leaves an encrypted device id,
 * while a stored skip choice leads to the main screen.
 */
package com.sf.swipefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import app.security.SecurityHelper;
import com.sf.swipefood.Activity.LoginActivity;
import com.sf.swipefood.Activity.MainActivity;
import com.sf.swipefood.Activity.SplashActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import swipefood.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void host() {
        Host.prepare();
    }

    private Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Returns the intent the splash starts within a bound of 10_000, or null, which the assert
        // turns into a failure.
        Intent next = Host.runUntilNextActivity(splash, 10_000);
        assertNotNull("the splash starts the next screen", next);
        return next;
    }

    @Test
    public void freshInstallReachesLoginWithTheSettingsAndADeviceId() {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // All seven extras must be present, but only com_data_g is also checked for being
        // non-empty.
        for (String key : new String[] {"com_data_a", "com_data_b", "com_data_c", "com_data_d", "com_data_e", "adset", "com_data_g"}) {
            assertNotNull(key, next.getStringExtra(key));
        }
        assertFalse("the device's push token is handed on", next.getStringExtra("com_data_g").isEmpty());
        assertNotNull(new SecurityHelper().readEncrypted(Robolectric.setupActivity(Activity.class), "duid"));
    }

    @Test
    public void skippedLoginGoesStraightToMain() {
        // Written before the launch so the splash finds the choice and leaves out the login
        // screen.
        new SecurityHelper().saveEncrypted(Robolectric.setupActivity(Activity.class), "skip_login", "true");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
