/*
 * Runs a screen of four tab fragments, each shown one at a time in its own frame layout. It also
 * has a mini cart bar that slides in or out and three encrypted server calls: one for the cart,
 * one for item prices and one for item events. onCreate must run first, because it fills the gson,
 * appUtils, encryptor, decryptor, apiInterface, appSettings, uiAds and fbToken fields from intent
 * extras, and every request reads them. A successful cart reply is stored in cartDetails and
 * cartItems, copied into the per-item counts of lists held by the home and search fragments, and
 * then drives the mini cart texts and its expand or collapse animation. onResume refreshes the
 * cart and registers a receiver that reloads the account fragment's orders, and onPause
 * unregisters it.
 */
package com.sf.swipefood.Activity

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import app.adapter.PriceAdapter
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import app.account.AccountFragment
import app.account.CategoryFragment
import app.account.HomeFragment
import app.account.SearchFragment
import com.sf.swipefood.R
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper
import app.listeners.CartMarginUpdater
import app.listeners.CartSlideUpdater

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.Fragment

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The activity is also the click listener for the notification button, the cart button and the
 * view-cart card, all registered in onCreate.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    // ---------- region: Fields ----------
    var homeFragment: Fragment? = null
    /**
     * Like homeFragment, each tab field stays null until showTab first adds that fragment. Other
     * methods test these fields before looking the fragment up by its frame id and casting it,
     * because a null lookup would make the cast throw.
     */
    var categoryFragment: Fragment? = null
    var searchFragment: Fragment? = null
    var accountFragment: Fragment? = null
    /**
     * Index 0 to 3 of the shown tab, stored at the end of showTab. onBackPressed uses it to choose
     * between returning to the home tab and exiting.
     */
    var currentTab = DEFAULT_POS
    /**
     * True for two seconds after a back press on the home tab. A second press within that time
     * finishes the activity.
     */
    var exitPending = false
    var imageDialog: AlertDialog? = null
    var imageDialogBuilder: AlertDialog.Builder? = null
    /**
     * Height that both cart animators run up to. The starting 120 is replaced in onCreate by 60dp
     * converted to pixels.
     */
    var cartSmallHeight = 120f
    /**
     * Whether the mini cart is currently slid in. It is checked so the expand animation runs only
     * from collapsed and the collapse only from expanded, never twice in a row.
     */
    var cartExpanded = false
    /**
     * Layout params of llCartSmall, assigned in onCreate. Being lateinit, reading it before
     * onCreate throws.
     */
    lateinit var cartSmallParams: RelativeLayout.LayoutParams
    /**
     * Replaced by every reply that fetchCart manages to decrypt and parse, including one whose
     * flag is false. openCart and openItemList hand it on as JSON.
     */
    var cartDetails: DataArDetails? = null
    /**
     * The dataa list of the last reply whose flag was true. It is matched against the fragment
     * lists to fill their per-item counts.
     */
    var cartItems: ArrayList<DataDetails>? = null
    lateinit var gson: Gson
    lateinit var appUtils: SecurityHelper
    /**
     * Built in onCreate from two intent extras each. Requests go out through encryptor and replies
     * come back through decryptor.
     */
    var encryptor: AesCipherKeyFirst? = null
    var decryptor: AesCipher? = null
    /**
     * Created in onCreate by appUtils.createService from uiAds.data. Each request method
     * dereferences it with !!, so a failure there lands in that method's catch.
     */
    var apiInterface: Interface? = null
    /**
     * Parsed from the adset extra. Its parama and paramac are sent as paramb and paramd in every
     * request.
     */
    lateinit var appSettings: DataArDetails
    /**
     * Parsed from the com_data_a extra. Its dataa is passed to every collectRiskData check before
     * a request is built.
     */
    lateinit var uiAds: DataArDetails
    /**
     * Read from the com_data_g extra and sent as paramc in every request.
     */
    lateinit var fbToken: String
    /**
     * Same object as supportFragmentManager, assigned in onCreate. showTab dereferences it with
     * !!, so showTab cannot run before onCreate.
     */
    private var fragmentManager: FragmentManager? = null

    // ---------- region: Static Object ----------
    companion object {
        /**
         * Tab shown by onCreate. Index 0 is the branch of showTab that adds HomeFragment.
         */
        const val DEFAULT_POS: Int = 0
        /**
         * Marks the cart collapsed and animates a value from 0 to cartSmallHeight over 500 ms with
         * CartMarginUpdater, the counterpart of the CartSlideUpdater animator that fetchCart
         * starts when expanding. Then every tab fragment that has been created gets
         * adjustLoadMargin(0), where the expand path passes 1. Being in the companion, it reaches
         * the activity only through the argument.
         */
        fun collapseCart(activity: MainActivity) {
            activity.cartExpanded = false
            val animator = ValueAnimator.ofFloat(0f, activity.cartSmallHeight)
            animator.setInterpolator(AccelerateDecelerateInterpolator())
            animator.setDuration(500L)
            animator.addUpdateListener(CartMarginUpdater(activity))
            animator.start()
            // The field checks stand in for a null lookup: a tab that was never created has no
            // fragment in its frame, and casting null would throw.
            if (activity.homeFragment != null)
                (activity.supportFragmentManager.findFragmentById(R.id.flHome) as HomeFragment).adjustLoadMargin(0)
            if (activity.categoryFragment != null)
                (activity.supportFragmentManager.findFragmentById(R.id.flCategory) as CategoryFragment).adjustLoadMargin(0)
            if (activity.searchFragment != null)
                (activity.supportFragmentManager.findFragmentById(R.id.flSearch) as SearchFragment).adjustLoadMargin(0)
            if (activity.accountFragment != null)
                (activity.supportFragmentManager.findFragmentById(R.id.flAccount) as AccountFragment).adjustLoadMargin(0)
        }
    }

    // ---------- declare: Broadcast ----------

    val receiver:BroadcastReceiver = object:BroadcastReceiver(){
        // Any non-null intent matching the orUpdt filter registered in onResume reloads the
        // account tab's orders, but only once that tab has been created.
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent!=null){
                if(accountFragment!=null)
                    (supportFragmentManager.findFragmentById(R.id.flAccount) as AccountFragment).reloadOrders()
            }
        }
    }
    // ---------- region: Cart Add/Remove ----------

    fun fetchCart(id: String?, priceKey: String?, action: String?,callback: OnSuccessCallback?) {
        // Sends a cart request and applies the reply to the screen. With no network it shows an
        // indefinite snackbar whose RETRY repeats the same call. A failed collectRiskData check,
        // or an exception while building the request, gives failure_error, and a bad argument
        // shape gives unknown_error. Otherwise the request is queued and the method returns before
        // the shared toast at the end. callback runs only when the reply's flag is true.
        val context = applicationContext
        if (appUtils.isNetworkConnected(context)) {
            // Holds the error text for the single toast after the branches. The path that queues a
            // request returns early, so that toast is never shown for it.
            var msg = ""
            if (appUtils.collectRiskData(context,uiAds.dataa)) {
                // Device id kept in encrypted storage under duid. It is sent as parama in every
                // request.
                val duid: String =
                    appUtils.readEncrypted(this, "duid").toString()
                // Besides needing a stored duid, the arguments must match one of three shapes: all
                // three present; action "4" or "5" with id present and priceKey null; or all
                // three null, which is the plain refresh from onResume. Any other shape shows
                // unknown_error and sends nothing.
                if (duid.equals("") || duid.equals(null) ||
                    !((id != null && priceKey != null && action != null) ||
                            (action == "4" || action == "5") && priceKey == null && id != null ||
                            action == null && priceKey == null && id == null)
                ) {
                    msg = getString(R.string.unknown_error)
                } else {
                    // The loader appears only once the request is about to be built. The reply,
                    // failure and exception paths each hide it again.
                    showLoader()
                    try {
                        val jRequest = JSONObject()
                        jRequest.put("parama", duid)
                        jRequest.put("paramb", appSettings.parama)
                        jRequest.put("paramc", fbToken)
                        jRequest.put("paramd", appSettings.paramac)
                        // Only the arguments that are given are added. The all-null refresh
                        // therefore sends just the four common fields.
                        if (id != null) jRequest.put("parame", id)
                        if (priceKey != null) jRequest.put("paramf", priceKey)
                        if (action != null) jRequest.put("paramg", action)
                        // The JSON is encrypted with encryptor and sent hex-encoded as a single
                        // parameter. showItemPrices and reportItemEvent build their requests the
                        // same way.
                        val reqBody = encryptor!!.encrypt(jRequest.toString())
                        val reqParam = appUtils.toHex(reqBody!!)
                        val call = apiInterface!!.fetchCart(reqParam)
                        // Retrofit's enqueue runs the call off the main thread and delivers these
                        // callbacks on the Android main thread, which is why they can touch views
                        // directly.
                        call.enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(
                                call: Call<CommonResponse>,
                                response: Response<CommonResponse>
                            ) {
                                // A reply that comes after the app has been left is dropped; its
                                // fragments are gone.
                                if (isDestroyed) return
                                hideLoader()
                                // A missing body, as on a non-2xx status, is wrapped in
                                // HttpException and handed to onFailure, so it ends in the same
                                // failure toast.
                                val jResponse = response.body() ?: return onFailure(call, HttpException(response))
                                val encryptedBody = jResponse.data
                                var responseBody = ""
                                try {
                                    // A reply that cannot be decrypted also goes to onFailure
                                    // instead of reaching the parser.
                                    val decryptedBody = decryptor!!.decrypt(encryptedBody)
                                    responseBody = String(decryptedBody, Charsets.UTF_8)
                                } catch (e: Exception) {
                                    return onFailure(call, e)
                                }
                                // Parsed into cartDetails before the flag is checked, so a reply
                                // with flag false still replaces the stored cart.
                                cartDetails = gson.fromJson(
                                    responseBody,
                                    DataArDetails::class.java
                                )
                                val msg = cartDetails!!.msg
                                // flag!! throws if the reply carries no flag.
                                if (cartDetails!!.flag!!) {
                                    // The callback runs before any list or mini cart view is
                                    // updated.
                                    callback?.onSuccess()
                                    cartItems = cartDetails!!.dataa
                                    // Map Home Page
                                    if (homeFragment != null) {
                                        val home = (supportFragmentManager.findFragmentById(R.id.flHome) as HomeFragment)
                                        val currentCart = cartItems!!
                                        //Relevance
                                        val relevanceData = home.relevanceList
                                        if (relevanceData != null)
                                        {
                                            if (relevanceData.size > 0) {
                                                // For each listed item, paraml is first set to 0 and
                                                // then increased by the parami of every cart entry
                                                // with the same parama. Because the reset writes
                                                // "0", not an empty string, the null-or-empty branch
                                                // is skipped and matching entries add up. For
                                                // example, entries with parami 2 and 3 give 0+2+3 =
                                                // 5, and an item absent from the cart shows 0.
                                                var count = 0
                                                for (item in relevanceData) {
                                                    relevanceData[count].paraml = "0"
                                                    for (cart in currentCart) {
                                                        // item.parama!! throws for a list item without
                                                        // parama. A cart entry whose parama is null just
                                                        // never matches.
                                                        if (item.parama!! == cart.parama) {
                                                            relevanceData[count].paraml =
                                                                if (relevanceData[count].paraml == null || relevanceData[count].paraml!!.equals(
                                                                        ""
                                                                    )
                                                                )
                                                                    cart.parami
                                                                else
                                                                    ((relevanceData[count].paraml!!.toInt()) + (cart.parami!!.toInt())).toString()
                                                        }
                                                    }
                                                    count++
                                                }
                                                // The whole list is redrawn, since any row's count
                                                // may have changed.
                                                home.relevanceAdapter!!.notifyDataSetChanged()
                                            }
                                        }
                                        //Recommend
                                        val recommendData = home.recommendList
                                        // Same reset-and-sum pass as the relevance list. Nothing
                                        // is done when the list is null or empty.
                                        if (recommendData != null)
                                        {
                                            if (recommendData.size > 0) {
                                                var count = 0
                                                for (item in recommendData) {
                                                    recommendData[count].paraml = "0"
                                                    for (cart in currentCart) {
                                                        if (item.parama!! == cart.parama) {
                                                            recommendData[count].paraml =
                                                                if (recommendData[count].paraml == null || recommendData[count].paraml!!.equals(
                                                                        ""
                                                                    )
                                                                )
                                                                    cart.parami
                                                                else
                                                                    (recommendData[count].paraml!!.toInt() + cart.parami!!.toInt()).toString()
                                                        }
                                                    }
                                                    count++
                                                }
                                                home.recommendAdapter!!.notifyDataSetChanged()
                                            }
                                        }
                                        //Trending
                                        val trendingData = home.trendingList
                                        // Same reset-and-sum pass again, for the trending list.
                                        if (trendingData != null)
                                        {
                                            if (trendingData.size > 0) {
                                                var count = 0
                                                for (item in trendingData) {
                                                    trendingData[count].paraml = "0"
                                                    for (cart in currentCart) {
                                                        if (item.parama!! == cart.parama) {
                                                            trendingData[count].paraml =
                                                                if (trendingData[count].paraml == null || trendingData[count].paraml!!.equals(
                                                                        ""
                                                                    )
                                                                )
                                                                    cart.parami
                                                                else
                                                                    (trendingData[count].paraml!!.toInt() + cart.parami!!.toInt()).toString()
                                                        }
                                                    }
                                                    count++
                                                }
                                                home.trendingAdapter!!.notifyDataSetChanged()
                                            }
                                        }
                                    }
                                    // Search Page
                                    if (searchFragment != null) {
                                        val searchTab =
                                            (supportFragmentManager.findFragmentById(R.id.flSearch) as SearchFragment)
                                        val currentCart = cartItems!!
                                        // Search results are recounted only while the search tab
                                        // reports isSearching. Otherwise its resultData keeps its
                                        // old counts.
                                        if (searchTab.isSearching) {
                                            val searchItems = searchTab.resultData
                                            if (searchItems != null)
                                            {
                                                if (searchItems.size > 0) {
                                                    var count = 0
                                                    for (item in searchItems) {
                                                        searchItems[count].paraml = "0"
                                                        for (cart in currentCart) {
                                                            if (item.parama!! == cart.parama) {
                                                                searchItems[count].paraml =
                                                                    if (searchItems[count].paraml == null || searchItems[count].paraml!!.equals(
                                                                            ""
                                                                        )
                                                                    )
                                                                        cart.parami
                                                                    else
                                                                        (searchItems[count].paraml!!.toInt() + cart.parami!!.toInt()).toString()
                                                            }
                                                        }
                                                        count++
                                                    }
                                                    searchTab.resultAdapter!!.notifyDataSetChanged()
                                                }
                                            }
                                        }
                                    }
                                    // Mini Cart
                                    val listData = cartDetails!!.dataa
                                        // A non-empty dataa fills the item count from paramb, the
                                        // two totals from paramc and paramd, and the badge from
                                        // paramb. tvTotMrp has been drawn struck through since
                                        // onCreate.
                                        if (listData != null && listData.size > 0) {
                                            // For example, paramb 3 shows "3 ITEMS" and paramc 250
                                            // shows the rupee sign followed by 250.
                                            findViewById<TextView>(R.id.tvItemCount).text =
                                                "${cartDetails!!.paramb} ITEMS"
                                            findViewById<TextView>(R.id.tvTotMrp).text =
                                                "\u20B9${cartDetails!!.paramc}"
                                            findViewById<TextView>(R.id.tvTotSfp).text =
                                                "\u20B9${cartDetails!!.paramd}"
                                            findViewById<TextView>(R.id.tvCartCount).text =
                                                cartDetails!!.paramb
                                            findViewById<TextView>(R.id.tvCartCount).visibility =
                                                View.VISIBLE
                                            // Slide and expand cart
                                            if(!cartExpanded){
                                                // The flag is set before the animation starts, so a
                                                // second reply arriving during the 500 ms does not
                                                // start another slide.
                                                cartExpanded = true
                                                val animator = ValueAnimator.ofFloat(0f, cartSmallHeight);
                                                animator.setInterpolator(AccelerateDecelerateInterpolator());
                                                animator.setDuration(500L);
                                                // Runs from 0 to cartSmallHeight over 500 ms like
                                                // collapseCart does, but with CartSlideUpdater as
                                                // the listener.
                                                animator.addUpdateListener(CartSlideUpdater(this@MainActivity))
                                                animator.start()

                                                // Each created tab gets adjustLoadMargin(1).
                                                // collapseCart later passes 0 to the same tabs.
                                                if (homeFragment != null)
                                                    (supportFragmentManager.findFragmentById(R.id.flHome) as HomeFragment).adjustLoadMargin(1)
                                                if (categoryFragment != null)
                                                    (supportFragmentManager.findFragmentById(R.id.flCategory) as CategoryFragment).adjustLoadMargin(1)
                                                if (searchFragment != null)
                                                    (supportFragmentManager.findFragmentById(R.id.flSearch) as SearchFragment).adjustLoadMargin(1)
                                                if (accountFragment != null)
                                                    (supportFragmentManager.findFragmentById(R.id.flAccount) as AccountFragment).adjustLoadMargin(1)
                                            }
                                        } else {
                                            // An empty or missing list always hides the badge. The
                                            // texts are reset to zero and the cart collapsed only
                                            // if it was expanded, so on an already collapsed cart
                                            // the texts keep their last values.
                                            findViewById<TextView>(R.id.tvCartCount).visibility =
                                                View.GONE
                                            // Collapse and slide cart
                                            if(cartExpanded){
                                                findViewById<TextView>(R.id.tvItemCount).text = "0 ITEMS"
                                                findViewById<TextView>(R.id.tvTotMrp).text = "\u20B90"
                                                findViewById<TextView>(R.id.tvTotSfp).text = "\u20B90"
                                                collapseCart(this@MainActivity)
                                            }
                                        }
                                } else {
                                    // With flag false, only the server's msg is shown. The
                                    // callback, the lists and the mini cart are left unchanged,
                                    // but cartDetails has already been replaced.
                                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onFailure(
                                call: Call<CommonResponse>,
                                t: Throwable
                            ) {
                                // Network errors, missing bodies and decryption errors all end
                                // here with the same failure_error toast. The cause goes only to
                                // the stack trace.
                                hideLoader()
                                t.printStackTrace()
                                Toast.makeText(this@MainActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                            }

                        })
                        // Returning here skips the shared toast below; the outcome is reported
                        // from the callbacks.
                        return
                    } catch (e: Exception) {
                        // Reached when encryption, hex encoding or queuing throws, including when
                        // encryptor or apiInterface is null.
                        hideLoader()
                        e.printStackTrace()
                        msg = getString(R.string.failure_error)
                    }
                }
            } else{
                msg = getString(R.string.failure_error)
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        } else {
            // The snackbar stays until RETRY is tapped. The retry reruns every check with the same
            // arguments, so a device still offline gets a new snackbar.
            val snackbar = Snackbar.make(
                findViewById<LinearLayout>(R.id.llRoot),
                getString(R.string.internet_error),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction("RETRY", View.OnClickListener { fetchCart(
                id,priceKey,action,callback
            ) })
            snackbar.setActionTextColor(Color.RED)
            (snackbar.view.findViewById(R.id.snackbar_text) as TextView).setTextColor(
                Color.YELLOW)
            snackbar.show()
        }
    }

    // ---------- region: Add Options ----------
    private fun showItemPrices(itemId:String,itemName: String){
        // Fetches the price options of one item and lists them in a bottom sheet. Unlike
        // fetchCart, its only precondition is a stored duid, and it always sends itemId as parame
        // with no action. context is the activity rather than the application context because
        // BottomSheetDialog needs an activity to show.
        val context = this@MainActivity
        if(appUtils.isNetworkConnected(applicationContext)){
            var msg = ""
            if(appUtils.collectRiskData(applicationContext,uiAds.dataa)){
                val duid = appUtils.readEncrypted(applicationContext,"duid").toString()
                if(!duid.equals("") && !duid.equals(null)){
                    showLoader()
                    try{
                        val jRequest = JSONObject()
                        jRequest.put("parama",duid)
                        jRequest.put("paramb",appSettings.parama)
                        jRequest.put("paramc",fbToken)
                        jRequest.put("paramd",appSettings.paramac)
                        jRequest.put("parame",itemId)
                        val reqBody = encryptor!!.encrypt(jRequest.toString())
                        val reqParam = appUtils.toHex(reqBody!!)
                        val call = apiInterface!!.fetchPrices(reqParam)
                        call.enqueue(object :Callback<CommonResponse>{
                            override fun onResponse(
                                call: Call<CommonResponse>,
                                response: Response<CommonResponse>
                            ) {
                                // The loader is hidden first on every reply, including ones that
                                // end up in onFailure or the empty view.
                                hideLoader()
                                val jResponse = response.body() ?: return onFailure(call, HttpException(response))
                                val encryptedBody = jResponse.data
                                var responseBody = ""
                                try {
                                    val decryptedBody = decryptor!!.decrypt(encryptedBody)
                                    responseBody = String(decryptedBody,Charsets.UTF_8)
                                }catch (e:Exception){
                                    return onFailure(call, e)
                                }
                                val responseData = gson.fromJson(
                                    responseBody,
                                    DataArDetails::class.java
                                )
                                val msg = responseData.msg
                                if(responseData.flag!!){
                                    // Only a non-empty dataa opens the sheet. A true flag with no
                                    // prices shows the empty view instead, and a false flag shows
                                    // the empty view plus the server's msg.
                                    if(responseData.dataa!=null && responseData.dataa!!.size>0){
                                        val dataList = responseData.dataa!!
                                        val sheetDialog = BottomSheetDialog(context,R.style.SheetDialog)
                                        sheetDialog.setContentView(R.layout.sheet_item_price)
                                        val tvItemName = sheetDialog.findViewById<TextView>(R.id.tvItemName)
                                        val rvItemPrice = sheetDialog.findViewById<RecyclerView>(R.id.rvItemPrice)
                                        tvItemName!!.text = itemName
                                        // A grid with one vertical column lays the prices out as a
                                        // plain list.
                                        val gridLayout = GridLayoutManager(context,1,RecyclerView.VERTICAL,false)
                                        rvItemPrice!!.layoutManager = gridLayout
                                        rvItemPrice.adapter = PriceAdapter(context,dataList,itemId)
                                        sheetDialog.show()
                                    } else {
                                        showEmptyView()
                                    }
                                } else {
                                    showEmptyView()
                                    Toast.makeText(context,msg,Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onFailure(
                                call: Call<CommonResponse>,
                                t: Throwable
                            ) {
                                hideLoader()
                                t.printStackTrace()
                                Toast.makeText(context,getString(R.string.failure_error),Toast.LENGTH_LONG).show()
                            }

                        })
                        return
                    }catch (e:Exception){
                        hideLoader()
                        e.printStackTrace()
                        msg =getString(R.string.failure_error)
                    }
                } else {
                    // A missing duid gives unknown_error without showing the loader or sending
                    // anything.
                    msg = getString(R.string.unknown_error)
                }
            } else {
                msg = getString(R.string.failure_error)
            }
            Toast.makeText(context,msg,Toast.LENGTH_LONG).show()
        } else {
            val sb = Snackbar.make(
                findViewById(R.id.llRoot),
                getString(R.string.internet_error),
                Snackbar.LENGTH_INDEFINITE
            )
            sb.setAction(
                "RETRY"
            ) { showItemPrices(itemId,itemName) }
            sb.setActionTextColor(Color.RED)
            (sb.view.findViewById(R.id.snackbar_text) as TextView).setTextColor(Color.YELLOW)
            sb.show()
        }
    }


    // ---------- Show Tab ----------
    fun showTab(tabNumber: Int) {
        // Shows one of four tabs, each in its own frame layout. A tab's fragment is created and
        // added only the first time it is shown, and it stays added afterwards, so switching tabs
        // only swaps frame visibility. The first call from onCreate has currentTab already at 0,
        // so it adds HomeFragment but leaves the frame visibility as the layout declares it. A
        // number outside 0 to 3 changes nothing on screen but is still stored in currentTab.
        when (tabNumber) {
            0 -> {
                if (homeFragment == null) {
                    homeFragment = HomeFragment()
                    // commit is asynchronous, so findFragmentById on the new frame can return null
                    // until the transaction has run.
                    val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    transaction.add(R.id.flHome, homeFragment!!)
                    // Each first-time add is also put on the back stack. The navigation this
                    // activity handles is done by onBackPressed, not by that stack.
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
                if (currentTab != 0) {
                    findViewById<FrameLayout>(R.id.flHome).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.flCategory).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flSearch).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flAccount).visibility = View.GONE
                }
            }
            1 -> {
                if (categoryFragment == null) {
                    categoryFragment = CategoryFragment()
                    val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    transaction.add(R.id.flCategory, categoryFragment!!)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
                if (currentTab != 1) {
                    findViewById<FrameLayout>(R.id.flHome).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flCategory).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.flSearch).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flAccount).visibility = View.GONE
                }
            }
            2 -> {
                if (searchFragment == null) {
                    searchFragment = SearchFragment()
                    val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    transaction.add(R.id.flSearch, searchFragment!!)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
                if (currentTab != 2) {
                    findViewById<FrameLayout>(R.id.flHome).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flCategory).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flSearch).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.flAccount).visibility = View.GONE
                }
            }
            3 -> {
                if (accountFragment == null) {
                    accountFragment = AccountFragment()
                    val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    transaction.add(R.id.flAccount, accountFragment!!)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
                if (currentTab != 3) {
                    findViewById<FrameLayout>(R.id.flHome).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flCategory).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flSearch).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.flAccount).visibility = View.VISIBLE
                }
            }
        }
        // Stored after the visibility changes, because the branches compare against the previous
        // tab.
        currentTab = tabNumber
    }

    // ---------- region: Item Event ----------

    fun reportItemEvent(itemId: String?,event: String?)
    {
        // Sends an item event without showing a loader or reading any reply. The request is built
        // as in fetchCart and then run by CallRunnable on a new thread. A null or empty itemId or
        // event, or a missing duid, gives unknown_error and sends nothing.
        val context = applicationContext
        if (appUtils.isNetworkConnected(context)) {
            var msg = ""
            if (appUtils.collectRiskData(context, uiAds.dataa)) {
                val duid = appUtils.readEncrypted(this, "duid").toString()
                if (duid.equals("") || duid.equals(null) ||
                        itemId == null || itemId.equals("") || event == null || event.equals("")
                ) {
                    msg = getString(R.string.unknown_error)
                } else {
                    try {
                        val jRequest = JSONObject()
                        jRequest.put("parama", duid)
                        jRequest.put("paramb", appSettings.parama)
                        jRequest.put("paramc", fbToken)
                        jRequest.put("paramd", appSettings.paramac)
                        jRequest.put("parame", itemId)
                        jRequest.put("paramf", event)
                        val reqBody = encryptor!!.encrypt(jRequest.toString())
                        val reqParam = appUtils.toHex(reqBody!!)
                        val call = apiInterface!!.reportItemEvent(reqParam)
                        val callRunnable = CallRunnable(call)
                        // Each event starts its own thread. Whatever the call returns is handled
                        // inside CallRunnable, and this method returns with no toast.
                        Thread(callRunnable).start()
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                        msg = getString(R.string.failure_error)
                    }
                }
            } else {
                msg = getString(R.string.failure_error)
            }
            // Reached only on unknown_error, on a failed collectRiskData check, or on an exception
            // while building the request.
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        } else {
            val sb = Snackbar.make(
                    findViewById(R.id.llRoot),
                    getString(R.string.internet_error),
                    Snackbar.LENGTH_INDEFINITE
            )
            sb.setAction(
                    "RETRY"
            ) { reportItemEvent(itemId,event) }
            sb.setActionTextColor(Color.RED)
            (sb.view.findViewById(R.id.snackbar_text) as TextView).setTextColor(Color.YELLOW)
            sb.show()
        }
    }

    // ---------- region: Exit Prevention ----------

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Away from the home tab, back selects navHome in the bottom navigation, which goes
        // through the item-selected listener set in onCreate instead of leaving the screen. On the
        // home tab, the first press arms exitPending and shows a toast, and a second press within
        // 2000 ms finishes the activity. Exceptions are only printed, so a failed back press does
        // nothing.
        try {
            if (currentTab != 0) {
                val bnv = findViewById<BottomNavigationView>(R.id.bnvMain)
                bnv.selectedItemId = R.id.navHome
            } else {
                if (exitPending)
                    finish()
                else {
                    exitPending = true
                    Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show()
                    // Each press that arms the flag posts its own reset to the main looper two
                    // seconds later.
                    Handler(Looper.getMainLooper()).postDelayed(
                            Runnable { exitPending = false },
                            2000
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The fields below must be set before any request or showTab call. An absent com_data_b,
        // com_data_c, com_data_d, com_data_e or com_data_g extra makes !! throw here, so the
        // activity fails to start.
        appUtils = SecurityHelper()
        gson = Gson()
        // uiAds must be parsed before apiInterface, because its data is what createService
        // receives.
        uiAds = gson.fromJson(
                intent.getStringExtra("com_data_a"),
                DataArDetails::class.java
        )
        apiInterface = appUtils.createService(this, uiAds.data!!)
        decryptor = AesCipher(intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!)
        encryptor = AesCipherKeyFirst(intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!)
        appSettings = gson.fromJson(
                intent.getStringExtra("adset"),
                DataArDetails::class.java
        )
        fbToken = intent.getStringExtra("com_data_g")!!
        FirebaseAuth.getInstance()
        fragmentManager = supportFragmentManager
        // The cast holds only while llCartSmall sits directly inside a RelativeLayout.
        cartSmallParams = findViewById<LinearLayout>(R.id.llCartSmall).layoutParams as RelativeLayout.LayoutParams
        // 60dp converted to pixels for this screen. For example, it is 180 at density 3.0, and at
        // density 2.0 it equals the field's starting 120.
        cartSmallHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, applicationContext.getResources().getDisplayMetrics())
        // Starts with both the loader and the empty view hidden. The fetchCart call in onResume,
        // which follows onCreate, may show the loader again.
        hideLoader()
        // Set Flags
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set Texts
        findViewById<TextView>(R.id.tvTotMrp).paintFlags = findViewById<TextView>(R.id.tvTotMrp).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // ---------- Set Defaults
        showTab(DEFAULT_POS)
        // MainLoadRunnable is posted to run 1500 ms later on the main thread.
        Handler(Looper.getMainLooper()).postDelayed(MainLoadRunnable(this),1500)
        // Tab changes from the bottom navigation, including the one onBackPressed triggers, go
        // through this listener.
        findViewById<BottomNavigationView>(R.id.bnvMain).setOnItemSelectedListener(BottomNavListener(this))
        // Set Clickable
        findViewById<RelativeLayout>(R.id.rlBtnNoti).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlBtnCart).setOnClickListener(this)
        findViewById<CardView>(R.id.cvViewCart).setOnClickListener(this)
    }

    // ---------- region: Common Methods ----------

    fun handleSelection(itemId:String?,priceKey:String?, action:String?,callback: OnSuccessCallback?,itemName: String?)
    {
        // priceKey "0" opens the price selection sheet, any other value updates the cart
        if(priceKey == null)
            // A null priceKey does nothing.
            return
        else if(!priceKey.equals("0"))
            // Any other non-null priceKey goes to fetchCart with the caller's arguments, where the
            // argument-shape check still applies. For "0", itemId and itemName must be non-null or
            // !! throws.
            fetchCart(itemId,priceKey,action,callback)
        else showItemPrices(itemId!!,itemName!!)
    }

    /**
     * CartActivity gets every extra of this activity plus cartDetails as JSON under data. Before
     * any cart reply, Gson writes the null cartDetails as the text null.
     */
    fun openCart(){
        val cartIntent = (Intent(this@MainActivity,CartActivity::class.java))
        appUtils.copyExtras(cartIntent,intent)
        cartIntent.putExtra("data",gson.toJson(cartDetails))
        startActivity(cartIntent)
    }

    /**
     * Adds page_type 2, the cart JSON under com_data_f, the category id under data and its name
     * under param to the copied extras.
     */
    fun openItemList(catId:String,catName:String){
        val itemListIntent = (Intent(this@MainActivity,ItemListActivity::class.java))
        appUtils.copyExtras(itemListIntent,intent)
        itemListIntent.putExtra("page_type",2)
        itemListIntent.putExtra("com_data_f",gson.toJson(cartDetails))
        itemListIntent.putExtra("data",catId)
        itemListIntent.putExtra("param",catName)
        startActivity(itemListIntent)
    }

    /**
     * pageType is passed through unchanged beside the cart id and the copied extras.
     */
    fun openOrderDetails(cartId:String,pageType: Int){
        val orderDetailsIntent = Intent(this@MainActivity,OrderDetailsActivity::class.java)
        appUtils.copyExtras(orderDetailsIntent,intent)
        orderDetailsIntent.putExtra("param", cartId)
        orderDetailsIntent.putExtra("page_type",pageType)
        startActivity(orderDetailsIntent)
    }

    /**
     * These three helpers leave at most one of rlLoader and lvEmptyView visible after any call.
     * The ?. calls skip a view that the current layout lacks.
     */
    fun hideLoader() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.lvEmptyView)?.setVisibility(View.GONE)
    }

    fun showEmptyView(){
        findViewById<RelativeLayout>(R.id.rlLoader)?.setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.lvEmptyView)?.setVisibility(View.VISIBLE)
    }

    fun showLoader() {
        findViewById<RelativeLayout>(R.id.rlLoader)?.setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(R.id.lvEmptyView)?.setVisibility(View.GONE)
    }


    // ---------- region: Click Listener ----------

    override fun onClick(v: View) {
        // The cart button and the view-cart card both open the cart. The notification screen gets
        // only the copied extras.
        when (v.id) {
            R.id.rlBtnNoti -> {
                val notiIntent = Intent(this@MainActivity,NotificationActivity::class.java)
                appUtils.copyExtras(notiIntent,intent)
                startActivity(notiIntent)
            }
            R.id.rlBtnCart -> {
               openCart()
            }
            R.id.cvViewCart -> {
                openCart()
            }
        }
    }

    // ---------- region: Interface Functions ----------

    fun interface OnSuccessCallback{
        /**
         * Being a fun interface, callers can pass a lambda. fetchCart calls it only for a reply
         * whose flag is true, before the lists and mini cart are updated.
         */
        fun onSuccess()
    }

    // ---------- region: Activity Lifecycle ----------

    override fun onPause() {
        super.onPause()
        // Pairs with the registerReceiver in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        // The receiver is registered before super.onResume and listens only for the orUpdt action.
        registerReceiver(receiver, IntentFilter("orUpdt"))
        // The all-null call passes the shape check, sends only the common fields and brings the
        // counts and the mini cart back in line with the server each time the screen returns.
        fetchCart(null,null,null,null)
        // Orders are reloaded on each resume as well, but only once the account tab exists.
        if(accountFragment!=null)
            (supportFragmentManager.findFragmentById(R.id.flAccount) as AccountFragment).reloadOrders()
        super.onResume()
    }
}
