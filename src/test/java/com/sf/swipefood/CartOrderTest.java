/*
 * Tests the cart screen, coupons, delivery addresses, order placing, order details with rating,
 * and the call button under Robolectric against the test backend. Before each test the backend is
 * reset, and the splash is run to get the intent extras it hands on and the stored device id.
 * Tests shape server state directly through signIn, add, addAddress and call, then open screens
 * from intents built the way the app builds them. Screen values are read from views, and server
 * effects are checked by calling the same endpoints again. Bill figures are derived from the seed
 * prices, and delivery distances use Location.distanceBetween measured from the store point.
 */
package com.sf.swipefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.security.SecurityHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sf.swipefood.Activity.AddressActivity;
import com.sf.swipefood.Activity.CartActivity;
import com.sf.swipefood.Activity.LocationActivity;
import com.sf.swipefood.Activity.OffersActivity;
import com.sf.swipefood.Activity.OrderDetailsActivity;
import com.sf.swipefood.Activity.SplashActivity;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import swipefood.host.BackendServer;
import swipefood.host.Host;
import swipefood.host.ShadowGoogleMap;
import swipefood.host.ShadowSnackbarManager;

/** The cart, coupons, delivery address, placing an order, order details and the call button. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {
    /**
     * Store point. Every delivery distance here is measured from it; an address added at STORE_LAT
     * is at distance zero, because addAddress always uses STORE_LNG.
     */
    private static final double STORE_LAT = 12.9716, STORE_LNG = 77.5946;

    private BackendServer backend;
    private Application app;
    private Intent launch;   // the extras the splash hands on
    /**
     * Device id read after the splash has run. It is sent as parama in every backend call the test
     * makes.
     */
    private String duid;

    @Before
    public void setUp() {
        backend = Host.prepare();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        launch = Host.runUntilNextActivity(splash, 10_000);
        // Null here means the splash started no other activity within 10 s.
        assertNotNull(launch);
        duid = String.valueOf(new SecurityHelper().readEncrypted(app, "duid"));
    }

    // ---- the user, the cart and addresses as the backend holds them --------------------------------------------

    private void signIn() {
        // registerUser returns an account id, which is stored encrypted under "aid" where the
        // app's screens read it.
        new SecurityHelper().saveEncrypted(app, "aid", backend.registerUser(duid, "Asha Rao", "asha@example.com", "9876500001"));
    }

    private JsonObject call(String path, String... kv) {
        Map<String, String> req = new LinkedHashMap<>();
        req.put("parama", duid);
        req.put("paramb", "swipefood-android");
        req.put("paramc", launch.getStringExtra("com_data_g"));
        req.put("paramd", "1");
        // kv holds alternating keys and values that follow the four common fields. An odd count
        // throws ArrayIndexOutOfBoundsException, and a repeated key replaces the earlier value in
        // the map.
        for (int i = 0; i < kv.length; i += 2) req.put(kv[i], kv[i + 1]);
        try {
            return backend.call(path, req);
        } catch (Exception e) {
            // Checked failures become an AssertionError, so callers, lambdas included, need no
            // throws clause and the test still fails.
            throw new AssertionError(e);
        }
    }

    private void add(String item, String price, int times) {
        // One backend call per unit, so times calls leave that quantity of the item in the cart.
        for (int i = 0; i < times; i++) call("serviceh/apia", "parame", item, "paramf", price, "paramg", "1");
    }

    private String addAddress(String name, double lat) {
        JsonObject r = call("servicee/apic", "paramr", "0", "parame", name, "paramf", "9876500001", "paramg", "12 MG Road",
                "paramh", "Ashok Nagar", "parami", "560001", "paramj", "", "params", "0", "paramt", "1",
                "paramo", String.valueOf(lat), "paramp", String.valueOf(STORE_LNG));
        // The flag check fails with the whole reply as its message. The new address is taken to be
        // the last entry of dataa, and its parama id is returned.
        assertTrue(r.toString(), r.get("flag").getAsBoolean());
        var list = r.getAsJsonArray("dataa");
        return list.get(list.size() - 1).getAsJsonObject().get("parama").getAsString();
    }

    private JsonObject cart() { return call("serviceh/apia"); }

    /** The intent MainActivity.openCart sends: the launch extras plus the cart reply as "data". */
    private Intent cartIntent(String adset) {
        // Starts from the splash extras and adds the current server cart reply as data, so the
        // cart screen starts from real server state.
        Intent i = new Intent(app, CartActivity.class).putExtras(launch);
        if (adset != null) i.putExtra("adset", adset);
        return i.putExtra("data", cart().toString());
    }

    private CartActivity openCart() { return openCartWith(null).get(); }

    /** The map screen that the cart's add-address row opens. */
    private static LocationActivity locationFrom(CartActivity cart) {
        cart.findViewById(R.id.tvAddAddres).performClick();
        // The map screen is built from the intent the cart started when its add-address row was
        // clicked.
        return Robolectric.buildActivity(LocationActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
    }

    private ActivityController<CartActivity> openCartWith(String adset) {
        return Robolectric.buildActivity(CartActivity.class, cartIntent(adset)).setup();
    }

    // ---- reading the screen ------------------------------------------------------------------------------------

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /** The text view of the newest snackbar on the activity's window, or null. */
    private static TextView snackbar(Activity a) {
        TextView[] last = new TextView[1];
        find(a.getWindow().getDecorView(), last);
        return last[0];
    }

    private static void find(View v, TextView[] last) {
        // Keeps the last match in depth-first order, which is what this helper treats as the
        // newest snackbar.
        if (v.getId() == R.id.snackbar_text) last[0] = (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), last);
    }

    /** The newest snackbar's text; the app's next snackbar then shows at once rather than waiting in line. */
    private static String snackText(Activity a) {
        // One hundred milliseconds of idling lets a just-posted snackbar appear before the search.
        Host.idle(100);
        TextView t = snackbar(a);
        ShadowSnackbarManager.forget();
        return t == null ? null : t.getText().toString();
    }

    private static View row(Activity a, int recycler, int position) {
        RecyclerView rv = a.findViewById(recycler);
        // Measuring at 1080 px wide and at most 4000 px tall, then laying out, binds the rows
        // without looper idling. A position that is not bound gives a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rating slider's first page's bar. */
    private static RatingBar firstRatingBar(Activity a) {
        // ViewPager2 keeps its pages in an internal RecyclerView at child 0. It is laid out at
        // 1080×960 so page 0 gets bound.
        RecyclerView pages = (RecyclerView) ((ViewPager2) a.findViewById(R.id.vpRatingSlider)).getChildAt(0);
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 960);
        return pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rBarItem);
    }

    private static boolean waitText(Activity a, int id, String expected) {
        // Returns false rather than failing, so callers wrap it in assertTrue.
        return Host.idleUntil(() -> expected.equals(text(a, id)), 10_000);
    }

    // ---- jobs --------------------------------------------------------------------------------------------------

    @Test
    public void cartShowsLinesAndBillAndItsButtonsChangeTheServerCart() {
        signIn();
        addAddress("Asha Rao", STORE_LAT);
        add("101", "1011", 2);   // Margherita Regular: mrp 199, price 179
        add("201", "2011", 1);   // Veg Burger: mrp 99, price 89
        // Bill: mrp 2×199 + 99 = 497, price 2×179 + 89 = 447, item discount 50, tax 5 % of 447 =
        // 22.35, and no delivery charge since the address is at the store. The grand total is 447
        // + 22.35 = 469.35.
        CartActivity cart = openCart();

        assertEquals(2, ((RecyclerView) cart.findViewById(R.id.rvCart)).getAdapter().getItemCount());
        View first = row(cart, R.id.rvCart, 0);
        assertEquals("Margherita Pizza (Regular)", ((TextView) first.findViewById(R.id.tvItemName)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.tvQuantity)).getText().toString());
        // Line total 2 × 179 = 358.
        assertEquals("₹358", ((TextView) first.findViewById(R.id.tvTotalSfp)).getText().toString());
        assertEquals("₹497.00", text(cart, R.id.tvItemTotalMrp));
        assertEquals("₹50.00", text(cart, R.id.tvItemTotalDis));
        assertEquals("₹0.00", text(cart, R.id.tvDeliveryCharge));
        assertEquals("₹22.35", text(cart, R.id.tvTaxCharge));     // 5 % of 447
        assertEquals("₹469.35", text(cart, R.id.tvGrandTot));
        assertEquals("Asha Rao", text(cart, R.id.tvPersonName));
        assertEquals("a short description offers no see-full link", View.GONE, first.findViewById(R.id.tvSeeFullDesc).getVisibility());

        first.findViewById(R.id.ivPlusQuantity).performClick();
        // One more Margherita raises the mrp to 3×199 + 99 = 696, and the server line's parami
        // then reads 3.
        assertTrue(waitText(cart, R.id.tvItemTotalMrp, "₹696.00"));
        assertEquals("3", cart().getAsJsonArray("dataa").get(0).getAsJsonObject().get("parami").getAsString());

        row(cart, R.id.rvCart, 1).findViewById(R.id.ivMinusQuantity).performClick();   // the burger's last one
        // Removing the burger leaves 3×199 = 597 and a single server line.
        assertTrue(waitText(cart, R.id.tvItemTotalMrp, "₹597.00"));
        assertEquals(1, cart().getAsJsonArray("dataa").size());

        row(cart, R.id.rvCart, 0).findViewById(R.id.ivItemDelete).performClick();
        // Deleting the last line shows the empty view, and the server's paramb count drops to 0.
        assertTrue(Host.idleUntil(() -> shown(cart, R.id.llCartEmpty), 10_000));
        assertEquals("0", cart().get("paramb").getAsString());
    }

    @Test
    public void couponIsAppliedOrRefusedWithTheServersReason() {
        signIn();
        add("101", "1011", 2);   // 358 after item discounts
        CartActivity cart = openCart();
        EditText code = cart.findViewById(R.id.etOfferCode);

        cart.findViewById(R.id.btnApplyOffer).performClick();
        // An empty code is refused with a snackbar before any coupon is applied.
        assertEquals("Please Enter Coupon Code", snackText(cart));

        // The code is typed in lower case, yet the message reports it upper-cased.
        code.setText("welcome50");
        cart.findViewById(R.id.btnApplyOffer).performClick();
        assertTrue(waitText(cart, R.id.tvCouponDis, "₹50.00"));
        assertEquals("Coupon WELCOME50 applied", snackText(cart));
        // An applied coupon is reported in green, and a refused one in red.
        assertEquals(Color.GREEN, snackbar(cart).getCurrentTextColor());
        assertEquals("₹325.90", text(cart, R.id.tvGrandTot));   // 358 - 50 + 17.90 tax

        code.setText("NOPE");
        cart.findViewById(R.id.btnApplyOffer).performClick();
        // A refused code sets the coupon discount back to 0.
        assertTrue(waitText(cart, R.id.tvCouponDis, "₹0.00"));
        assertEquals("Invalid coupon code", snackText(cart));
        assertEquals(Color.RED, snackbar(cart).getCurrentTextColor());
    }

    @Test
    public void addressNeedsLoginAndIsPickedFromTheServersList() {
        add("101", "1011", 1);
        CartActivity guest = openCart();
        // Without signIn, both address rows only show the login snackbar and start no activity.
        guest.findViewById(R.id.tvAddAddres).performClick();
        assertEquals("Please login to continue", snackText(guest));
        guest.findViewById(R.id.tvChangeAddress).performClick();
        assertEquals("Please login to continue", snackText(guest));
        assertNull(shadowOf(guest).getNextStartedActivity());

        signIn();
        addAddress("Home Person", STORE_LAT);
        // The second address is 0.01° further north and is listed second.
        addAddress("Office Person", STORE_LAT + 0.01);
        ActivityController<CartActivity> controller = openCartWith(null);
        CartActivity cart = controller.get();
        cart.findViewById(R.id.tvChangeAddress).performClick();
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());

        AddressActivity list = Robolectric.buildActivity(AddressActivity.class, next).setup().get();
        assertTrue(Host.idleUntil(() -> ((RecyclerView) list.findViewById(R.id.rvAddress)).getAdapter() != null, 10_000));
        View office = row(list, R.id.rvAddress, 1);
        // Choosing the radio button on row 1 finishes the list straight away.
        office.findViewById(R.id.rbSelectAddress).performClick();
        assertTrue(list.isFinishing());

        // The pause and resume are what bring the cart to show the picked address, its number
        // shown with the +91 prefix.
        controller.pause().resume();
        assertEquals("Office Person", text(cart, R.id.tvPersonName));
        assertEquals("+919876500001", text(cart, R.id.tvContactNumber));
    }

    @Test
    public void addressIsPickedOnTheMapSavedAndOrderedTo() {
        signIn();
        add("101", "1011", 1);   // price 179, tax 8.95
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(12.9857);   // Whitefield, beyond the delivery radius
        device.setLongitude(77.7310);
        // The simulated device position is roughly 15 km from the store, so the map must center on
        // it and show the not-available banner.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(device);
        CartActivity cart = openCart();
        LocationActivity location = locationFrom(cart);

        assertTrue(Host.idleUntil(() -> shadowOf(location).getLastRequestedPermission() != null, 10_000));
        ShadowActivity.PermissionsRequest asked = shadowOf(location).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);   // the user allows it
        // A grant result of 0 is PERMISSION_GRANTED for both requested permissions.
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        assertTrue(Host.idleUntil(() -> location.getCurrentMarker() != null, 10_000));
        GoogleMap map = location.getMMap();
        assertEquals(new LatLng(12.9857, 77.7310), map.getCameraPosition().target);
        assertTrue(shown(location, R.id.llDelNotAvailable));

        LatLng spot = new LatLng(12.9712, 77.6395);   // near Indiranagar, about 5 km from the store
        ((ShadowGoogleMap) Shadow.extract(map)).panTo(spot);
        assertEquals(spot, location.getCurrentMarker().getPosition());
        assertFalse(shown(location, R.id.llDelNotAvailable));
        assertEquals("100 Feet Road, Indiranagar, Bengaluru Urban, Karnataka, India, 560038", text(location, R.id.tvAddress));
        // a place the geocoder knows no PIN code for still gets its address
        ((ShadowGoogleMap) Shadow.extract(map)).panTo(new LatLng(13.0358, 77.5970));
        assertEquals("Bellary Road, Hebbal, Bengaluru Urban, Karnataka, India, ", text(location, R.id.tvAddress));
        ((ShadowGoogleMap) Shadow.extract(map)).panTo(spot);

        location.findViewById(R.id.btnConfirmLocation).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        fill(sheet, "Asha Rao", "9876500001", "14 Cross Road");
        sheet.findViewById(R.id.tvHome).performClick();
        sheet.findViewById(R.id.btnAddSave).performClick();
        // After the name, number, address and type are filled, saving must start AddressActivity
        // within 10 s.
        Intent saved = Host.runUntilNextActivity(location, 10_000);
        assertEquals(AddressActivity.class.getName(), saved.getComponent().getClassName());
        // The stored address is read back with paramr 3; its paramm and paramn must be the panned
        // latitude and longitude.
        JsonObject stored = call("servicee/apic", "paramr", "3").getAsJsonArray("dataa").get(0).getAsJsonObject();
        assertEquals("12.9712", stored.get("paramm").getAsString());
        assertEquals("77.6395", stored.get("paramn").getAsString());

        cart.finish();   // the user leaves the list and the cart, then opens the cart again from the menu
        CartActivity again = openCart();
        float[] d = new float[1];
        Location.distanceBetween(STORE_LAT, STORE_LNG, spot.latitude, spot.longitude, d);
        // The spot lies beyond 3 km, so the free branch does not apply. At about 4.9 km, (4.9 − 3)
        // × 10 is about 19, so the minimum of 20 applies.
        double charge = Math.max(20, (d[0] / 1000.0 - 3) * 10);
        assertEquals("14 Cross Road, Bengaluru Urban-560038", text(again, R.id.tvAddress));
        // substring(1) drops the rupee sign, and 0.011 allows for rounding to two decimals.
        assertEquals(charge, Double.parseDouble(text(again, R.id.tvDeliveryCharge).substring(1)), 0.011);

        again.findViewById(R.id.btnConfirmOrder).performClick();
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000));
        JsonObject order = call("serviceh/apid", "parame", "10", "paramf", "0").getAsJsonArray("dataa").get(0).getAsJsonObject();
        assertEquals("560038", order.get("paramg").getAsString());
        // The newest order's paramj total is price 179 + tax 8.95 + the delivery charge.
        assertEquals(179 + 8.95 + charge, order.get("paramj").getAsDouble(), 0.011);
    }

    @Test
    public void locationSheetChecksItsFields() {
        signIn();
        add("101", "1011", 1);
        LocationActivity location = locationFrom(openCart());
        location.findViewById(R.id.btnConfirmLocation).performClick();
        Dialog s = ShadowDialog.getLatestDialog();
        fill(s, "Asha Rao", "9876500001", "12 MG Road");
        s.findViewById(R.id.btnAddSave).performClick();
        // With no address type chosen, save is refused first, before any field is checked.
        assertEquals("Please Select Address Type", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.tvHome).performClick();
        // Each row holds name, number, address and the expected toast. A two-letter name, a
        // five-digit number and an empty field are each refused.
        String[][] refused = {
            {"", "9876500001", "12 MG Road", "Please Enter Your Name"},
            {"Jo", "9876500001", "12 MG Road", "Name Must Contains a-z, A-Z, 0-9 Out Of These Characters"},
            {"Asha Rao", "98765", "12 MG Road", "Please Enter Valid Number"},
            {"Asha Rao", "9876500001", "", "Please Enter Address"},
        };
        for (String[] r : refused) {
            fill(s, r[0], r[1], r[2]);
            s.findViewById(R.id.btnAddSave).performClick();
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
        }
    }

    private static void fill(Dialog sheet, String name, String number, String address) {
        ((EditText) sheet.findViewById(R.id.etName)).setText(name);
        ((EditText) sheet.findViewById(R.id.etNumber)).setText(number);
        ((EditText) sheet.findViewById(R.id.etAddress)).setText(address);
    }

    @Test
    public void confirmingChecksServiceHoursAndAddressThenPlacesTheOrder() {
        signIn();
        add("101", "1011", 1);
        JsonObject adset = JsonParser.parseString(launch.getStringExtra("adset")).getAsJsonObject();
        adset.addProperty("params", "10:00:00");   // an empty window: never open
        adset.addProperty("paramt", "10:00:00");
        CartActivity closed = openCartWith(adset.toString()).get();
        closed.findViewById(R.id.btnConfirmOrder).performClick();
        // Hours are checked ahead of the address: this cart has no address yet and still gets the
        // hours message.
        assertEquals("Service available at 10:00 AM to 10:00 AM", snackText(closed));

        // Built with the default launch adset, so the hours pass and the missing address is
        // reported instead.
        CartActivity noAddress = openCart();
        noAddress.findViewById(R.id.btnConfirmOrder).performClick();
        assertEquals("Please add a delivery address", snackText(noAddress));

        addAddress("Asha Rao", STORE_LAT);
        CartActivity cart = openCart();
        cart.findViewById(R.id.btnConfirmOrder).performClick();
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertTrue(shown(cart, R.id.llCartEmpty));
        assertEquals("0", cart().get("paramb").getAsString());
        // After the order, the cart is empty on the server and the order listing reports 1 in
        // parama.
        assertEquals("1", call("serviceh/apid", "parame", "10", "paramf", "0").get("parama").getAsString());
        done.findViewById(R.id.tvViewOrder).performClick();
        assertTrue(cart.isFinishing());
    }

    @Test
    public void orderDetailsShowTheBillAsPlacedAndStoreARating() {
        signIn();
        String address = addAddress("Asha Rao", STORE_LAT);
        add("101", "1011", 2);
        add("201", "2011", 1);
        String cartId = cart().get("parama").getAsString();
        // The order is placed directly with WELCOME50 to the added address, so the details screen
        // shows the bill the server stored.
        JsonObject placed = call("serviceh/apib", "parame", cartId, "paramf", "WELCOME50", "paramg", "0", "parami", address,
                "paraml", "0", "paramk", "1");
        String orderId = placed.get("parama").getAsString();

        Intent plain = new Intent(app, OrderDetailsActivity.class).putExtras(launch).putExtra("param", orderId).putExtra("page_type", 0);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, plain).setup().get();
        assertTrue(waitText(details, R.id.tvGrandTot, "₹419.35"));   // 447 - 50 + 22.35
        // The item mrp shows here without decimals, unlike the cart screen.
        assertEquals("₹497", text(details, R.id.tvItemTotalMrp));
        assertEquals("₹50.00", text(details, R.id.tvItemTotalDis));
        assertEquals("₹50.00", text(details, R.id.tvCouponDis));
        assertEquals("₹22.35", text(details, R.id.tvTaxCharge));
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.rvOrderItem)).getAdapter().getItemCount());
        assertEquals("a short description offers no see-full link", View.GONE,
                row(details, R.id.rvOrderItem, 1).findViewById(R.id.tvSeeFullDesc).getVisibility());
        // page_type 0 hides the rating slider; the page_type 1 copy below shows it.
        assertFalse(shown(details, R.id.llRateSlider));

        Intent rate = new Intent(plain).putExtra("page_type", 1);
        OrderDetailsActivity rating = Robolectric.buildActivity(OrderDetailsActivity.class, rate).setup().get();
        assertTrue(Host.idleUntil(() -> shown(rating, R.id.llRateSlider), 10_000));
        ViewPager2 pager = rating.findViewById(R.id.vpRatingSlider);
        RatingBar bar = firstRatingBar(rating);
        bar.setRating(4f);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);   // as a touch on the bar reports it
        // A rating moves the pager on to page 1, and the server then returns paramm 4.0 for the
        // order.
        assertTrue(Host.idleUntil(() -> pager.getCurrentItem() == 1, 10_000));
        JsonObject stored = call("serviceh/apib", "parame", orderId, "paramk", "0");
        assertEquals("4.0", stored.getAsJsonArray("dataa").get(0).getAsJsonObject().get("paramm").getAsString());
    }

    @Test
    public void callButtonAsksForPermissionThenDialsTheSettingsNumber() {
        add("101", "1011", 1);
        CartActivity cart = openCart();
        cart.findViewById(R.id.ivDial).performClick();
        // Without CALL_PHONE, the first tap only requests the permission.
        assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(cart).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(cart).clearNextStartedActivities();   // the permission request
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        cart.findViewById(R.id.ivDial).performClick();
        Intent dial = shadowOf(cart).getNextStartedActivity();
        // Once the permission is granted, the tap dials directly with ACTION_CALL rather than
        // opening a dialer.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+919876543210", dial.getDataString());
    }

    // ---- rules -------------------------------------------------------------------------------------------------

    @Test
    public void aServerErrorOrACutReplyShowsTheFailureMessage() {
        signIn();
        String address = addAddress("Asha Rao", STORE_LAT);
        add("101", "1011", 1);
        // One order is placed first so details and rating have data to load. An item is then added
        // again so the cart has a row for the plus step.
        String orderId = call("serviceh/apib", "parame", cart().get("parama").getAsString(), "paramf", "", "paramg", "0",
                "parami", address, "paraml", "0", "paramk", "1").get("parama").getAsString();
        add("101", "1011", 1);
        Intent details = new Intent(app, OrderDetailsActivity.class).putExtras(launch).putExtra("param", orderId).putExtra("page_type", 1);
        String failure = app.getString(R.string.failure_error);
        // Each endpoint is checked with status 500 and with a spoiled status 200 reply.
        for (int status : new int[] {500, 200}) {
            assertTrue("order details", Host.spoiledReplyShows(backend, "serviceh/apib", status,
                    () -> Robolectric.buildActivity(OrderDetailsActivity.class, details).setup(), failure));
            // A fresh details screen with healthy replies is built to reach the rating bar.
            OrderDetailsActivity rating = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup().get();
            assertTrue(Host.idleUntil(() -> shown(rating, R.id.llRateSlider), 10_000));
            RatingBar bar = firstRatingBar(rating);
            assertTrue("rating", Host.spoiledReplyShows(backend, "servicee/apie", status,
                    () -> bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true), failure));

            CartActivity cart = openCart();
            assertTrue("cart", Host.spoiledReplyShows(backend, "serviceh/apia", status,
                    () -> row(cart, R.id.rvCart, 0).findViewById(R.id.ivPlusQuantity).performClick(), failure));
            ((EditText) cart.findViewById(R.id.etOfferCode)).setText("WELCOME50");
            assertTrue("coupon", Host.spoiledReplyShows(backend, "serviceh/apic", status,
                    () -> cart.findViewById(R.id.btnApplyOffer).performClick(), failure));
            // The offer logo and the change-address row start screens whose building is the action
            // under test.
            cart.findViewById(R.id.ivOfferLogo).performClick();
            Intent offers = shadowOf(cart).getNextStartedActivity();
            assertTrue("offers", Host.spoiledReplyShows(backend, "serviceg/apib", status,
                    () -> Robolectric.buildActivity(OffersActivity.class, offers).setup(), failure));
            cart.findViewById(R.id.tvChangeAddress).performClick();
            Intent addresses = shadowOf(cart).getNextStartedActivity();
            assertTrue("addresses", Host.spoiledReplyShows(backend, "servicee/apic", status,
                    () -> Robolectric.buildActivity(AddressActivity.class, addresses).setup(), failure));
            assertTrue("order", Host.spoiledReplyShows(backend, "serviceh/apib", status,
                    () -> cart.findViewById(R.id.btnConfirmOrder).performClick(), failure));
        }
    }

    @Test
    public void aCommaDecimalLocaleStillShowsTheBill() {
        add("101", "1011", 1);   // mrp 199, price 179, tax 8.95
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // German formatting uses a decimal comma, so 179 + 8.95 = 187.95 shows as 187,95. The
            // finally block restores the default so later tests keep their locale.
            assertEquals("₹187,95", text(openCart(), R.id.tvGrandTot));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void aRefusedLocationPermissionIsNotAskedForAgain() {
        signIn();
        add("101", "1011", 1);
        LocationActivity location = locationFrom(openCart());
        assertTrue(Host.idleUntil(() -> shadowOf(location).getLastRequestedPermission() != null, 10_000));
        ShadowActivity.PermissionsRequest asked = shadowOf(location).getLastRequestedPermission();
        // A grant result of −1 is PERMISSION_DENIED. After 200 ms the last request is still the
        // same object, so no new request was made.
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});   // the user refuses
        Host.idle(200);
        assertSame(asked, shadowOf(location).getLastRequestedPermission());
    }

    @Test
    public void eachCouponKindComputesItsDiscount() {
        signIn();
        add("101", "1011", 2);   // 2 x 179
        add("201", "2011", 1);   // 1 x 89, cart price 447
        CartActivity cart = openCart();
        EditText code = cart.findViewById(R.id.etOfferCode);
        // Each case is a code, the expected coupon discount and the snackbar text. The cases run
        // in order on one cart, each replacing the previous code.
        String[][] cases = {
            {"PARTY10", "₹44.70", "Coupon PARTY10 applied"},       // 10 % of the cart
            {"PIZZA20", "₹71.60", "Coupon PIZZA20 applied"},       // 20 % of the Margherita lines only
            {"WELCOME50", "₹50.00", "Coupon WELCOME50 applied"},   // flat
            {"LAUNCH100", "₹0.00", "This coupon has expired"},
        };
        for (String[] c : cases) {
            code.setText(c[0]);
            cart.findViewById(R.id.btnApplyOffer).performClick();
            assertTrue(c[0], waitText(cart, R.id.tvCouponDis, c[1]));
            assertEquals(c[2], snackText(cart));
        }
        row(cart, R.id.rvCart, 1).findViewById(R.id.ivItemDelete).performClick();   // two items left
        // Deleting row 1 drops the burger and leaves an mrp of 2×199 = 398. PARTY10 is then
        // refused because only two items remain.
        assertTrue(waitText(cart, R.id.tvItemTotalMrp, "₹398.00"));
        code.setText("PARTY10");
        cart.findViewById(R.id.btnApplyOffer).performClick();
        Host.idleUntil(() -> "Minimum 3 items required in cart".equals(snackText(cart)), 10_000);
        assertEquals("Minimum 3 items required in cart", snackText(cart));
    }

    @Test
    public void deliveryChargeGrowsWithDistanceAboveTheMinimumAndStopsAtTheLimit() {
        signIn();
        addAddress("Asha Rao", STORE_LAT);
        add("101", "1011", 1);   // price 179, tax 8.95
        CartActivity cart = openCart();
        // free within 3 km, then 10 per km beyond 3 km but at least 20; no delivery beyond 10 km
        double[] offsets = {0.02, 0.035, 0.063, 0.1};
        for (double off : offsets) {
            float[] d = new float[1];
            Location.distanceBetween(STORE_LAT, STORE_LNG, STORE_LAT + off, STORE_LNG, d);
            double km = d[0] / 1000.0;
            double expected = km <= 3 ? 0 : Math.max(20, (km - 3) * 10);
            // updateDeliveryFee is called directly instead of picking addresses, and the grand
            // total must follow the fee.
            cart.updateDeliveryFee(STORE_LAT + off, STORE_LNG);
            double shown = Double.parseDouble(text(cart, R.id.tvDeliveryCharge).substring(1));
            assertEquals("at " + km + " km", expected, shown, 0.011);
            assertEquals(179 + 8.95 + expected, Double.parseDouble(text(cart, R.id.tvGrandTot).substring(1)), 0.011);
            // The not-available banner shows only past 10 km.
            assertEquals(km > 10, shown(cart, R.id.llDelNotAvailable));
        }
        // The last offset is still in effect, so confirming is refused.
        cart.findViewById(R.id.btnConfirmOrder).performClick();
        assertEquals("Delivery is not available at this address", snackText(cart));
    }
}
