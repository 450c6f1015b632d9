/*
 * Drives the app under Robolectric from the splash screen into the main screen against the test
 * backend, then checks browsing. It covers tab switching and the back-press exit, the home feed
 * and its paging, the category and search lists, and adding items through row buttons and price
 * options. It also covers failure toasts, replies that arrive after the screen is destroyed, and
 * the offline retry. Before each test the backend is reset and the splash is run once to capture
 * the main-screen intent. Helpers build the main activity from that intent, wait up to 10 s for
 * asynchronous replies, and read counts, rows and texts out of RecyclerViews. The cart count and
 * total are read straight from the backend, so they can be compared with what the screen shows.
 */
package com.sf.swipefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import app.account.CategoryFragment;
import app.account.HomeFragment;
import app.account.SearchFragment;
import app.security.SecurityHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sf.swipefood.Activity.ItemListActivity;
import com.sf.swipefood.Activity.MainActivity;
import com.sf.swipefood.Activity.SplashActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import swipefood.host.BackendServer;
import swipefood.host.Host;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Handle returned by Host.prepare. It is reset before each test so carts and event counts from
     * an earlier test do not carry over, and it is queried to check what the app sent.
     */
    private BackendServer server;
    /**
     * Intent the splash started, checked to target MainActivity. Every main activity in these
     * tests is built from it, so the extras the splash passes on are present.
     */
    private Intent mainIntent;

    @Before
    public void launchToMain() {
        server = Host.prepare();
        server.reset();
        // The skip_login flag is written before the splash is built. The assertion below then
        // checks that the splash goes on to MainActivity.
        new SecurityHelper().saveEncrypted(app(), "skip_login", "true");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the splash for up to 10 s until it starts another activity, and returns that
        // intent.
        mainIntent = Host.runUntilNextActivity(splash, 10_000);
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Fails the test with the given label when the condition is still false after idling for 10 s.
     */
    private static void await(String what, BooleanSupplier cond) { assertTrue(what, Host.idleUntil(cond, 10_000)); }

    /**
     * Builds and fully sets up a new MainActivity on each call. A test that calls it twice gets
     * two independent activities.
     */
    private MainActivity main() { return Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get(); }

    private HomeFragment homeLoaded(MainActivity main) {
        HomeFragment home = (HomeFragment) main.getHomeFragment();
        // Both the feed adapter and the cart details must exist, meaning both start-up replies
        // have been applied, so later taps never race them.
        await("home feed", () -> home.getRelevanceAdapter() != null && main.getCartDetails() != null);
        return home;
    }

    private static View row(View root, int rvId, int position) {
        RecyclerView rv = root.findViewById(rvId);
        RecyclerView.ViewHolder[] h = new RecyclerView.ViewHolder[1];
        // The one-element array carries the holder out of the lambda, since a lambda cannot assign
        // a local. The wait repeats until that adapter position is laid out; a position that is
        // never bound fails after 10 s.
        await("row " + position, () -> (h[0] = rv.findViewHolderForAdapterPosition(position)) != null);
        return h[0].itemView;
    }

    /**
     * Counts adapter items rather than laid-out rows, so rows off screen are included.
     */
    private static int count(View root, int rvId) { return ((RecyclerView) root.findViewById(rvId)).getAdapter().getItemCount(); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** The server's cart for this device: {count, sfp total}. */
    private int[] serverCart() throws Exception {
        // Sends the same four common fields the app sends, with the device id read back from
        // encrypted storage. The reply's paramb and paramd are returned as the two slots.
        Map<String, String> req = new LinkedHashMap<>();
        req.put("parama", String.valueOf(new SecurityHelper().readEncrypted(app(), "duid")));
        req.put("paramb", "swipefood-android");
        req.put("paramc", "");
        req.put("paramd", "1");
        JsonObject r = server.call("serviceh/apia", req);
        return new int[] {r.get("paramb").getAsInt(), r.get("paramd").getAsInt()};
    }

    private static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo is how ConnectivityManager reports no connection. Otherwise a
        // connected Wi-Fi NetworkInfo is installed on the shadow.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void collect(View v, int id, List<View> out) {
        // Depth-first walk. isShown is false for a view or any ancestor that is not visible, so
        // hidden copies with the same id are not collected.
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    // ---- jobs ---------------------------------------------------------------------------------------------------

    @Test
    public void bottomNavigationSwitchesTabsAndBackReturnsHomeThenExitsOnSecondPress() {
        MainActivity main = main();
        homeLoaded(main);   // a tap comes after the replies already on their way, as on a device
        // Tab buttons and frames are paired by index: after each click, only the paired frame may
        // be visible. The last entry revisits the category tab to check that the tab is reused.
        int[] navs = {R.id.navCategory, R.id.navSearch, R.id.navAccount, R.id.navCategory};
        int[] frames = {R.id.flCategory, R.id.flSearch, R.id.flAccount, R.id.flCategory};
        Object firstCategory = null;
        for (int i = 0; i < navs.length; i++) {
            main.findViewById(navs[i]).performClick();
            // Runs the fragment transactions posted by the click before the visibility checks.
            shadowOf(Looper.getMainLooper()).idle();
            for (int f : new int[] {R.id.flHome, R.id.flCategory, R.id.flSearch, R.id.flAccount})
                assertEquals(f == frames[i], main.findViewById(f).getVisibility() == View.VISIBLE);
            // Kept so the revisit can be checked against the same fragment instance.
            if (i == 0) firstCategory = main.getCategoryFragment();
        }
        assertSame("a tab is created once", firstCategory, main.getCategoryFragment());
        // Four fragments, one per tab, shows that the revisit added none.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());

        // From another tab, back first returns to home without finishing.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.flHome).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flCategory).getVisibility());
        assertFalse(main.isFinishing());

        // On home, a single press only shows the exit toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 2.1 s the earlier press no longer counts. The next press acts as a first press
        // again, and the one straight after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse("after two seconds back asks again", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The counts come from the reset backend's data: 3 slider pages, 5 recommended items, 3 top
     * categories, 6 trending items, and a first relevance page of 10 out of a total of 12.
     */
    @Test
    public void homeFeedFillsItsRowsPagesToTheTotalAndMoreOpensRecommended() {
        MainActivity main = main();
        HomeFragment home = homeLoaded(main);
        View v = home.requireView();
        androidx.viewpager2.widget.ViewPager2 slider = v.findViewById(R.id.vpTopSlider);
        assertEquals(3, slider.getAdapter().getItemCount());
        // The slider must move from page 0 to page 1 with no input within the 10 s wait.
        await("the slider moves on by itself", () -> slider.getCurrentItem() == 1);
        assertEquals(5, count(v, R.id.rvRecomendItem));
        assertEquals(3, count(v, R.id.rvTopCategories));
        assertEquals(6, count(v, R.id.rvTrending));
        assertEquals(10, count(v, R.id.rvRelevance));

        // scrolling to the bottom loads the next page from where the first ended (12 in all), then stops at the total
        NestedScrollView nsv = v.findViewById(R.id.nsvHome);
        // The first pass loads the last 2 items (10 + 2 = 12). The second pass scrolls to the
        // bottom again, and the size must still be 12, so nothing past the total is appended.
        for (int pass = 0; pass < 2; pass++) {
            // Scrolling to the top first makes the jump to the bottom a real scroll change on
            // every pass.
            nsv.scrollTo(0, 0);
            nsv.scrollTo(0, 1_000_000);
            // Gives 1.1 s of looper time for delayed work started by the scroll before waiting on
            // the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            await("next page", () -> home.relevanceList.size() == 12);
        }
        assertEquals(12, count(v, R.id.rvRelevance));
        assertEquals("Butter Naan", home.relevanceList.get(11).getParamb());
        // Twelve distinct getParama values show that the second page begins after the first page
        // and repeats no item.
        assertEquals(12, home.relevanceList.stream().map(d -> d.getParama()).distinct().count());
        // The loading indicator is hidden once paging has stopped.
        assertEquals(View.GONE, v.findViewById(R.id.lv_itemload).getVisibility());

        v.findViewById(R.id.rlMoreRecomend).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a real ItemListActivity to check that it lists the same
        // 5 recommended items.
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, next).setup().get();
        assertEquals(5, count(list.getWindow().getDecorView(), R.id.rvItems));
        assertEquals("Margherita Pizza", text(row(list.getWindow().getDecorView(), R.id.rvItems, 0), R.id.tvItemName));
        assertEquals("a short description offers no see-full link", View.GONE,
                row(list.getWindow().getDecorView(), R.id.rvItems, 3).findViewById(R.id.tvSeeFullDesc).getVisibility());
    }

    /**
     * The 200dp height gives the item list something to scroll, so reaching its bottom is a real
     * event and not already true at start.
     */
    @Test
    @Config(qualifiers = "h200dp")   // a short screen: one row fills it
    public void categoryGridOpensTheCategorysItemList() {
        MainActivity main = main();
        homeLoaded(main);   // a tap comes after the replies already on their way, as on a device
        main.findViewById(R.id.navCategory).performClick();
        CategoryFragment cat = (CategoryFragment) main.getCategoryFragment();
        await("categories", () -> cat.categories != null);
        assertEquals(5, count(cat.requireView(), R.id.rvCategories));

        // Tapping the category at position 1 must start ItemListActivity with page_type 2 and an
        // adset JSON extra.
        row(cat.requireView(), R.id.rvCategories, 1).findViewById(R.id.cvCat).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("page_type", -1));
        JsonObject adset = JsonParser.parseString(next.getStringExtra("adset")).getAsJsonObject();
        adset.addProperty("paramm", "1");   // one item a page
        // The intent is rebuilt with the edited adset, so the list asks for a single item per page
        // and the two Burgers items span two pages.
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, next.putExtra("adset", adset.toString())).setup().get();
        View root = list.getWindow().getDecorView();
        assertEquals("Burgers", text(root, R.id.tvPageTitle));
        await("first page", () -> list.getItems().size() == 1);
        // Lets the first page settle before any scrolling.
        Host.idle(200);
        // at the bottom the next page is asked for, and scrolling there again while it is on its way asks for no other
        NestedScrollView nsv = root.findViewById(R.id.nsvItems);
        // Bottom, top, bottom in quick succession: the second arrival at the bottom happens while
        // the page-2 request is still pending.
        nsv.scrollTo(0, 1_000_000);
        nsv.scrollTo(0, 0);
        nsv.scrollTo(0, 1_000_000);
        await("second page", () -> list.getItems().size() >= 2);
        // The extra 500 ms gives any duplicate request time to land. Exactly 2 items shows that
        // only one next page was added.
        Host.idle(500);
        assertEquals(2, list.getItems().size());
        assertEquals("Veg Burger", text(row(root, R.id.rvItems, 0), R.id.tvItemName));
        assertEquals("Chicken Burger", text(row(root, R.id.rvItems, 1), R.id.tvItemName));
    }

    @Test
    public void searchSuggestsWhileTypingAndTheButtonShowsResults() {
        MainActivity main = main();
        homeLoaded(main);   // a tap comes after the replies already on their way, as on a device
        main.findViewById(R.id.navSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) main.getSearchFragment();
        View v = search.requireView();
        ((EditText) v.findViewById(R.id.etSearch)).setText("burger");
        // Setting the text alone starts the suggestion request. suggestionData becomes non-null
        // once its reply is applied.
        await("suggestions", () -> search.suggestionData != null);
        assertEquals(View.VISIBLE, v.findViewById(R.id.rvSearchSuggetion).getVisibility());
        assertEquals(2, count(v, R.id.rvSearchSuggetion));

        // The search button replaces the suggestion list with the result list.
        v.findViewById(R.id.ivSearch).performClick();
        await("results", () -> search.resultData != null);
        assertEquals(View.VISIBLE, v.findViewById(R.id.rvSearchResult).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.rvSearchSuggetion).getVisibility());
        assertEquals("Veg Burger", text(row(v, R.id.rvSearchResult, 0), R.id.tvItemName));
        assertEquals(2, count(v, R.id.rvSearchResult));
    }

    @Test
    public void addPlusMinusOnARowChangeTheServerCartTheRowAndTheMiniCart() throws Exception {
        MainActivity main = main();
        HomeFragment home = homeLoaded(main);
        View v = home.requireView();
        // row 2 is Chicken Tikka Pizza, one price (389)
        row(v, R.id.rvRelevance, 2).findViewById(R.id.tvAdd).performClick();
        // The row model's getParaml holds the quantity as a string. The test waits on the model,
        // then checks the server count and the row's view.
        await("added", () -> "1".equals(home.relevanceList.get(2).getParaml()));
        assertEquals(1, serverCart()[0]);
        assertEquals("1", text(row(v, R.id.rvRelevance, 2), R.id.tvQuantity));
        // The main screen's mini cart follows the server count and expands after the first add.
        assertEquals("1 ITEMS", text(main.getWindow().getDecorView(), R.id.tvItemCount));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvCartCount).getVisibility());
        assertTrue(main.getCartExpanded());

        row(v, R.id.rvRelevance, 2).findViewById(R.id.ivPlusQuantity).performClick();
        await("plus", () -> "2".equals(home.relevanceList.get(2).getParaml()));
        int[] cart = serverCart();
        assertEquals(2, cart[0]);
        assertEquals("2 ITEMS", text(main.getWindow().getDecorView(), R.id.tvItemCount));
        // The shown total is compared with the server's own total, so it holds whatever the item's
        // price is.
        assertEquals("\u20B9" + cart[1], text(main.getWindow().getDecorView(), R.id.tvTotSfp));

        // Two minus taps step the quantity 2, 1, 0. Each is awaited before the next tap so the
        // taps never overlap a pending reply.
        for (String left : new String[] {"1", "0"}) {
            row(v, R.id.rvRelevance, 2).findViewById(R.id.ivMinusQuantity).performClick();
            await("minus", () -> left.equals(home.relevanceList.get(2).getParaml()));
        }
        assertEquals(0, serverCart()[0]);
        assertFalse("the mini cart slides out", main.getCartExpanded());
        assertEquals(View.GONE, main.findViewById(R.id.tvCartCount).getVisibility());
        // At zero the row shows its add button again.
        assertEquals(View.VISIBLE, row(v, R.id.rvRelevance, 2).findViewById(R.id.tvAdd).getVisibility());
    }

    @Test
    public void tappingAnItemImageShowsItAndReportsTheView() {
        MainActivity main = main();
        HomeFragment home = homeLoaded(main);
        row(home.requireView(), R.id.rvRelevance, 0).findViewById(R.id.ivItemImage).performClick();
        assertTrue(main.getImageDialog().isShowing());
        // The backend must record exactly one event for item 101 with the argument "1", so the tap
        // reports once and not repeatedly.
        await("view reported", () -> server.itemEventCount("101", "1") == 1);
    }

    // ---- rules --------------------------------------------------------------------------------------------------

    @Test
    public void anItemWithSeveralPricesOpensThePriceOptionsAndAddsTheChosenOne() throws Exception {
        MainActivity main = main();
        HomeFragment home = homeLoaded(main);
        // row 0 is Margherita Pizza: Regular 179, Medium 319, Large 449
        row(home.requireView(), R.id.rvRelevance, 0).findViewById(R.id.tvAdd).performClick();
        await("price sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // assertNotSame makes sure the latest dialog is the price sheet and not the image dialog.
        assertNotSame(main.getImageDialog(), sheet);
        View sv = sheet.getWindow().getDecorView();
        assertEquals("Margherita Pizza", text(sv, R.id.tvItemName));
        assertEquals(3, count(sv, R.id.rvItemPrice));
        // Opening the sheet adds nothing to the server cart.
        assertEquals(0, serverCart()[0]);

        View medium = row(sv, R.id.rvItemPrice, 1);
        assertEquals("Medium", text(medium, R.id.tvSizeName));
        medium.findViewById(R.id.tvAdd).performClick();
        // Waits until the Medium row shows quantity 1 with its quantity controls. The server total
        // then equals the Medium price 319, and the feed row's quantity becomes 1.
        await("option added", () -> "1".equals(text(medium, R.id.tvQuantity)) && medium.findViewById(R.id.llAdd).getVisibility() == View.VISIBLE);
        assertEquals(319, serverCart()[1]);
        assertEquals("1", home.relevanceList.get(0).getParaml());
    }

    @Test
    public void aServerErrorOrACutReplyShowsTheFailureMessage() {
        String failure = app().getString(R.string.failure_error);
        // Each endpoint is checked twice: once with status 500, and once with status 200, the case
        // the test name calls a cut reply.
        for (int status : new int[] {500, 200}) {
            // the home feed and the cart, both asked for at start
            ShadowToast.reset();
            // Both start-up calls are spoiled before a new main activity is built. With the toasts
            // reset just before, exactly two toasts including the failure text are expected per
            // pass.
            server.spoilNext("servicea/apia", status);
            server.spoilNext("serviceh/apia", status);
            main();
            await("home and cart fail", () -> ShadowToast.shownToastCount() == 2 && ShadowToast.showedToast(failure));

            // A second main activity gets healthy start-up replies, so each later step acts on a
            // loaded screen.
            MainActivity main = main();
            HomeFragment home = homeLoaded(main);
            NestedScrollView nsv = home.requireView().findViewById(R.id.nsvHome);
            // Each check pairs an endpoint with the user action that asks for it, and the failure
            // text that must then appear.
            assertTrue("next home page", Host.spoiledReplyShows(server, "servicea/apib", status, () -> {
                nsv.scrollTo(0, 1_000_000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            }, failure));
            assertTrue("price options", Host.spoiledReplyShows(server, "serviceg/apia", status,
                    () -> row(home.requireView(), R.id.rvRelevance, 0).findViewById(R.id.tvAdd).performClick(), failure));
            assertTrue("categories", Host.spoiledReplyShows(server, "serviced/apia", status,
                    () -> main.findViewById(R.id.navCategory).performClick(), failure));
            main.findViewById(R.id.navSearch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View search = main.getSearchFragment().requireView();
            assertTrue("suggestions", Host.spoiledReplyShows(server, "servicef/apia", status,
                    () -> ((EditText) search.findViewById(R.id.etSearch)).setText("burger"), failure));
            assertTrue("results", Host.spoiledReplyShows(server, "servicef/apib", status,
                    () -> search.findViewById(R.id.ivSearch).performClick(), failure));
        }
    }

    /**
     * Nothing is asserted. Each pass destroys the activity while its request is pending, then
     * idles 1.5 s, so the test passes only if the late reply raises no exception.
     */
    @Test
    public void leavingTheAppWhileARequestIsOnItsWayDropsItsReply() {
        // the cart, asked for at start
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup().pause().stop().destroy();
        Host.idle(1500);
        // the home feed again (as its RETRY asks for it), the categories, then the suggestions
        for (int tab : new int[] {R.id.navHome, R.id.navCategory, R.id.navSearch}) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
            homeLoaded(c.get());
            // loadHomeData is called directly for the home tab, standing in for the snackbar
            // retry.
            if (tab == R.id.navHome) ((HomeFragment) c.get().getHomeFragment()).loadHomeData();
            else c.get().findViewById(tab).performClick();
            c.get().getSupportFragmentManager().executePendingTransactions();   // a tab is added; categories are asked for
            if (tab == R.id.navSearch) ((EditText) c.get().getSearchFragment().requireView().findViewById(R.id.etSearch)).setText("burger");
            c.pause().stop().destroy();
            Host.idle(1500);
        }
    }

    @Test
    public void withoutNetworkNothingIsSentAndRetrySendsOnceBack() {
        setNetwork(false);
        MainActivity main = main();
        // Two seconds of looper time gives any request the chance to go out. Neither the feed
        // adapter nor the cart details may exist afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, ((HomeFragment) main.getHomeFragment()).getRelevanceAdapter());
        assertEquals(null, main.getCartDetails());
        List<View> actions = new ArrayList<>();
        collect(main.getWindow().getDecorView(), R.id.snackbar_action, actions);
        // Exactly one shown snackbar action means a single snackbar is up.
        assertEquals(1, actions.size());
        View action = actions.get(0);
        assertEquals("RETRY", ((TextView) action).getText().toString());
        // The snackbar text is found under the same parent as its action.
        assertEquals(main.getString(R.string.internet_error), text((View) action.getParent(), R.id.snackbar_text));

        setNetwork(true);
        // With the network back, one click of the action must fetch the cart.
        action.performClick();
        await("cart fetched on retry", () -> main.getCartDetails() != null);
    }
}
