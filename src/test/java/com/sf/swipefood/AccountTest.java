/*
 * Robolectric tests that run the real screens and the push service against the BackendServer that
 * Host.prepare returns. Each test first runs launch: it resets the server, runs the real splash
 * until it starts its next screen, keeps that Intent as settings and reads the stored "duid".
 * Screens are then built with to(), which copies those extras, so every screen sees the settings
 * the splash produced. signIn registers a user on the server and writes the matching values into
 * the SecurityHelper store, and request() builds the same base fields the app sends, so tests can
 * seed or check server state directly. Host.idleUntil returns whether a condition became true
 * within the given milliseconds, which is how each test waits for asynchronous replies to reach
 * the views.
 */
package com.sf.swipefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import app.security.SecurityHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sf.swipefood.Activity.CartActivity;
import com.sf.swipefood.Activity.HelpActivity;
import com.sf.swipefood.Activity.LoginActivity;
import com.sf.swipefood.Activity.MainActivity;
import com.sf.swipefood.Activity.NotificationActivity;
import com.sf.swipefood.Activity.SplashActivity;
import com.sf.swipefood.Activity.TermsActivity;
import com.sf.swipefood.CloudMessaging.MessageService;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import swipefood.host.BackendServer;
import swipefood.host.Host;

/** The account tab, order history and reorder, notifications, help, terms and push messages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Reset in every launch, so orders, notifications and help messages from one test do not carry
     * into the next.
     */
    private BackendServer server;
    /**
     * Also the source of "adset", whose fields request() and the terms test read.
     */
    private Intent settings;   // the extras the splash hands to the next screen
    private Application app;
    /**
     * Read only after the splash has run, because startNextScreen saves it when absent.
     * String.valueOf turns a missing value into "null" rather than throwing.
     */
    private String duid;

    @Before
    public void launch() {
        server = Host.prepare();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The Intent the splash starts, or null when none starts within the time given; launch
        // fails on null.
        settings = Host.runUntilNextActivity(splash, 10_000);
        assertNotNull("the splash starts the next screen", settings);
        duid = String.valueOf(new SecurityHelper().readEncrypted(app, "duid"));
    }

    // ---- jobs ----------------------------------------------------------------------------------------------

    @Test
    public void signedInAccountTabShowsTheUserAndLogoutSignsOut() {
        // The expected name, number and email below are the same values signIn registers and
        // stores.
        signIn();
        MainActivity main = accountTab();
        View root = main.getAccountFragment().requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.llLoginDetails).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.llLogin).getVisibility());
        assertEquals("Asha Rao", text(root, R.id.tvUserName));
        assertEquals("9876500001", text(root, R.id.tvMobileNo));
        assertEquals("asha@example.com", text(root, R.id.tvEmailId));

        // Logout must start LoginActivity, finish MainActivity and erase the stored "aid" and
        // "user_name".
        root.findViewById(R.id.llLogout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(new SecurityHelper().readEncrypted(app, "aid"));
        assertNull(new SecurityHelper().readEncrypted(app, "user_name"));
    }

    @Test
    public void orderHistoryShowsNoOrdersThenThePlacedOrder() throws IOException {
        signIn();
        MainActivity main = accountTab();
        View root = main.getAccountFragment().requireView();
        // Checking both the visibility and the no_orders text waits for the orders reply, not just
        // the first layout pass.
        assertTrue(Host.idleUntil(() -> root.findViewById(R.id.tvPastOrders).getVisibility() == View.VISIBLE
                && main.getString(R.string.no_orders).equals(text(root, R.id.tvPastOrders)), 5_000));

        placeOrder();
        app.sendBroadcast(new Intent("orUpdt"));   // what a status-4 push sends; the tab reloads its orders
        RecyclerView orders = root.findViewById(R.id.rvOrder);
        // Waits for the adapter and for exactly one row, the order just placed.
        assertTrue(Host.idleUntil(() -> orders.getAdapter() != null && orders.getChildCount() == 1, 5_000));
        // The placeholder hides once the list has rows.
        assertEquals(View.GONE, root.findViewById(R.id.tvPastOrders).getVisibility());
        // the summary: name x quantity, with the size when the item has several sizes
        assertEquals("Margherita Pizza x 1(Regular)", text(orders.getChildAt(0), R.id.tvItems));

        // scrolling to the bottom appends the next page, summed up as the first
        for (int i = 0; i < 10; i++) placeOrder();
        // Eleven orders now exist. The reload shows a first page of 10 rows, and scrolling far
        // past any content height reaches the bottom, which loads the eleventh.
        app.sendBroadcast(new Intent("orUpdt"));
        assertTrue(Host.idleUntil(() -> orders.getChildCount() == 10, 5_000));
        ((NestedScrollView) root.findViewById(R.id.nsvAccount)).scrollTo(0, 1_000_000);
        assertTrue(Host.idleUntil(() -> orders.getChildCount() == 11, 5_000));
        assertEquals("Margherita Pizza x 1(Regular)", text(orders.getChildAt(10), R.id.tvItems));
    }

    @Test
    public void reorderWithAnEmptyCartPutsTheOrderInTheCartAndOpensIt() throws IOException {
        signIn();
        placeOrder();
        MainActivity main = accountTab();
        RecyclerView orders = main.getAccountFragment().requireView().findViewById(R.id.rvOrder);
        // A non-null getCartItems means the cart reply has arrived; placing the order left the
        // server cart empty, which the next line checks.
        assertTrue(Host.idleUntil(() -> orders.getChildCount() == 1 && main.getCartItems() != null, 5_000));
        assertTrue("the cart is empty after ordering", main.getCartItems().isEmpty());

        // Reorder with an empty cart must fill the cart and then start CartActivity.
        orders.getChildAt(0).findViewById(R.id.btnReorder).performClick();
        Intent cart = Host.runUntilNextActivity(main, 5_000);
        assertNotNull("the cart opens", cart);
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        // Calls serviceh/apia with only the base fields and reads its "dataa" list. One line must
        // remain, with "parama" "101" and "parami" "1": the same "101" and "1" that placeOrder
        // sent as "parame" and "paramg".
        JsonArray lines = server.call("serviceh/apia", request()).getAsJsonArray("dataa");
        assertEquals(1, lines.size());
        assertEquals("101", str(lines.get(0).getAsJsonObject(), "parama"));
        assertEquals("1", str(lines.get(0).getAsJsonObject(), "parami"));
    }

    @Test
    public void notificationsListAndATapIsReported() throws IOException {
        // Two notifications for this device id; the second id is kept to check its flag after the
        // tap.
        server.addNotification(duid, "Welcome", "Thanks for joining", null, null);
        String id = server.addNotification(duid, "Lunch deal", "20% off pizzas today", null, null);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, to(NotificationActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvNotification);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 2, 5_000));
        assertEquals("Lunch deal", text(list.getChildAt(0), R.id.tvNotifTitle));   // newest first
        assertEquals("Thanks for joining", text(list.getChildAt(1), R.id.tvNotifMsg));
        // The second row's message is short, so its expand link stays hidden.
        assertEquals("a short message offers no expand link", View.GONE, list.getChildAt(1).findViewById(R.id.tvNotifExpand).getVisibility());

        list.getChildAt(0).findViewById(R.id.tvNotifMsg).performClick();
        // readFlag fetches the list again and returns the tapped row's "paramh"; "1" counts as
        // recorded.
        assertTrue("the tap marks the notification read", Host.idleUntil(() -> "1".equals(readFlag(id)), 5_000));
    }

    @Test
    public void helpThreadLoadsAndASentMessageIsAddedAndTheBoxCleared() throws IOException {
        // One message is posted straight to the server before the screen opens. The screen then
        // shows 2 items, the message and its reply, and after one send it shows 4.
        server.call("servicei/apia", request("parame", "10", "paramf", "0", "paramg", "Is the shop open today?"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, to(HelpActivity.class)).setup().get();
        assertTrue(Host.idleUntil(() -> help.getAdapter() != null && help.getAdapter().getItemCount() == 2, 5_000));

        EditText box = help.findViewById(R.id.etMsg);
        box.setText("Where is my order?");
        help.findViewById(R.id.ibSendMsg).performClick();
        assertTrue(Host.idleUntil(() -> help.getAdapter().getItemCount() == 4, 5_000));
        // Index 0 is the newest reply and index 1 the message just sent.
        assertEquals("Where is my order?", help.getDataList().get(1).getParama());   // newest first, after the reply
        // The box is cleared after a successful send.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void termsLoadTheSettingsUrlOrShowTheEmptyViewWithoutOne() {
        // The terms address is the "paramab" field of the "adset" extra.
        String url = JsonParser.parseString(settings.getStringExtra("adset")).getAsJsonObject().get("paramab").getAsString();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, to(TermsActivity.class)).setup().get();
        WebView web = terms.findViewById(R.id.wvTerms);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a page that fails to load shows the empty view, and the page-finished call that follows leaves it there
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.lvEmptyView).getVisibility());

        JsonObject adset = JsonParser.parseString(settings.getStringExtra("adset")).getAsJsonObject();
        // Blanks "paramab" rather than removing it, so the screen gets the key but no address;
        // nothing is loaded and the empty view shows.
        adset.addProperty("paramab", "");
        // putExtra after putExtras replaces only "adset"; the other settings stay as the splash
        // gave them.
        Intent noUrl = to(TermsActivity.class).putExtra("adset", adset.toString());
        TermsActivity empty = Robolectric.buildActivity(TermsActivity.class, noUrl).setup().get();
        assertNull(shadowOf((WebView) empty.findViewById(R.id.wvTerms)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.lvEmptyView).getVisibility());
    }

    @Test
    public void aPushMessageWithTitleAndTextPostsANotification() {
        MessageService service = Robolectric.setupService(MessageService.class);
        // The message arrives percent-encoded, and the posted text must be decoded, so "%20"
        // becomes a space.
        service.onMessageReceived(push("Hello", "Fresh%20pizzas", "2"));
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("Hello", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fresh pizzas", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // a second one of another type: a tap on each opens the app with that notification's own type
        service.onMessageReceived(push("Offer", "Half price", "3"));
        Set<Integer> types = new HashSet<>();
        // Reads "notification_type" from each PendingIntent's saved Intent; -1 marks a missing
        // extra and would break the set comparison.
        for (Notification n : posted()) types.add(shadowOf(n.contentIntent).getSavedIntent().getIntExtra("notification_type", -1));
        assertEquals(Set.of(2, 3), types);
    }

    // ---- rules the jobs rest on ------------------------------------------------------------------------------

    @Test
    public void aServerErrorOrACutReplyShowsTheFailureMessage() {
        signIn();
        String failure = app.getString(R.string.failure_error);
        // 500 is a server error and 200 a cut reply. Each endpoint below is checked with both
        // statuses, and each check passes when the failure_error text shows.
        for (int status : new int[] {500, 200}) {
            // Each check names the endpoint the screen calls and the action that triggers that
            // call.
            assertTrue("orders", Host.spoiledReplyShows(server, "serviceh/apid", status, this::accountTab, failure));
            assertTrue("notifications", Host.spoiledReplyShows(server, "servicec/apia", status,
                    () -> Robolectric.buildActivity(NotificationActivity.class, to(NotificationActivity.class)).setup(), failure));
            assertTrue("help thread", Host.spoiledReplyShows(server, "servicei/apib", status,
                    () -> Robolectric.buildActivity(HelpActivity.class, to(HelpActivity.class)).setup(), failure));
            // The send check needs a screen whose thread has already loaded (empty view shown) and
            // whose box holds text, so only the send call meets the spoiled reply.
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, to(HelpActivity.class)).setup().get();
            assertTrue(Host.idleUntil(() -> help.findViewById(R.id.lvEmptyView).getVisibility() == View.VISIBLE, 5_000));
            ((EditText) help.findViewById(R.id.etMsg)).setText("Where is my order?");
            assertTrue("sent message", Host.spoiledReplyShows(server, "servicei/apia", status,
                    () -> help.findViewById(R.id.ibSendMsg).performClick(), failure));
        }
    }

    @Test
    public void leavingTheAccountTabWhileItsOrdersAreOnTheirWayDropsTheReply() {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, to(MainActivity.class)).setup();
        // Waits for the cart reply before the tab switch, the same order accountTab keeps.
        assertTrue(Host.idleUntil(() -> main.get().getCartDetails() != null, 5_000));
        ((BottomNavigationView) main.get().findViewById(R.id.bnvMain)).setSelectedItemId(R.id.navAccount);
        main.get().getSupportFragmentManager().executePendingTransactions();   // the tab is added and asks for the orders
        // Destroys the activity while the orders call may still be pending.
        main.pause().stop().destroy();
        // Lets 1.5 seconds of work run, so a late reply arrives after destroy. The test passes as
        // long as nothing throws.
        Host.idle(1500);
    }

    @Test
    public void signedOutAccountTabOffersOnlyTheLoginRow() {
        // No signIn, so only what the splash saved is stored.
        View root = accountTab().getAccountFragment().requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.llLogin).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.llLoginDetails).getVisibility());
        // The logout row is hidden as well as the account details.
        assertEquals(View.GONE, root.findViewById(R.id.llLogout).getVisibility());
    }

    @Test
    public void anEmptyHelpMessageIsRefusedAndNotSent() throws IOException {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, to(HelpActivity.class)).setup().get();
        // Waits for the empty thread to finish loading before the click.
        Host.idleUntil(() -> help.findViewById(R.id.lvEmptyView).getVisibility() == View.VISIBLE, 5_000);
        help.findViewById(R.id.ibSendMsg).performClick();
        // The refusal is a visible text "Please Enter Message" anywhere in the window.
        assertTrue(Host.idleUntil(() -> shows(help.getWindow().getDecorView(), "Please Enter Message"), 3_000));
        // The server thread is read directly; a "parama" of "0" in its reply shows that nothing
        // was stored.
        assertEquals("0", str(server.call("servicei/apib", request("parame", "10", "paramf", "0")), "parama"));
    }

    @Test
    public void pushStatusDecidesNotificationAndBroadcast() {
        MessageService service = Robolectric.setupService(MessageService.class);
        // Status "0" posts no notification and sends no order broadcast.
        service.onMessageReceived(push("Quiet", "nothing", "0"));
        assertEquals(0, posted().size());
        assertFalse(broadcast("orUpdt"));

        service.onMessageReceived(push("Reply", "Support answered", null));   // no status: a help refresh only
        assertEquals(0, posted().size());
        // broadcast() scans every broadcast sent so far in the test, so earlier results stay
        // visible to later checks.
        assertTrue(broadcast("vefQueRes"));

        service.onMessageReceived(push("Order ready", "On its way", "4"));
        // posted() is cumulative, so a count of 1 also confirms that the two earlier pushes posted
        // nothing.
        assertEquals(1, posted().size());
        assertTrue(broadcast("orUpdt"));
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    private void signIn() {
        // registerUser returns the id stored as "aid"; the other three values match what is
        // registered.
        String aid = server.registerUser(duid, "Asha Rao", "asha@example.com", "9876500001");
        SecurityHelper store = new SecurityHelper();
        store.saveEncrypted(app, "aid", aid);
        store.saveEncrypted(app, "user_name", "Asha Rao");
        store.saveEncrypted(app, "user_number", "9876500001");
        store.saveEncrypted(app, "user_email", "asha@example.com");
    }

    private Intent to(Class<?> screen) {
        // putExtras(Intent) copies every extra of settings onto the new Intent.
        return new Intent(app, screen).putExtras(settings);
    }

    private MainActivity accountTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, to(MainActivity.class)).setup().get();
        assertTrue(Host.idleUntil(() -> main.getCartDetails() != null, 5_000));   // the tap comes after the cart's reply
        ((BottomNavigationView) main.findViewById(R.id.bnvMain)).setSelectedItemId(R.id.navAccount);
        // Waits until the fragment exists and has a view, because the tab switch completes only
        // after the main looper runs.
        assertTrue(Host.idleUntil(() -> main.getAccountFragment() != null && main.getAccountFragment().getView() != null, 5_000));
        return main;
    }

    /** A request as the app sends it: device id, app id, push token, app key, then the given pairs. */
    private Map<String, String> request(String... pairs) {
        // "paramb" and "paramd" come from the "adset" fields "parama" and "paramac", and "paramc"
        // is sent empty.
        JsonObject adset = JsonParser.parseString(settings.getStringExtra("adset")).getAsJsonObject();
        Map<String, String> m = new LinkedHashMap<>();
        m.put("parama", duid);
        m.put("paramb", str(adset, "parama"));
        m.put("paramc", "");
        m.put("paramd", str(adset, "paramac"));
        // Reads the pairs two at a time, and an odd count throws ArrayIndexOutOfBoundsException. A
        // pair that reuses a base key replaces its value but keeps its position.
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    /** Places an order of one Margherita Pizza (Regular) through the backend's own calls. */
    private void placeOrder() throws IOException {
        // Three calls in turn: save an address, add to a cart, then place the order. Each later
        // call uses the id returned by the one before it.
        JsonObject saved = server.call("servicee/apic", request("paramr", "0", "parame", "Asha Rao", "paramf", "9876500001",
                "paramg", "12 Main St", "params", "0", "paramo", "12.97", "paramp", "77.59"));
        // The saved address's id is "parama" of the first "dataa" entry.
        String address = str(saved.getAsJsonArray("dataa").get(0).getAsJsonObject(), "parama");
        String cart = str(server.call("serviceh/apia", request("parame", "101", "paramf", "1011", "paramg", "1")), "parama");
        // Places the order with the cart id and the address id from the two calls above.
        JsonObject placed = server.call("serviceh/apib", request("paramk", "1", "parame", cart, "paramf", "",
                "paramg", "30", "parami", address, "paraml", "2"));
        // On failure the message shows the whole reply.
        assertTrue(placed.toString(), placed.get("flag").getAsBoolean());
    }

    /**
     * Scans the first list the server returns and gives null when the id is not in it.
     */
    private String readFlag(String notificationId) {
        try {
            for (var n : server.call("servicec/apia", request("parame", "10", "paramf", "0")).getAsJsonArray("dataa"))
                if (notificationId.equals(str(n.getAsJsonObject(), "parama"))) return str(n.getAsJsonObject(), "paramh");
        } catch (IOException e) {
            // Wrapped unchecked so readFlag can be called inside the idleUntil lambda.
            throw new AssertionError(e);
        }
        return null;
    }

    private static RemoteMessage push(String title, String message, String status) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("swipefood@fcm.googleapis.com").addData("title", title).addData("message", message);
        // Without "status", the data carries only a title and a message.
        if (status != null) b.addData("status", status);
        return b.build();
    }

    private List<Notification> posted() {
        // Every notification posted through the system manager during this test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private static String str(JsonObject o, String key) {
        // Throws NullPointerException when the key is absent from the reply.
        return o.get(key).getAsString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View v, String text) {
        // Matches only a shown TextView, EditText included, with the exact text, searching
        // children depth-first.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
