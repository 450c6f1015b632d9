/*
 * Shows the shopping cart, its price breakdown and delivery address, and sends cart, coupon,
 * price, event and order requests to a server. onCreate reads serialized settings, cart data and
 * cipher arguments from the launching intent, builds the API service and fills the screen.
 * updateDeliveryFee and applyCoupon set deliveryCharge and couponDiscount, and updateTotals turns
 * them into every displayed amount. Each network method checks connectivity, runs collectRiskData,
 * encrypts and hex-encodes a JSONObject, enqueues the call, then decrypts the response and parses
 * it as DataArDetails, whose flag picks success or failure. submitOrder reads the shared fields
 * cartDetails, couponCode, addressCode, distanceKm and deliveryCharge, so these must be set before
 * an order is confirmed.
 */
package com.sf.swipefood.Activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.CartAdapter
import app.adapter.ItemListAdapter
import app.adapter.PriceAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

import kotlinx.android.synthetic.main.activity_cart.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Serves as the single click listener for its buttons. The list adapters are built with this
 * activity as their first argument, and the public methods take plain strings and a nullable
 * CompletionCallback.
 */
class CartActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Supplies the API service, encrypted storage reads, login checks, snackbars, hex encoding and
     * the connectivity and risk checks that gate every request.
     */
    lateinit var appUtils: SecurityHelper
    /**
     * Encrypts the JSON text of each request before toHex turns it into the string argument of the
     * API call.
     */
    lateinit var encryptor: AesCipherKeyFirst
    /**
     * Decrypts the data field of each response into UTF-8 JSON that gson parses as DataArDetails.
     */
    lateinit var decryptor: AesCipher
    lateinit var apiService: Interface
    lateinit var gson: Gson
    /**
     * Parsed from the "adset" extra. Its param values give the store coordinates, delivery
     * distance limits and rates, tax percentage, service hours and contact number used by
     * updateDeliveryFee, updateTotals and onClick.
     */
    lateinit var appSettings: DataArDetails
    /**
     * Null until the "data" extra parses, and replaced by each successful fetchCart. updateTotals
     * and submitOrder dereference it with !!, so they may run only once it is set.
     */
    var cartDetails: DataArDetails? = null
    var cartItems: ArrayList<DataDetails>? = null
    var suggestedItems: ArrayList<DataDetails>? = null
    var cartAdapter: CartAdapter? = null
    var suggestionAdapter: ItemListAdapter? = null
    /**
     * Parsed from the "com_data_a" extra. getData is the argument to createService and getDataa is
     * the argument to collectRiskData in every request method.
     */
    lateinit var uiAdsDetails: DataArDetails
    /**
     * Read from the "com_data_g" extra and sent as paramc in every request body.
     */
    lateinit var fbToken: String

    /**
     * Set only by updateDeliveryFee, and 0 until an address with coordinates has been shown.
     */
    var deliveryCharge: Float = 0.0f
    /**
     * Distance in kilometres from the store to the shown address. It stays 0 until
     * updateDeliveryFee runs, and it is checked against paramaf when an order is confirmed.
     */
    var distanceKm: Float = 0.0f
    /**
     * Set by a successful applyCoupon, and reset to 0 by openOffers and by a rejected coupon.
     */
    var couponDiscount: Float = 0.0f

    var imageDialog: AlertDialog? = null
    var imageDialogBuilder: AlertDialog.Builder? = null
    /**
     * Holds the coupon the server accepted, not the typed text. It is sent as paramf by
     * submitOrder, and an empty value means no coupon.
     */
    var couponCode: String = ""
    /**
     * Identifier of the selected address, taken from cartDetails parame in onCreate or from
     * tmp_address parama in onResume. An order is neither confirmed nor sent while it is empty.
     */
    var addressCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        appUtils = SecurityHelper()
        gson = Gson()

        // The intent must carry com_data_a through com_data_e, adset and com_data_g. The !! on the
        // cipher and token extras throws if any is missing, and onClick forwards the same extras
        // through appUtils.copyExtras when it opens other screens.
        uiAdsDetails = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        apiService = appUtils.createService(this, uiAdsDetails.getData()!!)
        decryptor = AesCipher(intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!)
        encryptor = AesCipherKeyFirst(intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!)
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!

        // Starts with both the loader and the empty-data view hidden.
        hideLoader()

        // Keeps the display on while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A one-column GridLayoutManager lays the cart out as a plain vertical list; the
        // suggestion list below uses the same setup.
        val cartLayoutManager = GridLayoutManager(applicationContext, 1, RecyclerView.VERTICAL, false)
        rvCart.setLayoutManager(cartLayoutManager)
        val suggestionLayoutManager = GridLayoutManager(applicationContext, 1, RecyclerView.VERTICAL, false)
        rvCartSuggetion.setLayoutManager(suggestionLayoutManager)

        tvPageTitle.text = getString(R.string.nav_cart)
        // tvAddAddress is used here as a help link, and onClick opens HelpActivity for it. The
        // separate view tvAddAddres opens LocationActivity.
        tvAddAddress.text = "NEED HELP ?"
        tvAddAddress.setTextColor(ContextCompat.getColor(this@CartActivity, R.color.colorTitle))

        // A missing "data" extra or an empty item list shows the empty-cart view. Otherwise the
        // list and bottom bar are shown, and parame decides the address section.
        if (intent.getStringExtra("data") != null) {
            cartDetails = gson.fromJson(intent.getStringExtra("data"), DataArDetails::class.java)
            if (cartDetails != null && cartDetails!!.getDataa() != null && cartDetails!!.getDataa()!!.size > 0) {
                llCartEmpty.setVisibility(LinearLayout.GONE)
                nsvCart.setVisibility(NestedScrollView.VISIBLE)
                llCartBottom.setVisibility(RelativeLayout.VISIBLE)
                showCartItems()
                // With parame present, the saved address is displayed only if encrypted storage
                // holds "aid" or "nid", and otherwise both address panels stay hidden. Without
                // parame, only the add-address panel is shown.
                if (cartDetails!!.getParame() != null) {
                    if (appUtils.readEncrypted(this@CartActivity, "aid") != null ||
                        appUtils.readEncrypted(this@CartActivity, "nid") != null) {
                        llAddAddress.setVisibility(LinearLayout.GONE)
                        llSetAddress.setVisibility(LinearLayout.VISIBLE)
                        // Setting addressCode here is what later lets btnConfirmOrder pass its
                        // address check.
                        addressCode = cartDetails!!.getParame()!!
                        tvPersonName.text = cartDetails!!.getParamf()
                        var address: String? = cartDetails!!.getParamh()
                        // Non-empty parts are joined with ", " and paramk with "-". Example: h
                        // "A", j "B", l "", n "C", k "D" gives "A, B, C-D".
                        if (!cartDetails!!.getParamj().equals(null) && !cartDetails!!.getParamj().equals("")) {
                            address = address + ", " + cartDetails!!.getParamj()
                        }
                        if (!cartDetails!!.getParaml().equals(null) && !cartDetails!!.getParaml().equals("")) {
                            address = address + ", " + cartDetails!!.getParaml()
                        }
                        if (!cartDetails!!.getParamn().equals(null) && !cartDetails!!.getParamn().equals("")) {
                            address = address + ", " + cartDetails!!.getParamn()
                        }
                        if (!cartDetails!!.getParamk().equals(null) && !cartDetails!!.getParamk().equals("")) {
                            address = address + "-" + cartDetails!!.getParamk()
                        }
                        tvAddress.text = address
                        tvContactNumber.text = cartDetails!!.getParamg()
                        // parami "0" shows home, "1" shows work, and any other value, null
                        // included, shows other.
                        if (cartDetails!!.getParami().equals("0")) {
                            tvAddressType.text = getString(R.string.address_home)
                            ivAddressType.setImageResource(R.drawable.ic_home)
                        } else if (cartDetails!!.getParami().equals("1")) {
                            tvAddressType.text = getString(R.string.address_work)
                            ivAddressType.setImageResource(R.drawable.ic_address)
                        } else {
                            tvAddressType.text = getString(R.string.address_other)
                            ivAddressType.setImageResource(R.drawable.ic_place)
                        }
                        if (cartDetails!!.getParamq() != null && cartDetails!!.getParamr() != null) {
                            updateDeliveryFee(cartDetails!!.getParamq()!!.toDouble(), cartDetails!!.getParamr()!!.toDouble())
                        }
                    } else {
                        llAddAddress.setVisibility(LinearLayout.GONE)
                        llSetAddress.setVisibility(LinearLayout.GONE)
                    }
                } else {
                    llAddAddress.setVisibility(LinearLayout.VISIBLE)
                    llSetAddress.setVisibility(LinearLayout.GONE)
                }
            } else {
                llCartEmpty.setVisibility(LinearLayout.VISIBLE)
                nsvCart.setVisibility(NestedScrollView.GONE)
                llCartBottom.setVisibility(RelativeLayout.GONE)
            }
        } else {
            llCartEmpty.setVisibility(LinearLayout.VISIBLE)
            nsvCart.setVisibility(NestedScrollView.GONE)
            llCartBottom.setVisibility(RelativeLayout.GONE)
        }
        // Every clickable view routes through onClick, which dispatches on view id.
        ibBack.setOnClickListener(this)
        cvExploreItem.setOnClickListener(this)
        tvAddAddres.setOnClickListener(this)
        tvAddAddress.setOnClickListener(this)
        tvChangeAddress.setOnClickListener(this)
        btnApplyOffer.setOnClickListener(this)
        etOfferCode.setOnClickListener(this)
        ivOfferLogo.setOnClickListener(this)
        btnConfirmOrder.setOnClickListener(this)
        ivDial.setOnClickListener(this)
        ivWp.setOnClickListener(this)
        // Focusing the offer field opens the offers screen. Through openOffers this also clears
        // any applied coupon.
        etOfferCode.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                openOffers()
            }
        }
    }

    /**
     * Charges per kilometre beyond a free radius, with a minimum charge. The free radius is
     * paramag, the rate per km is paramq and the minimum is paramad. Example: radius 3, rate 10,
     * minimum 20 at 5.5 km gives (5.5-3)*10 = 25. At 4 km the 10 is raised to 20, and at 2.5 km
     * the charge is 0. Totals are then refreshed, and the not-available banner shows when the
     * distance exceeds paramaf.
     */
    fun updateDeliveryFee(userLat: Double, userLng: Double) {
        // The "gps" provider string only labels the Location objects. distanceTo uses only their
        // latitude and longitude.
        var storeLocation: Location = Location("gps")
        storeLocation.setLatitude(appSettings.getParamw()!!.toDouble())
        storeLocation.setLongitude(appSettings.getParamx()!!.toDouble())

        var userLocation: Location = Location("gps")
        userLocation.setLatitude(userLat)
        userLocation.setLongitude(userLng)
        // distanceTo returns metres, so dividing by 1000 gives kilometres. For example, 5500 m
        // becomes 5.5.
        distanceKm = storeLocation.distanceTo(userLocation).toFloat() / 1000
        if (distanceKm > appSettings.getParamag()!!.toFloat()) {
            deliveryCharge = (distanceKm - appSettings.getParamag()!!.toFloat()) * appSettings.getParamq()!!.toFloat()
            if (deliveryCharge < appSettings.getParamad()!!.toFloat()) {
                deliveryCharge = appSettings.getParamad()!!.toFloat()
            }
        } else {
            deliveryCharge = 0f
        }
        // deliveryCharge must be set before updateTotals reads it to build the grand total.
        updateTotals()
        llDelNotAvailable.visibility = if (distanceKm > appSettings.getParamaf()!!.toFloat()) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivDial -> {
                // Without CALL_PHONE permission it requests the permission with code 1 and
                // returns, so no call is placed on this tap. A later tap places the call once the
                // permission is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1)
                    return
                }
                // Dials "+91" followed by appSettings paramah.
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "+91" + appSettings.getParamah())))
            }
            R.id.ivWp -> {
                // The two package names are tried in order, and the first one installed receives a
                // link carrying 91, paramah and empty text. If neither is installed the tap does
                // nothing.
                var whatsAppUrl: String = ""
                val intent = Intent(Intent.ACTION_VIEW)
                if (appUtils.isPackageInstalled("com.whatsapp", packageManager)) {
                    whatsAppUrl = "https://api.whatsapp.com/send?phone=" + "91" + appSettings.getParamah() + "&text=" + ""
                    intent.setPackage("com.whatsapp")
                } else if (appUtils.isPackageInstalled("com.whatsapp.w4b", packageManager)) {
                    whatsAppUrl = "https://api.whatsapp.com/send?phone=" + "91" + appSettings.getParamah() + "&text=" + ""
                    intent.setPackage("com.whatsapp.w4b")
                } else {
                    return
                }
                intent.data = Uri.parse(whatsAppUrl)
                startActivity(intent)
            }
            R.id.etOfferCode, R.id.ivOfferLogo -> {
                openOffers()
            }
            R.id.tvChangeAddress -> {
                // checkLogin receives llCart and the intent. When it returns false, nothing
                // further happens here.
                if (appUtils.checkLogin(this@CartActivity, llCart, intent)) {
                    var intent = Intent(this@CartActivity, AddressActivity::class.java)
                    appUtils.copyExtras(intent, this@CartActivity.intent)
                    intent.putExtra("param", "true")
                    startActivity(intent)
                }
            }
            R.id.btnConfirmOrder -> {
                if (appUtils.checkLogin(this@CartActivity, llCart, intent)) {
                    // Service hours come from params and paramt in "HH:mm:ss" form. The current
                    // time is formatted and parsed back so that all three dates share the same
                    // day, which makes after and before compare only time of day. Example: start
                    // 09:00:00, stop 22:00:00, now 21:30:00 is inside. The comparisons are strict,
                    // so exactly 09:00:00 is outside.
                    val sdf = SimpleDateFormat("HH:mm:ss")
                    val stf = SimpleDateFormat("hh:mm a")
                    val currentDate = sdf.parse(sdf.format(Date()))
                    val dateStart = sdf.parse(appSettings.getParams()!!)
                    val dateStop = sdf.parse(appSettings.getParamt()!!)

                    if (currentDate.after(dateStart) && currentDate.before(dateStop)) {
                        // Inside the hours, the order also needs a distance within paramaf and a
                        // selected address; otherwise a snackbar explains which check failed.
                        if (distanceKm <= appSettings.getParamaf()!!.toFloat()) {
                            if (!addressCode.equals("") && !addressCode.equals(null)) {
                                submitOrder()
                            } else {
                                appUtils.showSnackbar(this@CartActivity, llCart, getString(R.string.error_add_address), 1)
                            }
                        } else {
                            appUtils.showSnackbar(this@CartActivity, llCart, getString(R.string.error_delivery), 1)
                        }
                    } else {
                        // Shows the hours in 12-hour "hh:mm a" form, for example 09:00 AM to 10:00
                        // PM.
                        appUtils.showSnackbar(this@CartActivity, llCart, "Service available at " + stf.format(dateStart) + " to " + stf.format(dateStop), 1)
                    }
                }
            }
            R.id.btnApplyOffer -> {
                // This local shadows the couponCode field. The typed text is only sent for
                // checking, and the field changes only when the server accepts the code.
                var couponCode = etOfferCode.text.toString()
                if (couponCode == null || couponCode.equals("")) {
                    appUtils.showSnackbar(this@CartActivity, llCart, "Please Enter Coupon Code", 1)
                } else {
                    applyCoupon(couponCode)
                }
            }
            // Both the back button and the explore card simply close the screen.
            R.id.ibBack, R.id.cvExploreItem -> finish()
            R.id.tvAddAddres -> {
                if (appUtils.checkLogin(this@CartActivity, llCart, intent)) {
                    var intent = Intent(this@CartActivity, LocationActivity::class.java)
                    appUtils.copyExtras(intent, this@CartActivity.intent)
                    intent.putExtra("param", "true")
                    startActivity(intent)
                }
            }
            R.id.tvAddAddress -> {
                var intent = Intent(this@CartActivity, HelpActivity::class.java)
                appUtils.copyExtras(intent, this@CartActivity.intent)
                startActivity(intent)
            }
        }
    }

    /**
     * Example: paramc 500, paramd 400, paramu 5, couponDiscount 20, deliveryCharge 25. Item
     * discount is 500-400 = 100 and tax is 5/100*400 = 20. Grand total is (500-100-20)+25+20 =
     * 425.00. Tax is based on paramd before the coupon is subtracted.
     */
    fun updateTotals() {
        tvItemTotalMrp.text = "\u20b9" + String.format("%.2f", cartDetails!!.getParamc()!!.toFloat())
        // Locale.ROOT keeps a dot decimal separator, so the string can be parsed back with toFloat
        // in the grand total.
        var itemTotalDis = String.format(Locale.ROOT, "%.2f", cartDetails!!.getParamc()!!.toFloat() - cartDetails!!.getParamd()!!.toFloat())
        tvItemTotalDis.text = "\u20b9" + itemTotalDis
        tvCouponDis.text = "\u20b9" + String.format("%.2f", couponDiscount)
        tvDeliveryCharge.text = "\u20b9" + String.format("%.2f", deliveryCharge)
        var taxCharge = String.format(Locale.ROOT, "%.2f", (appSettings.getParamu()!!.toFloat() / 100) * cartDetails!!.getParamd()!!.toFloat())
        tvTaxCharge.text = "\u20b9" + taxCharge
        // The grand total is built from the already-rounded discount and tax strings, so it
        // matches the figures shown. Both total labels get the same text.
        val grandTot = (cartDetails!!.getParamc()!!.toFloat() - itemTotalDis.toFloat() - couponDiscount) + deliveryCharge + taxCharge.toFloat()
        val grandTotal = String.format("%.2f", grandTot)
        tvGrandTot.text = "\u20b9" + grandTotal
        tvAmount.text = "\u20b9" + grandTotal
    }

    /**
     * Sends the order only when every required value is non-empty. On an accepted order it shows
     * the empty-cart view and a success dialog; on a rejected one it shows the server message and
     * closes the screen. errorMessage is null when the request was enqueued, and otherwise holds
     * the text shown by the toast at the end.
     */
    fun submitOrder() {
        if (appUtils.isNetworkConnected(applicationContext)) {
            // When collectRiskData returns false, no request is made and failure_error is shown.
            val errorMessage: String? = if (appUtils.collectRiskData(applicationContext, uiAdsDetails.getDataa())) {
                val duid = appUtils.readEncrypted(this@CartActivity, "duid").toString()
                // A paramb of "1" also requires a paramac value
                if (!duid.equals("") && !duid.equals(null)
                    && !appSettings.getParama().equals("") && !appSettings.getParama().equals(null)
                    && !fbToken.equals("") && !fbToken.equals(null)
                    && (!appSettings.getParamb().equals("1") || (!appSettings.getParamac().equals("") && !appSettings.getParamac().equals(null)))
                    && !addressCode.equals("") && !addressCode.equals(null)
                    && !cartDetails!!.getParama().equals("") && !cartDetails!!.getParama().equals(null)) {
                    // The loader is hidden again by onResponse, by onFailure or by the catch block
                    // below.
                    showLoader()
                    try {
                        JSONObject().apply {
                            put("parama", duid); put("paramb", appSettings.getParama())
                            put("paramc", fbToken); put("paramd", appSettings.getParamac())
                            put("parame", cartDetails!!.getParama()); put("paramf", couponCode)
                            // deliveryCharge and distanceKm are sent as Float text, for example
                            // "25.0" and "5.5". paramh is always empty, and paramj and paramk are
                            // always "1".
                            put("paramg", deliveryCharge.toString()); put("paramh", "")
                            put("parami", addressCode); put("paramj", "1")
                            put("paramk", "1"); put("paraml", distanceKm.toString())
                        }.let {
                            // If encrypt returns null, the !! throws and the catch below turns it
                            // into failure_error.
                            apiService.order(appUtils.toHex(encryptor.encrypt(it.toString())!!))
                                .enqueue(object : Callback<CommonResponse> {
                                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                        hideLoader()
                                        // A missing body or data field is passed to onFailure,
                                        // which hides the loader and shows failure_error.
                                        val responseData = response.body()?.data ?: return onFailure(call, HttpException(response))
                                        // An error status or a decryption failure takes the failure
                                        // path.
                                        val decryptedData = try {
                                            String(decryptor.decrypt(responseData), Charsets.UTF_8)
                                        } catch (e: Exception) {
                                            return onFailure(call, e)
                                        }
                                        // flag and msg must be present in the parsed response. The
                                        // !! throws inside the callback otherwise, and no catch
                                        // here handles it.
                                        val details = gson.fromJson(decryptedData, DataArDetails::class.java)!!
                                        val serverMessage = details.getMsg()!!
                                        if (details.getFlag()!!) {
                                            llCartEmpty.visibility = RelativeLayout.VISIBLE
                                            nsvCart.visibility = NestedScrollView.GONE
                                            llCartBottom.visibility = RelativeLayout.GONE
                                            val dialogView = LayoutInflater.from(this@CartActivity).inflate(R.layout.dialog_order_success, null)
                                            val builder = AlertDialog.Builder(this@CartActivity)
                                            builder.setView(dialogView)
                                            val tvViewOrder = dialogView.findViewById<TextView>(R.id.tvViewOrder)
                                            var successDialog: AlertDialog? = builder.create()
                                            successDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                            // Back or an outside tap dismisses the dialog but
                                            // leaves the activity open on the empty-cart view.
                                            // Only tvViewOrder also finishes the activity.
                                            successDialog!!.setCancelable(true)
                                            successDialog!!.setCanceledOnTouchOutside(true)
                                            successDialog!!.show()
                                            tvViewOrder.setOnClickListener {
                                                successDialog?.dismiss()
                                                finish()
                                            }
                                        } else {
                                            Toast.makeText(this@CartActivity, serverMessage, Toast.LENGTH_LONG).show()
                                            finish()
                                        }
                                    }

                                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                        hideLoader(); t.printStackTrace()
                                        Toast.makeText(this@CartActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                                    }
                                })
                            // Returning null from let means no error toast, since the callback
                            // reports the outcome.
                            null
                        }
                    } catch (e: Exception) {
                        hideLoader(); e.printStackTrace()
                        getString(R.string.failure_error)
                    }
                } else {
                    getString(R.string.unknown_error)
                }
            } else {
                getString(R.string.failure_error)
            }
            errorMessage?.let { Toast.makeText(this@CartActivity, it, Toast.LENGTH_LONG).show() }
        } else {
            // With no connection, an indefinite snackbar offers RETRY, which calls submitOrder
            // again with the fields as they are then.
            Snackbar.make(llCart, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE).apply {
                setAction("RETRY") { submitOrder() }
                setActionTextColor(Color.RED)
                view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
                show()
            }
        }
    }

    /**
     * updateTotals runs first, so cartDetails must already be set. The cart list is rebuilt from
     * getDataa with a new CartAdapter, and suggestions from getDatab are shown only when
     * non-empty. llCartBottom is shown or hidden by the callers, not here.
     */
    fun showCartItems() {
        updateTotals()
        cartItems = cartDetails!!.getDataa()
        if (cartItems != null && cartItems!!.size > 0) {
            llCartEmpty.setVisibility(LinearLayout.GONE)
            nsvCart.setVisibility(NestedScrollView.VISIBLE)
            cartAdapter = CartAdapter(this@CartActivity, cartItems!!)
            rvCart.adapter = cartAdapter
            suggestedItems = cartDetails!!.getDatab()
            if (suggestedItems != null && suggestedItems!!.size > 0) {
                // ItemListAdapter is given the suggestion count as its third argument and 0 as its
                // fourth.
                suggestionAdapter = ItemListAdapter(this@CartActivity, suggestedItems!!, suggestedItems!!.size, 0)
                rvCartSuggetion.adapter = suggestionAdapter
                llSuggest.setVisibility(LinearLayout.VISIBLE)
                rvCartSuggetion.setVisibility(RecyclerView.VISIBLE)
            } else {
                llSuggest.setVisibility(LinearLayout.GONE)
                rvCartSuggetion.setVisibility(RecyclerView.GONE)
            }
        } else {
            llCartEmpty.setVisibility(LinearLayout.VISIBLE)
            nsvCart.setVisibility(NestedScrollView.GONE)
        }
    }

    /**
     * Clears any applied coupon and redraws the totals before opening OffersActivity, so the
     * totals show no discount. On return, onResume only fills etOfferCode from tmp_coupon_code,
     * and the coupon takes effect only after btnApplyOffer is tapped.
     */
    fun openOffers() {
        if (appUtils.checkLogin(this@CartActivity, llCart, intent)) {
            couponDiscount = 0.0f
            couponCode = ""
            updateTotals()
            var intent = Intent(this@CartActivity, OffersActivity::class.java)
            appUtils.copyExtras(intent, this@CartActivity.intent)
            intent.putExtra("param", "true")
            startActivity(intent)
        }
    }

    /**
     * Sends the typed coupon with the cart identifier. When the coupon is accepted, paramb "1"
     * means paramc is a percentage: with paramd "0" it applies to the cart paramd total, otherwise
     * to the sum of quantity times price of items whose parama equals paramd. Any other paramb
     * makes paramc a flat amount. Example: 10 percent of a 400 total gives 40. An item at quantity
     * 2 and price 50 gives 10 percent of 100, which is 10. A flat 50 gives 50.
     */
    fun applyCoupon(couponCode: String) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            var errorMessage = if (appUtils.collectRiskData(applicationContext, uiAdsDetails.getDataa())) {
                var duid = appUtils.readEncrypted(this@CartActivity, "duid").toString()
                // Both duid and the coupon text must be non-empty, or unknown_error is shown and
                // nothing is sent.
                if (!duid.equals("") && !duid.equals(null) && !couponCode.equals(null) && !couponCode.equals("")) {
                    this@CartActivity.showLoader()
                    try {
                        JSONObject().apply {
                            put("parama", duid)
                            put("paramb", appSettings.getParama())
                            put("paramc", fbToken)
                            put("paramd", appSettings.getParamac())
                            put("parame", cartDetails!!.getParama())
                            put("paramf", couponCode)
                        }.let {
                            apiService.checkCoupon(appUtils.toHex(encryptor.encrypt(it.toString())!!)).enqueue(object : Callback<CommonResponse> {
                                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                    hideLoader()
                                    val responseData = response.body()?.data ?: return onFailure(call, HttpException(response))
                                    val decryptedData = try {
                                        String(decryptor.decrypt(responseData), Charsets.UTF_8)
                                    } catch (e: Exception) {
                                        return onFailure(call, e)
                                    }
                                    val details = gson.fromJson(decryptedData, DataArDetails::class.java)!!
                                    val serverMessage = details.getMsg()!!
                                    if (details.getFlag()!!) {
                                        // Only a successful response sets the field-level
                                        // couponCode. That field, not the text in etOfferCode, is
                                        // what submitOrder sends.
                                        this@CartActivity.couponCode = details.getParama()!!
                                        if (details.getParamb()!!.equals("1")) {
                                            if (details.getParamd()!!.equals("0")) {
                                                couponDiscount = (details.getParamc()!!.toFloat() / 100) * cartDetails!!.getParamd()!!.toFloat()
                                            } else {
                                                var productWiseAmt = 0.0f
                                                // Each matching cart line adds paramh as price times
                                                // parami as quantity, for example 2 x 50 = 100.
                                                // toFloat throws on non-numeric values.
                                                for (item in cartDetails!!.getDataa()!!) {
                                                    if (item.getParama().equals(details.getParamd()!!)) {
                                                        var quantity = item.getParami()!!.toFloat()
                                                        var price = item.getParamh()!!.toFloat()
                                                        productWiseAmt += (quantity * price)
                                                    }
                                                }
                                                couponDiscount = (details.getParamc()!!.toFloat() / 100) * productWiseAmt
                                            }
                                        } else {
                                            couponDiscount = details.getParamc()!!.toFloat()
                                        }
                                        updateTotals()
                                        appUtils.showSnackbar(this@CartActivity, llCart, serverMessage, 3)
                                    } else {
                                        // A rejected coupon clears both the discount and the
                                        // accepted code, so submitOrder sends no coupon.
                                        couponDiscount = 0.0f
                                        this@CartActivity.couponCode = ""
                                        updateTotals()
                                        appUtils.showSnackbar(this@CartActivity, llCart, serverMessage, 2)
                                    }
                                }

                                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                    this@CartActivity.hideLoader()
                                    t.printStackTrace()
                                    Toast.makeText(this@CartActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                                }
                            })
                            null
                        }
                    } catch (e: Exception) {
                        this@CartActivity.hideLoader()
                        e.printStackTrace()
                        getString(R.string.failure_error)
                    }
                } else {
                    getString(R.string.unknown_error)
                }
            } else {
                getString(R.string.failure_error)
            }

            if (errorMessage != null) {
                Toast.makeText(this@CartActivity, errorMessage, Toast.LENGTH_LONG).show()
            }

        } else {
            Snackbar.make(llCart, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE).apply {
                // RETRY reruns the check with the same coupon text given on the first try.
                setAction("RETRY") { applyCoupon(couponCode) }
                setActionTextColor(Color.RED)
                getView().findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
                show()
            }
        }
    }

    /**
     * Reports an event for an item without waiting for a reply. No loader is shown and the
     * response is ignored. Only a missing value, a failed risk check or a failure while building
     * the request shows a toast.
     */
    fun reportItemEvent(itemId: String?, event: String?) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            val errorMessage: String? = if (appUtils.collectRiskData(applicationContext, uiAdsDetails.getDataa())) {
                val duid = appUtils.readEncrypted(this@CartActivity, "duid").toString()
                // All three of duid, itemId and event must be non-empty, or nothing is
                // sent.
                if (duid.equals("") || duid.equals(null) || itemId.equals("") || itemId.equals(null) || event.equals("") || event.equals(null)) {
                    getString(R.string.unknown_error)
                } else {
                    try {
                        JSONObject().apply {
                            put("parama", duid); put("paramb", appSettings.getParama())
                            put("paramc", fbToken); put("paramd", appSettings.getParamac())
                            put("parame", itemId); put("paramf", event)
                        }.let {
                            apiService.reportItemEvent(appUtils.toHex(encryptor.encrypt(it.toString())!!))
                                .also { call ->
                                    // The call runs synchronously on a worker thread
                                    Thread {
                                        try {
                                            call.execute()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }.start()
                                }
                            // null means the call was started and no toast is needed.
                            null
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        getString(R.string.failure_error)
                    }
                }
            } else {
                getString(R.string.failure_error)
            }
            errorMessage?.let { Toast.makeText(this@CartActivity, it, Toast.LENGTH_LONG).show() }
        } else {
            Snackbar.make(llCart, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE).apply {
                setAction("RETRY") { reportItemEvent(itemId, event) }; setActionTextColor(Color.RED)
                view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW); show()
            }
        }
    }

    /**
     * With itemId, priceKey and action all given, they are sent as parame, paramf and paramg. With
     * all three null, only the common fields are sent. An accepted response replaces the cart and
     * redraws it, or shows the empty view when its list is empty. A rejected one shows the server
     * message.
     */
    fun fetchCart(itemId: String?, priceKey: String?, action: String?, completionCallback: CompletionCallback?) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            val errorMessage: String? = if (appUtils.collectRiskData(applicationContext, uiAdsDetails.getDataa())) {
                val duid = appUtils.readEncrypted(this@CartActivity, "duid").toString()
                // The three item values are either all given or all missing
                if (!duid.equals("") && !duid.equals(null) &&
                    ((!itemId.equals(null) && !priceKey.equals(null) && !action.equals(null)) ||
                        (action.equals(null) && priceKey.equals(null) && itemId.equals(null)))) {
                    showLoader()
                    try {
                        JSONObject().apply {
                            put("parama", duid); put("paramb", appSettings.getParama())
                            put("paramc", fbToken); put("paramd", appSettings.getParamac())
                            if (!itemId.equals(null) && !priceKey.equals(null) && !action.equals(null)) {
                                put("parame", itemId); put("paramf", priceKey); put("paramg", action)
                            }
                        }.let {
                            apiService.fetchCart(appUtils.toHex(encryptor.encrypt(it.toString())!!))
                                .enqueue(object : Callback<CommonResponse> {
                                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                        hideLoader()
                                        val responseData = response.body()?.data ?: return onFailure(call, HttpException(response))
                                        val decryptedData = try {
                                            String(decryptor.decrypt(responseData), Charsets.UTF_8)
                                        } catch (e: Exception) {
                                            return onFailure(call, e)
                                        }
                                        // A successful response replaces cartDetails, so later
                                        // totals, coupon maths and order submission use the cart
                                        // returned here.
                                        val details = gson.fromJson(decryptedData, DataArDetails::class.java)
                                        val serverMessage: String? = details!!.getMsg()
                                        if (details.getFlag()!!) {
                                            cartDetails = details
                                            // completionCallback is optional and runs before the
                                            // list is redrawn.
                                            completionCallback?.onComplete()
                                            if (cartDetails!!.getDataa() != null && cartDetails!!.getDataa()!!.size > 0) {
                                                showCartItems()
                                            } else {
                                                llCartEmpty.visibility = LinearLayout.VISIBLE
                                                nsvCart.visibility = NestedScrollView.GONE
                                                llCartBottom.visibility = RelativeLayout.GONE
                                            }
                                            null
                                        } else {
                                            // A rejected response with a null msg shows no toast.
                                            serverMessage
                                        }?.let { message ->
                                            Toast.makeText(this@CartActivity, message, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                        hideLoader(); t.printStackTrace()
                                        Toast.makeText(this@CartActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show() }
                                })
                            null
                        }
                    } catch (e: Exception) {
                        hideLoader(); e.printStackTrace()
                        getString(R.string.failure_error)
                    }
                } else {
                    getString(R.string.unknown_error)
                }
            } else {
                getString(R.string.failure_error)
            }
            errorMessage?.let { Toast.makeText(this@CartActivity, it, Toast.LENGTH_LONG).show() }
        } else {
            Snackbar.make(llCart, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE).apply {
                setAction("RETRY") { fetchCart(itemId, priceKey, action, completionCallback) }
                setActionTextColor(Color.RED)
                view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
                show()
            }
        }
    }

    /**
     * Requests the price options of one item. An accepted response with a non-empty list opens a
     * bottom sheet titled itemName. An empty list or a rejected response shows lvEmptyView
     * instead, and a rejection also shows the server message.
     */
    fun showItemPriceSheet(itemId: String, itemName: String) {
        if (appUtils.isNetworkConnected(getApplicationContext())) {
            val errorMessage: String? = if (appUtils.collectRiskData(applicationContext, uiAdsDetails.getDataa())) {
                val duid = appUtils.readEncrypted(getApplicationContext(), "duid").toString()
                if (duid.equals("") || duid.equals(null)) {
                    getString(R.string.unknown_error)
                } else {
                    showLoader()
                    try {
                        JSONObject().apply {
                            put("parama", duid); put("paramb", appSettings.getParama())
                            put("paramc", fbToken); put("paramd", appSettings.getParamac())
                            put("parame", itemId)
                        }.let {
                            apiService.fetchPrices(appUtils.toHex(encryptor.encrypt(it.toString())!!))
                                .enqueue(object : Callback<CommonResponse> {
                                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                        hideLoader()
                                        val responseData = response.body()?.data ?: return onFailure(call, HttpException(response))
                                        val decryptedData = try {
                                            String(decryptor.decrypt(responseData), Charsets.UTF_8)
                                        } catch (e: Exception) {
                                            return onFailure(call, e)
                                        }
                                        val details: DataArDetails = gson.fromJson(decryptedData, DataArDetails::class.java)
                                        val serverMessage: String? = details.getMsg()
                                        if (details.getFlag()!!) {
                                            if (details.getDataa() != null && details.getDataa()!!.size > 0) {
                                                // The sheet uses the SheetDialog style and the
                                                // sheet_item_price layout, and the !! on its views
                                                // throws if that layout lacks them.
                                                val sheetDialog = BottomSheetDialog(this@CartActivity, R.style.SheetDialog)
                                                sheetDialog.setContentView(R.layout.sheet_item_price)
                                                var tvItemName = sheetDialog.findViewById<TextView>(R.id.tvItemName)
                                                var rvItemPrice = sheetDialog.findViewById<RecyclerView>(R.id.rvItemPrice)
                                                // The sheet title is itemName, and the PriceAdapter
                                                // is keyed by itemId.
                                                tvItemName!!.setText(itemName)
                                                var priceAdapter: PriceAdapter = PriceAdapter(this@CartActivity, details.getDataa()!!, itemId)
                                                var priceLayoutManager = GridLayoutManager(this@CartActivity, 1, RecyclerView.VERTICAL, false)
                                                rvItemPrice!!.setLayoutManager(priceLayoutManager)
                                                rvItemPrice.setAdapter(priceAdapter)
                                                sheetDialog.show()
                                            } else {
                                                this@CartActivity.showEmptyView()
                                            }
                                            null
                                        } else {
                                            // A rejected response shows the empty view and passes
                                            // its message to the toast below.
                                            this@CartActivity.showEmptyView(); serverMessage
                                        }?.let { message ->
                                            Toast.makeText(this@CartActivity, message, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                        hideLoader(); t.printStackTrace()
                                        Toast.makeText(this@CartActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                                    }
                                })
                            null
                        }
                    } catch (e: Exception) {
                        hideLoader(); e.printStackTrace()
                        getString(R.string.failure_error)
                    }
                }
            } else {
                getString(R.string.failure_error)
            }

            errorMessage?.let { Toast.makeText(this@CartActivity, it, Toast.LENGTH_LONG).show() }
        } else {
            Snackbar.make(llCart, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE).apply {
                setAction("RETRY") { showItemPriceSheet(itemId, itemName) }
                setActionTextColor(Color.RED)
                view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
                show()
            }
        }
    }

    fun handleSelection(itemId: String?, priceKey: String?, action: String?, completionCallback: CompletionCallback?, itemName: String?) {
        // A null priceKey does nothing. "0" opens the price sheet keyed by itemId. Any other value
        // calls fetchCart with itemId, priceKey and action.
        if (!priceKey.equals(null)) {
            if (!priceKey.equals("0")) {
                fetchCart(itemId, priceKey, action, completionCallback)
            } else {
                // For "0", itemId and itemName must be non-null, or the !! throws.
                showItemPriceSheet(itemId!!, itemName!!)
            }
        }
    }

    /**
     * hideLoader, showLoader and showEmptyView each set both rlLoader and lvEmptyView, so at most
     * one of the two is visible. The safe call skips a view the layout does not contain.
     */
    fun hideLoader() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = RelativeLayout.GONE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = LinearLayout.GONE
    }

    fun showLoader() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = RelativeLayout.VISIBLE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = LinearLayout.GONE
    }

    fun showEmptyView() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = RelativeLayout.GONE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = LinearLayout.VISIBLE
    }

    /**
     * Back closes this screen just as ibBack does.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Runs after onCreate and again each time the screen returns to the front. Each tmp value is
     * removed after use, so it is applied only once.
     */
    override fun onResume() {
        super.onResume()
        // A stored coupon code only fills etOfferCode; no discount is applied until btnApplyOffer
        // is tapped.
        if (appUtils.readEncrypted(this@CartActivity, "tmp_coupon_code") != null) {
            etOfferCode.setText(appUtils.readEncrypted(this@CartActivity, "tmp_coupon_code").toString())
            appUtils.removeEncrypted(this@CartActivity, "tmp_coupon_code")
        }
        // A stored address replaces the one from cartDetails. In DataDetails, parama is the code,
        // paramb the name, paramc the phone and parame the type. paramd, paramf, paramh and paramj
        // are joined with ", ", paramg is added after "-", and paramm and paramn are the
        // coordinates.
        if (appUtils.readEncrypted(this@CartActivity, "tmp_address") != null) {
            llAddAddress.setVisibility(LinearLayout.GONE)
            llSetAddress.setVisibility(LinearLayout.VISIBLE)
            var tmpAddress: DataDetails = gson.fromJson(appUtils.readEncrypted(this@CartActivity, "tmp_address").toString(), DataDetails::class.java)
            addressCode = tmpAddress.getParama()!!
            tvPersonName.text = tmpAddress.getParamb()
            var address: String? = tmpAddress.getParamd()
            if (!tmpAddress.getParamf().equals(null) && !tmpAddress.getParamf().equals("")) {
                address = address + ", " + tmpAddress.getParamf()
            }
            if (!tmpAddress.getParamh().equals(null) && !tmpAddress.getParamh().equals("")) {
                address = address + ", " + tmpAddress.getParamh()
            }
            if (!tmpAddress.getParamj().equals(null) && !tmpAddress.getParamj().equals("")) {
                address = address + ", " + tmpAddress.getParamj()
            }
            if (!tmpAddress.getParamg().equals(null) && !tmpAddress.getParamg().equals("")) {
                address = address + "-" + tmpAddress.getParamg()
            }
            tvAddress.text = address
            tvContactNumber.text = tmpAddress.getParamc()
            if (tmpAddress.getParame().equals("0")) {
                tvAddressType.text = getString(R.string.address_home)
                ivAddressType.setImageResource(R.drawable.ic_home)
            } else if (tmpAddress.getParame().equals("1")) {
                tvAddressType.text = getString(R.string.address_work)
                ivAddressType.setImageResource(R.drawable.ic_address)
            } else {
                tvAddressType.text = getString(R.string.address_other)
                ivAddressType.setImageResource(R.drawable.ic_place)
            }
            // The delivery fee is recomputed only when both coordinates are present; otherwise
            // distanceKm and deliveryCharge keep their earlier values.
            if (tmpAddress.getParamm() != null && tmpAddress.getParamn() != null) {
                updateDeliveryFee(tmpAddress.getParamm()!!.toDouble(), tmpAddress.getParamn()!!.toDouble())
            }
            appUtils.removeEncrypted(this@CartActivity, "tmp_address")
        }
    }

    /**
     * Invoked only after a successful fetchCart response, before the cart list is redrawn.
     */
    interface CompletionCallback {
        fun onComplete()
    }
}
