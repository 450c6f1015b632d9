/*
 * Shows one order's items, price totals and delivery address, and can collect a rating per item.
 * onCreate reads the setup values, cipher keys and layout wiring from the launching intent, then
 * shows the order from a "data" extra or fetches it by the id in "param". requestOrderDetails,
 * reportItemEvent and submitRating each follow the same sequence: network check with a RETRY
 * snackbar, collectRiskData, read "duid", build a JSON body, encrypt it with encryptor, hex it,
 * send it. Replies are decrypted with decryptor and parsed into DataArDetails. The orderDetails
 * field is shared state: showOrderDetails and submitRating both need it to be set first.
 */
package com.sf.swipefood.Activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import app.adapter.OrderItemAdapter
import app.adapter.RateItemAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper

import com.google.android.material.snackbar.Snackbar
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer

import com.google.gson.Gson

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Handles its own click events, so onCreate registers this activity as the listener for the back
 * button and the rating-overlay close icon.
 */
class OrderDetailsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Provides the network check, the risk check, encrypted storage reads, hex encoding and the
     * Retrofit service used by every request here.
     */
    private lateinit var appUtils: SecurityHelper
    /**
     * Encrypts every outgoing request body. It is built from the "com_data_d" and "com_data_e"
     * extras.
     */
    private var encryptor: AesCipherKeyFirst? = null
    /**
     * Decrypts the data field of every reply. It is a separate cipher object from encryptor, built
     * from the "com_data_b" and "com_data_c" extras.
     */
    private var decryptor: AesCipher? = null
    /**
     * Stays null until onCreate builds it from adDetails.data. Every request dereferences it with
     * !!.
     */
    private var api: Interface? = null
    /**
     * Parsed from "com_data_a". Its data feeds createService, and its dataa goes to every
     * collectRiskData check.
     */
    private lateinit var adDetails: DataArDetails
    /**
     * Parsed from "adset". Its parama and paramac go into every request body, as paramb and
     * paramd.
     */
    private lateinit var appSettings: DataArDetails
    /**
     * Set either from the "data" extra or from a successful order reply. Its dataa list drives the
     * item list, the rating slider and the slider's last-page test.
     */
    private var orderDetails: DataArDetails? = null
    private lateinit var gson: Gson
    /**
     * Read from "com_data_g" and sent as paramc in every request body.
     */
    private lateinit var fbToken: String

    override fun onClick(view: View) {
        when (view.id) {
            // Closes the screen the same way the system back button does in onBackPressed.
            R.id.ibBack -> {finish()}
            // Hides the rating overlay without sending anything. Ratings already submitted stay
            // submitted.
            R.id.ivCloseRateSlider -> {findViewById<RelativeLayout>(R.id.llRateSlider).visibility = View.GONE}
        }
    }

    /**
     * The !! on the cipher extras and on "com_data_g" throw at startup if any of them is missing.
     * adDetails, appSettings, api and both ciphers must all be set before any request method runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        appUtils = SecurityHelper()
        gson = Gson()
        adDetails = gson.fromJson(intent!!.getStringExtra("com_data_a"), DataArDetails::class.java) //get app details
        api = appUtils.createService(this, adDetails.data!!) //get api manager
        decryptor = AesCipher(intent!!.getStringExtra("com_data_b")!!, intent!!.getStringExtra("com_data_c")!!)
        encryptor = AesCipherKeyFirst(intent!!.getStringExtra("com_data_d")!!,intent!!.getStringExtra("com_data_e")!!)
        appSettings = gson.fromJson(intent!!.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent!!.getStringExtra("com_data_g")!!
        // Clears any loader or empty view from the layout's initial state. requestOrderDetails
        // shows the loader again only when it actually sends a request.
        hideLoader()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A span count of 1 with vertical orientation lays the order items out as a single column.
        val mLayoutManager  = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        val rvOrderItem: RecyclerView = findViewById(R.id.rvOrderItem)
        rvOrderItem.layoutManager = mLayoutManager
        findViewById<TextView>(R.id.tvPageTitle).text = getString(R.string.nav_order_details)
        // A passed-in order skips the network entirely. Without one, a null "param" gets caught by
        // requestOrderDetails' own check and produces an error toast.
        if (intent!!.getStringExtra("data") != null){
            orderDetails = gson.fromJson(intent!!.getStringExtra("data"), DataArDetails::class.java)
            showOrderDetails()
        }
        else{//fetch api
            val orderId = intent!!.getStringExtra("param")
            requestOrderDetails(orderId)
        }
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivCloseRateSlider).setOnClickListener(this)
    }

    /**
     * The order id goes in as parame, with paramk fixed to "0". On success the reply is stored in
     * orderDetails and rendered, and when flag is false the server's msg is shown as a toast.
     */
    fun requestOrderDetails(orderId: String?){
        if (!appUtils.isNetworkConnected(applicationContext)) {/** if Internet not connected*/
            val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.llOrderDetails), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            // The retry re-runs the whole method, including the connectivity check, so a second
            // failure shows a fresh snackbar.
            snackbar.setAction("RETRY") {
                requestOrderDetails(orderId)
            }
            snackbar.setActionTextColor(Color.RED)
            val mainTextView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
            mainTextView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
        else {/**Internet connected. Continue with operation */
            // When the risk check fails, the method stops before it reads the user id or shows the
            // loader.
            if (!appUtils.collectRiskData(applicationContext, adDetails.dataa)){
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                return
            }
            ///read required values
            val uid = appUtils.readEncrypted(this, "duid").toString()
            // A blank stored id, or a blank or null order id, stops here before the loader
            // appears. The user sees the unknown_error toast.
            if (uid.equals("") || uid.equals(null) || orderId.equals("") || orderId.equals(null)){
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                return
            }
            // Shown only after every check passes. The catch below, onResponse and onFailure each
            // hide it again.
            showLoader()
            try {
                val bodyParam = JSONObject()
                bodyParam.put("parama", uid)
                bodyParam.put("paramb", appSettings.parama)
                bodyParam.put("paramc", fbToken)
                bodyParam.put("paramd", appSettings.paramac)
                bodyParam.put("parame", orderId)
                bodyParam.put("paramk", "0")
                // The !! throws when encrypt returns null. The surrounding catch then hides the
                // loader and shows failure_error.
                val encryptBodyParam: ByteArray = encryptor!!.encrypt(bodyParam.toString())!!
                val hexData: String = appUtils.toHex(encryptBodyParam)
                // enqueue runs the request in the background. Retrofit delivers both callbacks on
                // the main thread on Android, so they can touch views directly.
                api!!.order(hexData).enqueue(object : Callback<CommonResponse> {
                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                        hideLoader()
                        var decryptedJson = ""
                        // A reply with no body, or a body with no data, goes to the same onFailure
                        // path as a network error.
                        val data = response.body()?.data ?: return onFailure(call, HttpException(response))
                        try {
                            // If decryption fails, the reply takes the failure path.
                            val decryptedData: ByteArray = decryptor!!.decrypt(data)
                            decryptedJson = String(decryptedData, Charsets.UTF_8)
                        } catch (ex: Exception) {
                            return onFailure(call, ex)
                        }
                        // The decrypted JSON replaces orderDetails even when flag is false, so a
                        // later submitRating reads its paramx from this reply.
                        orderDetails = gson.fromJson(decryptedJson, DataArDetails::class.java)
                        val msg = orderDetails!!.msg!!
                        val flag = orderDetails!!.flag!!
                        if (flag) {/**successfully operation completed*/
                            showOrderDetails()
                        } else {
                            Toast.makeText(this@OrderDetailsActivity, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                    // Handles network errors, empty replies and decryption errors. All of them end
                    // with the same generic failure toast.
                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                        hideLoader()
                        t.printStackTrace()
                        Toast.makeText(this@OrderDetailsActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                    }
                })
            } catch (ex: Exception) {
                hideLoader()
                ex.printStackTrace()
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Wraps a call so reportItemEvent can run it on a new thread instead of the main thread.
     * The value returned by call!!.execute() is discarded, so nothing reads the response; a failed
     * call is only printed.
     */
    class CallRunnable(private val call: Call<CommonResponse>?) : Runnable {
        /**
         * Runs on the worker thread started in reportItemEvent. execute blocks that thread until
         * the server replies or the call throws.
         */
        override fun run() {
            try {
                call!!.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends itemId as parame and actionCode as paramf, fire-and-forget. Unlike the other two
     * requests, it shows no loader and produces no success or server-message feedback.
     */
    fun reportItemEvent(itemId: String?, actionCode: String?){
        if (!appUtils.isNetworkConnected(applicationContext)) {/** if Internet not connected*/
            val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.llOrderDetails), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY") {
                reportItemEvent(itemId,actionCode)
            }
            snackbar.setActionTextColor(Color.RED)
            val mainTextView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
            mainTextView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
        else {/**Internet connected. Continue with operation */
            // Same risk gate as the other requests. A failure shows a toast and sends nothing.
            if (!appUtils.collectRiskData(applicationContext, adDetails.dataa)){
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                return
            }
            ///read required values
            val uid = appUtils.readEncrypted(this, "duid").toString()
            // The event also needs actionCode. A blank or null value for any of the three stops here.
            if (uid.equals("") || uid.equals(null) || itemId.equals("") || itemId.equals(null) || actionCode.equals("") || actionCode.equals(null)){
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                return
            }
            try {
                val bodyParam = JSONObject()
                bodyParam.put("parama", uid)
                bodyParam.put("paramb", appSettings.parama)
                bodyParam.put("paramc", fbToken)
                bodyParam.put("paramd", appSettings.paramac)
                bodyParam.put("parame", itemId)
                bodyParam.put("paramf", actionCode)
                val encryptBodyParam: ByteArray = encryptor!!.encrypt(bodyParam.toString())!!
                val hexData: String = appUtils.toHex(encryptBodyParam)
                // Only builds the call here. CallRunnable executes it on a new thread, so the main
                // thread never waits on this request.
                val call = api!!.reportItemEvent(hexData)
                val runnable: Runnable = CallRunnable(call)
                val thread = Thread(runnable)
                thread.start()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Reached only for errors while building or starting the request. Errors during
                // the request itself are printed by CallRunnable, and the user sees nothing.
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sends one item's rating together with the order's paramx. On success it advances the rating
     * slider one page, or closes it after the last item.
     */
    fun submitRating(itemId: String?, rating: String?) {
        if (!appUtils.isNetworkConnected(applicationContext)) {/** if Internet not connected*/
            val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.llOrderDetails), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY") {
                submitRating(itemId, rating)
            }
            snackbar.setActionTextColor(Color.RED)
            val mainTextView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
            mainTextView.setTextColor(Color.YELLOW)
            snackbar.show()
        } else {/**Internet connected. Continue with operation */
            if (!appUtils.collectRiskData(applicationContext, adDetails.dataa)) {
                Toast.makeText(
                    this,
                    getString(R.string.failure_error),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            val uid = appUtils.readEncrypted(this, "duid").toString()
            // rating is not checked here, so a null rating is still put into the body.
            if (uid.equals("") || uid.equals(null) || itemId.equals("") || itemId.equals(null)) {
                Toast.makeText(
                    this,
                    getString(R.string.unknown_error),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            showLoader()
            try {
                val bodyParam = JSONObject()
                bodyParam.put("parama", uid)
                bodyParam.put("paramb", appSettings.parama)
                bodyParam.put("paramc", fbToken)
                bodyParam.put("paramd", appSettings.paramac)
                bodyParam.put("parame", itemId)
                // Needs orderDetails to be loaded. If it is null, the !! throws inside the try,
                // and the catch hides the loader and shows failure_error.
                bodyParam.put("paramf", orderDetails!!.paramx)
                bodyParam.put("paramg", rating)
                val encryptBodyParam: ByteArray = encryptor!!.encrypt(bodyParam.toString())!!
                val hexData: String = appUtils.toHex(encryptBodyParam)
                api!!.rateItem(hexData).enqueue(object : Callback<CommonResponse> {
                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                        hideLoader()
                        var decryptedJson = ""
                        val data = response.body()?.data ?: return onFailure(call, HttpException(response))
                        try {
                            val decryptedData: ByteArray = decryptor!!.decrypt(data)
                            decryptedJson = String(decryptedData, Charsets.UTF_8)
                        } catch (ex: Exception) {
                            return onFailure(call, ex)
                        }
                        val result: DataArDetails = gson.fromJson(decryptedJson, DataArDetails::class.java)
                        val msg = result.msg!!
                        val flag = result.flag!!
                        if (flag) {/**successfully operation completed*/
                            val vp = findViewById<ViewPager2>(R.id.vpRatingSlider)
                            val cp = vp.currentItem
                            // With 3 items, a success on page 0 or 1 moves to the next page. A
                            // success on page 2, the last index, hides the overlay and thanks the
                            // user.
                            if (cp < orderDetails!!.dataa!!.size-1){
                                vp.currentItem = vp.currentItem + 1
                            }
                            else{
                                findViewById<RelativeLayout>(R.id.llRateSlider).visibility = View.GONE
                                appUtils.showSnackbar(
                                    this@OrderDetailsActivity,
                                    findViewById<RelativeLayout>(R.id.llOrderDetails),
                                    getString(R.string.success_rating_thanks),
                                    3
                                )
                            }
                        } else {
                            Toast.makeText(this@OrderDetailsActivity, msg, Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                        hideLoader()
                        t.printStackTrace()
                        Toast.makeText(
                            this@OrderDetailsActivity,
                            getString(R.string.failure_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            } catch (ex: Exception) {
                hideLoader()
                ex.printStackTrace()
                Toast.makeText(
                    this,
                    getString(R.string.failure_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Called only from showOrderDetails when page_type is 1. It shows the overlay and builds one
     * rating page per order item.
     */
    fun setupRatingSlider(orderItemData: ArrayList<DataDetails>){
        findViewById<RelativeLayout>(R.id.llRateSlider).visibility = View.VISIBLE
        val rateItemAdapter = RateItemAdapter(this, orderItemData)
        findViewById<ViewPager2>(R.id.vpRatingSlider).adapter = rateItemAdapter
        findViewById<ViewPager2>(R.id.vpRatingSlider).clipToPadding = false
        findViewById<ViewPager2>(R.id.vpRatingSlider).clipChildren = false
        // Keeps up to 3 pages on each side laid out. With clipping off, the neighbouring pages
        // show at the edges of the current one.
        findViewById<ViewPager2>(R.id.vpRatingSlider).offscreenPageLimit = 3
        // Child 0 of a ViewPager2 is its inner RecyclerView. Turning off over-scroll there removes
        // the edge glow when swiping past the first or last page.
        findViewById<ViewPager2>(R.id.vpRatingSlider).getChildAt(0).overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        val compositePageTransformer = CompositePageTransformer()
        // Runs in order on every page: a 20-pixel margin between pages first, then the depth
        // scaling.
        compositePageTransformer.addTransformer(MarginPageTransformer(20))
        compositePageTransformer.addTransformer(DepthPageTransformer())
        findViewById<ViewPager2>(R.id.vpRatingSlider).setPageTransformer(compositePageTransformer)
    }

    // shrinks pages vertically the further they are from the centre
    class DepthPageTransformer : ViewPager2.PageTransformer {
        /**
         * position is 0 for the centred page. For example, 0 gives scale 1.0, ±0.5 gives 0.925 and
         * ±1 gives 0.85. Pages two away (±2) would drop to 0.70, since nothing bounds position.
         */
        override fun transformPage(view: View, position: Float) {
            val scaleFactor = 0.85f + (1 - Math.abs(position)) * 0.15f
            view.scaleY =scaleFactor
        }
    }

    /**
     * Both helpers use ?. on the lookups, so a layout without these views does not throw. Both
     * always hide the empty view.
     */
    fun showLoader(){
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = View.GONE
    }

    fun hideLoader(){
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = View.GONE
    }

    /**
     * The item list and the optional rating slider appear only when dataa is non-empty. The totals
     * and address are filled in either way. Every amount field is converted with !!.toFloat(), so
     * a null or non-numeric value throws here. None of this block sits inside a try.
     */
    fun showOrderDetails() {
        val orderItemData = orderDetails!!.dataa
        if (orderItemData!=null && orderItemData.size>0){
            val orderItemAdapter = OrderItemAdapter(this, orderItemData)
            findViewById<RecyclerView>(R.id.rvOrderItem).adapter = orderItemAdapter
            try {
                if (intent!!.getIntExtra("page_type", 0) == 1) { setupRatingSlider(orderItemData) }
            } catch (ex: Exception) { ex.printStackTrace() }
        }
        findViewById<TextView>(R.id.tvItemTotalMrp).text = "\u20B9" + orderDetails!!.paramu
        // The discount is paramu minus paramv. For example, 500 and 450 display as "₹50.00".
        // paramu itself is shown as received, without two-decimal formatting.
        val itemDiscount = orderDetails!!.paramu!!.toFloat() - orderDetails!!.paramv!!.toFloat()
        findViewById<TextView>(R.id.tvItemTotalDis).text = "\u20B9" + String.format("%.2f", itemDiscount)
        findViewById<TextView>(R.id.tvCouponDis).text = "\u20B9" + String.format("%.2f", orderDetails!!.paramb!!.toFloat())
        findViewById<TextView>(R.id.tvDeliveryCharge).text = "\u20B9" + String.format("%.2f", orderDetails!!.paramd!!.toFloat())
        findViewById<TextView>(R.id.tvTaxCharge).text = "\u20B9" + String.format("%.2f", orderDetails!!.paramc!!.toFloat())
        findViewById<TextView>(R.id.tvGrandTot).text = "\u20B9" + String.format("%.2f", orderDetails!!.paramq!!.toFloat())
        findViewById<TextView>(R.id.tvPersonName).text = orderDetails!!.paramf
        var address = orderDetails!!.paramh
        // Each non-empty part is appended in order parami, paramj, paraml, then paramk after a
        // hyphen. For example, "12 Road", "Area", "", "City", "560001" gives "12 Road, Area,
        // City-560001".
        if (!orderDetails!!.parami.equals(null) && !orderDetails!!.parami.equals("")) address += ", " + orderDetails!!.parami
        if (!orderDetails!!.paramj.equals(null) && !orderDetails!!.paramj.equals("")) address += ", " + orderDetails!!.paramj
        if (!orderDetails!!.paraml.equals(null) && !orderDetails!!.paraml.equals("")) address += ", " + orderDetails!!.paraml
        if (!orderDetails!!.paramk.equals(null) && !orderDetails!!.paramk.equals("")) address += "-" + orderDetails!!.paramk
        findViewById<TextView>(R.id.tvAddress).text = address
        findViewById<TextView>(R.id.tvContactNumber).text = orderDetails!!.paramg
        // "0" means home and "1" means work. Any other value, including null, falls through to the
        // "other" label and the place icon.
        if (orderDetails!!.paramw.equals("0")) {
            findViewById<TextView>(R.id.tvAddressType).text = getString(R.string.address_home)
            findViewById<ImageView>(R.id.ivAddressType).setImageResource(R.drawable.ic_home)
        } else if (orderDetails!!.paramw.equals("1")) {
            findViewById<TextView>(R.id.tvAddressType).text = getString(R.string.address_work)
            findViewById<ImageView>(R.id.ivAddressType).setImageResource(R.drawable.ic_address)
        }
        else{
            findViewById<TextView>(R.id.tvAddressType).text = getString(R.string.address_other)
            findViewById<ImageView>(R.id.ivAddressType).setImageResource(R.drawable.ic_place)
        }
    }

    /**
     * Ends the activity directly, the same result as the on-screen back button.
     */
    override fun onBackPressed() {
        finish()
    }

}
