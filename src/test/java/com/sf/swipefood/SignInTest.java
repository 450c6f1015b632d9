/*
 * Walks a user through sign-in with Robolectric: from the splash to the login screen, by phone
 * code or Google account, on to the profile form, and into the main screen. The helpers near the
 * top are the user's steps. sendCode reads the code from the SmsGateway log tag, and next() waits
 * until an activity starts. Each test begins after the host is prepared, the backend is reset and
 * Firebase is signed out. Tests read their results from the encrypted store, toasts, snackbars and
 * the backend's registerUser.
 */
package com.sf.swipefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.security.SecurityHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.sf.swipefood.Activity.LoginActivity;
import com.sf.swipefood.Activity.LoginPostActivity;
import com.sf.swipefood.Activity.MainActivity;
import com.sf.swipefood.Activity.SplashActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import swipefood.host.BackendServer;
import swipefood.host.Host;
import swipefood.host.ShadowSnackbarManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Expected as a toast by the Google, offline and server-error tests alike.
     */
    private static final String FAILURE = "Something went wrong, please try again";
    /**
     * Reads and writes the encrypted store the app itself uses, so tests can seed or check keys
     * such as aid, nid and skip_login.
     */
    private final SecurityHelper store = new SecurityHelper();
    /**
     * Set in host(); registerUser on it yields an account id to compare with the stored aid.
     */
    private BackendServer server;

    @Before
    public void host() {
        server = Host.prepare();
        // Reset so that each test starts from the server's reset state.
        server.reset();
        // Without this, a user signed in by an earlier test could satisfy or break the
        // getCurrentUser checks.
        FirebaseAuth.getInstance().signOut();
    }

    // ---- steps a user takes ---------------------------------------------------------------------------------

    private Intent next(Activity from) {
        // Waits with a bound of 10_000 for from to start another activity, and fails if none does.
        Intent next = Host.runUntilNextActivity(from, 10_000);
        assertNotNull("a next screen is started", next);
        return next;
    }

    private Intent launch() {
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    private LoginActivity login() {
        Intent i = launch();
        // Checks that the launch led to login, then builds that screen from the splash's intent so
        // its extras reach LoginActivity.
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /** Enters the number, presses send; returns the code the gateway delivered (null if none). */
    private String sendCode(LoginActivity login, String number) {
        // Cleared so that only messages logged by this press are read.
        ShadowLog.clear();
        ((EditText) login.findViewById(R.id.etNumber)).setText(number);
        login.findViewById(R.id.btnSendOtp).performClick();
        // Lets the send handler finish its queued work before the log is read.
        Host.idle(100);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsGateway");
        if (logs.isEmpty()) return null;
        // Exactly one message per press; two would mean the code went out twice.
        assertEquals(1, logs.size());
        String msg = logs.get(0).msg;
        assertTrue(msg, msg.startsWith("+91" + number + ": "));
        // Keeps only the six digits, e.g. "+919876543210: 123456 is your verification code" yields
        // "123456".
        return msg.replaceAll(".*: (\\d{6}) is your verification code", "$1");
    }

    private AlertDialog otpDialog() {
        // Takes the most recently shown dialog, so callers must use it right after sending.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void enterCode(AlertDialog dialog, String code) {
        int[] boxes = {R.id.etOtpa, R.id.etOtpb, R.id.etOtpc, R.id.etOtpd, R.id.etOtpe, R.id.etOtpf};
        // Sets one digit per box in order; code needs at least six characters or substring throws.
        for (int k = 0; k < 6; k++) ((EditText) dialog.findViewById(boxes[k])).setText(code.substring(k, k + 1));
        dialog.findViewById(R.id.btnVerifyOtp).performClick();
        Host.idle(100);
    }

    private Intent phoneSignIn(String number) {
        LoginActivity login = login();
        String code = sendCode(login, number);
        // The real code is entered so that the verify step succeeds.
        enterCode(otpDialog(), code);
        return next(login);
    }

    /** A Google account as play-services-auth restores it; its id token carries the account's claims. */
    private static GoogleSignInAccount googleAccount(boolean withToken) throws Exception {
        String claims = "{\"sub\":\"g-4711\",\"email\":\"asha@example.com\",\"name\":\"Asha Rao\"}";
        // Builds a three-part dotted token whose middle part is the claims JSON, base64url-encoded
        // without padding, so the claims can be read back from it.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        // When withToken is false, tokenId is left out, as the Google failure test needs;
        // expirationTime is in seconds, e.g. 1,700,000,000,000 ms now gives 1,700,003,600.
        return GoogleSignInAccount.zab("{\"id\":\"g-4711\"," + (withToken ? "\"tokenId\":\"" + token + "\"," : "")
                + "\"email\":\"asha@example.com\",\"displayName\":\"Asha Rao\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g-4711\",\"grantedScopes\":[]}");
    }

    /** Taps the Google row and hands the sign-in result back as Google's sign-in screen does. */
    private void googleResult(LoginActivity login, int resultCode, GoogleSignInAccount account) {
        login.findViewById(R.id.llGlogin).performClick();
        // The loader must show as soon as the row is tapped, before any result comes back.
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlLoader).getVisibility());
        Intent request = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(request, Shadows.shadowOf(login).getNextStartedActivity());
        // filterEquals compares action, data, type, class and categories but not extras, so only
        // the request's identity is checked.
        assertTrue("Google's sign-in intent", request.filterEquals(login.getSignInIntent()));
        // A null account sends no data at all, as the cancelled case does.
        Intent data = account == null ? null : new Intent().putExtra("googleSignInAccount", account);
        Shadows.shadowOf(login).receiveResult(request, resultCode, data);
        Host.idle(100);
    }

    private String stored(String key) {
        Object v = store.readEncrypted(RuntimeEnvironment.getApplication(), key);
        // Null when the key is absent, so assertNull can check that a key was removed.
        return v == null ? null : v.toString();
    }

    private static String snackbar(Activity a) {
        // Idles 400 so the snackbar can appear before the view tree is read.
        Host.idle(400);
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        ShadowSnackbarManager.forget();   // the form's next snackbar then shows at once rather than waiting in line
        // The last text in tree order counts as the latest snackbar; null when none is shown.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private static void collect(View v, List<String> out) {
        // Walks depth-first over the whole tree, adding the text of every view with the Material
        // snackbar text id.
        if (v.getId() == com.google.android.material.R.id.snackbar_text) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // ---- jobs -----------------------------------------------------------------------------------------------

    @Test
    public void phoneCodeSignsInAndOpensTheProfileFormInEmailMode() {
        LoginActivity login = login();
        // The phone form is visible from the start, with no extra tap.
        assertEquals(View.VISIBLE, login.findViewById(R.id.llPhoneLogin).getVisibility());
        String code = sendCode(login, "9876543210");
        AlertDialog dialog = otpDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etOtpa)).setText(code.substring(0, 1));
        assertTrue("a digit moves on to the next box", dialog.findViewById(R.id.etOtpb).isFocused());
        enterCode(dialog, code);

        Intent post = next(login);
        assertEquals(LoginPostActivity.class.getName(), post.getComponent().getClassName());
        // The default false makes a missing extra fail; true marks email mode, and the Google test
        // expects false.
        assertTrue("email mode", post.getBooleanExtra("data", false));
        assertFalse(dialog.isShowing());
        // The +91 prefix is added to the ten digits the user typed.
        assertEquals("+919876543210", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void wrongCodeKeepsTheDialogAndResendSendsANewCode() {
        LoginActivity login = login();
        String first = sendCode(login, "9876543210");
        AlertDialog dialog = otpDialog();
        // Picks a code that surely differs from the real one: 111111 if the real one is 000000,
        // else 000000.
        enterCode(dialog, first.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid OTP, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays", dialog.isShowing());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        // Cleared so that the count below sees only the resend.
        ShadowLog.clear();
        dialog.findViewById(R.id.tvResendOtp).performClick();
        Host.idle(100);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsGateway");
        assertEquals("a new code is sent", 1, logs.size());
        // Resend closes the old dialog and opens a new one, which must accept the new code.
        assertFalse(dialog.isShowing());
        AlertDialog again = otpDialog();
        assertNotEquals(dialog, again);
        // A looser pattern than sendCode's: the six digits between ": " and the next space.
        enterCode(again, logs.get(0).msg.replaceAll(".*: (\\d{6}) .*", "$1"));
        assertEquals(LoginPostActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void numberChecksEachShowTheirErrorAndSendNoCode() {
        LoginActivity login = login();
        EditText number = login.findViewById(R.id.etNumber);
        // An empty field has its own message, while a dash or only five digits both count as
        // invalid.
        String[][] cases = {{"", "Please enter number."}, {"98765-4321", "Please enter valid number."}, {"98765", "Please enter valid number."}};
        for (String[] c : cases) {
            assertNull(c[0], sendCode(login, c[0]));
            // String.valueOf turns a missing error into "null", so the comparison fails with a
            // readable value.
            assertEquals(c[0], c[1], String.valueOf(number.getError()));
        }
        assertNull("no code dialog", ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void googleSignInOpensTheProfileFormInNumberMode() throws Exception {
        LoginActivity login = login();
        googleResult(login, Activity.RESULT_OK, googleAccount(true));

        Intent post = next(login);
        assertEquals(LoginPostActivity.class.getName(), post.getComponent().getClassName());
        // The default true makes a missing extra fail; false means number mode.
        assertFalse("number mode", post.getBooleanExtra("data", true));
        assertEquals("asha@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void cancelledOrFailedGoogleResultHidesTheLoaderAndTellsTheUser() throws Exception {
        LoginActivity login = login();
        googleResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, login.findViewById(R.id.rlLoader).getVisibility());
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());

        // Cleared so that the second check cannot pass on the first toast.
        ShadowToast.reset();
        googleResult(login, Activity.RESULT_OK, googleAccount(false)); // no id token: the sign-in service refuses it
        assertEquals(View.GONE, login.findViewById(R.id.rlLoader).getVisibility());
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void skipStoresTheChoiceAndTheNextLaunchGoesToMain() {
        LoginActivity login = login();
        // Seeded before the skip so the test can see the skip remove them.
        store.saveEncrypted(login, "aid", "A-old");
        store.saveEncrypted(login, "nid", "N-old");
        login.findViewById(R.id.btnSkip).performClick();

        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("true", stored("skip_login"));
        assertNull(stored("aid"));
        assertNull(stored("nid"));
        // A fresh launch reads skip_login and goes straight to main.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void registrationStoresTheAccountAndOpensMain() {
        LoginPostActivity post = Robolectric.buildActivity(LoginPostActivity.class, phoneSignIn("9876543210")).setup().get();
        // Set so the test can check that registering clears the skip choice.
        store.saveEncrypted(post, "skip_login", "true");
        fill(post, R.id.etName, "Asha Rao");
        fill(post, R.id.etEmail, "asha@example.com");
        post.findViewById(R.id.btnLogin).performClick();

        assertEquals(MainActivity.class.getName(), next(post).getComponent().getClassName());
        assertEquals("Asha Rao", stored("user_name"));
        assertEquals("asha@example.com", stored("user_email"));
        // Stored with the +91 prefix, while registerUser below gets the bare ten digits.
        assertEquals("+919876543210", stored("user_number"));
        assertNull(stored("skip_login"));
        assertNotNull(stored("aid"));
        // Registering the same duid and details again must return the id already stored in aid.
        assertEquals("the backend's account id", server.registerUser(stored("duid"), "Asha Rao", "asha@example.com", "9876543210"), stored("aid"));

        // after logout another person signs in on this device: an account of their own, the first one left as it was
        String first = stored("aid");
        // Only aid is removed; duid stays, so the second person registers from the same device.
        store.removeEncrypted(post, "aid");
        LoginPostActivity second = Robolectric.buildActivity(LoginPostActivity.class, phoneSignIn("9123456780")).setup().get();
        fill(second, R.id.etName, "Ravi Kumar");
        fill(second, R.id.etEmail, "ravi@example.com");
        second.findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), next(second).getComponent().getClassName());
        assertNotEquals(first, stored("aid"));
        // The first person's details still map to the first id after the second registration.
        assertEquals(first, server.registerUser(stored("duid"), "Asha Rao", "asha@example.com", "9876543210"));
    }

    @Test
    public void formChecksEachShowTheirMessage() throws Exception {
        LoginPostActivity email = Robolectric.buildActivity(LoginPostActivity.class, phoneSignIn("9876543210")).setup().get();
        // Each row holds a name, an email and the expected snackbar: empty name, empty email, a
        // three-letter name, a name with _ and !, and an email without a dot in its domain.
        String[][] emailCases = {{"", "asha@example.com", "Please Enter Your Name"}, {"Asha Rao", "", "Please Enter Email Id"},
                {"Ash", "asha@example.com", "Name Must Contains a-z, A-Z, 0-9 Out Of These Characters"},
                {"Asha_Rao!", "asha@example.com", "Name Must Contains a-z, A-Z, 0-9 Out Of These Characters"},
                {"Asha Rao", "asha@example", "Please Enter Valid Email Id"}};
        for (String[] c : emailCases) {
            fill(email, R.id.etName, c[0]);
            fill(email, R.id.etEmail, c[1]);
            email.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[0] + "/" + c[1], c[2], snackbar(email));
        }

        // Back from the form leads to login, whose intent builds a new login screen for the Google
        // path.
        email.onBackPressed();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(email)).setup().get();
        googleResult(login, Activity.RESULT_OK, googleAccount(true));
        // After Google sign-in the form is in number mode, so it is filled with numbers.
        LoginPostActivity number = Robolectric.buildActivity(LoginPostActivity.class, next(login)).setup().get();
        String[][] numberCases = {{"", "Please Enter Number"}, {"98765", "Please Enter Valid Number"}, {"98765-4321", "Please Enter Valid Number"}};
        for (String[] c : numberCases) {
            fill(number, R.id.etNumber, c[0]);
            number.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[0], c[1], snackbar(number));
        }
        // No case may have stored an account id.
        assertNull("nothing was registered", stored("aid"));
        assertNull(Shadows.shadowOf(number).getNextStartedActivity());
    }

    @Test
    public void aServerErrorOrACutReplyShowsTheFailureAndOpensNothing() {
        LoginPostActivity post = Robolectric.buildActivity(LoginPostActivity.class, phoneSignIn("9876543210")).setup().get();
        fill(post, R.id.etName, "Asha Rao");
        fill(post, R.id.etEmail, "asha@example.com");
        // Each status goes to Host.spoiledReplyShows with the endpoint, the click and FAILURE, and
        // the result must be true; per the test's name, 500 is the server error and 200 the cut
        // reply.
        for (int status : new int[] {500, 200})
            assertTrue("status " + status, Host.spoiledReplyShows(server, "serviceb/apic", status,
                    () -> post.findViewById(R.id.btnLogin).performClick(), FAILURE));
        assertNull(Shadows.shadowOf(post).getNextStartedActivity());
    }

    @Test
    public void offlineTheLoginScreenOpensAndTheGoogleRowShowsTheFailure() {
        // The launch runs while online; the network is cut only before the login screen is built.
        Intent loginIntent = launch();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.llGlogin).performClick();
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.rlLoader).getVisibility());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void serverRefusalShowsItsMessageAndBackSignsOut() throws Exception {
        LoginActivity login = login();
        googleResult(login, Activity.RESULT_OK, googleAccount(true));
        LoginPostActivity post = Robolectric.buildActivity(LoginPostActivity.class, next(login)).setup().get();
        fill(post, R.id.etName, "    "); // passes the form's pattern, but the backend wants a real name
        fill(post, R.id.etNumber, "9876543210");
        post.findViewById(R.id.btnLogin).performClick();
        String refusal = "Please enter a valid name, email id and 10 digit number";
        // The refusal arrives as a toast after the backend replies, so the test polls with a bound
        // of 10_000 instead of idling a fixed time.
        assertTrue(Host.idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertNull(stored("aid"));
        assertNull(Shadows.shadowOf(post).getNextStartedActivity());

        // Back from the form after a refusal returns to login and must sign the Firebase user out.
        post.onBackPressed();
        assertEquals(LoginActivity.class.getName(), next(post).getComponent().getClassName());
        assertNull("signed out", FirebaseAuth.getInstance().getCurrentUser());
    }
}
