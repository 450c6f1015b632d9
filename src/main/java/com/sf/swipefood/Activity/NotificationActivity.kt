/*
 * Shows a paged list of notifications and reports actions on them to a server. onCreate builds the
 * API service, a response decryptor and a request encryptor from intent extras, then requests the
 * first page. Later pages are appended to the same list and adapter. A request is sent only after
 * the network check, the risk-data check and a non-empty stored device id all pass, and its JSON
 * is encrypted and hex-encoded. Replies are decrypted, parsed into DataArDetails, and their flag
 * chooses between rendering items and showing the empty state with the server message.
 */
package com.sf.swipefood.Activity

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NotificationAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.listeners.NotificationPagingListener
import app.security.SecurityHelper
import com.google.android.material.snackbar.Snackbar
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class NotificationActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Backing list shared with the adapter. It is the first page's own list object, and later
     * pages are added to it.
     */
    lateinit var notifications: ArrayList<DataDetails>
    lateinit var gson: Gson
    /**
     * Stays uninitialized until the first non-empty page arrives, so isInitialized on it tells a
     * first page from a later one.
     */
    lateinit var adapter: NotificationAdapter
    var dialog: AlertDialog? = null
    var dialogBuilder: AlertDialog.Builder? = null
    var viewCache: HashMap<Int, View?>? = null //set  references for views instead of calling findViewById individually
    var apiService: Interface? = null
    var encryptor: AesCipherKeyFirst? = null
    var decryptor: AesCipher? = null
    lateinit var appUtils: SecurityHelper
    lateinit var adDetails: DataArDetails
    lateinit var appSettings: DataArDetails
    lateinit var fbToken: String
    @JvmField var pageSize = 16
    /**
     * Holds the server's total from the latest non-empty page and stays 0 until one arrives.
     */
    @JvmField var totalCount = 0
    @JvmField var canLoad = true

    companion object {
        /**
         * Start index for the first page request.
         */
        const val DEFAULT_START = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        appUtils = SecurityHelper()
        gson = Gson()
        // The !! here and on adDetails.data make a missing or null extra throw in onCreate, before
        // any request is built.
        adDetails = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)!!
        apiService = appUtils.createService(this, adDetails.data!!)

        // All four cipher extras are required; a missing one throws through !!.
        var responseIv = intent.getStringExtra("com_data_b")!!
        var responseKey = intent.getStringExtra("com_data_c")!!
        //initializing decryptor to decrypt response data
        decryptor = AesCipher(responseIv, responseKey)
        var requestKey = intent.getStringExtra("com_data_d")!!
        var requestIv = intent.getStringExtra("com_data_e")!!
        //initializing encryptor to encrypt request data
        encryptor = AesCipherKeyFirst(requestKey, requestIv)
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!
        // Clears the loader and the empty view; loadNotifications shows the loader again once its
        // checks pass.
        hideLoader()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        var recyclerView = getViewById(R.id.rvNotification) as RecyclerView
        // A one-column vertical grid, so the list lays out like a plain vertical list.
        recyclerView.layoutManager = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        (getViewById(R.id.tvPageTitle) as TextView).text = getString(R.string.nav_noti)

        // For the first page, the count is a string setting parsed as Int and the start is 0. For
        // example, "16" sends parame "16" and paramf "0". Non-numeric text throws
        // NumberFormatException here.
        loadNotifications(Integer.parseInt(appSettings.paramp), DEFAULT_START)
        (getViewById(R.id.ibBack) as ImageButton).setOnClickListener(this)

        (getViewById(R.id.nsvNotification) as NestedScrollView).setOnScrollChangeListener(NotificationPagingListener(this))
    }

    /**
     * Requests count items starting at startIndex. The checks run in order: network, risk data,
     * then device id, and each failure shows its own toast. With no network, an indefinite
     * snackbar offers RETRY, which calls this method again with the same arguments.
     */
    fun loadNotifications(count: Int, startIndex: Int) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            if (appUtils.collectRiskData(applicationContext, adDetails.dataa)) {
                // A null read becomes "", so one comparison covers both a missing id and an empty
                // id.
                var deviceUid = appUtils.readEncrypted(applicationContext, "duid")?.toString() ?: ""
                if (deviceUid != "" && !deviceUid.equals(null)) {
                    (getViewById(R.id.rlLoader) as RelativeLayout?)?.visibility = RelativeLayout.VISIBLE
                    (getViewById(R.id.lvEmptyView) as LinearLayout?)?.visibility = LinearLayout.GONE

                    // This try covers only building and enqueueing the request. The callbacks run
                    // later and handle their own errors.
                    try {
                        var requestObject = JSONObject()
                        requestObject.put("parama", deviceUid)
                        requestObject.put("paramb", appSettings.parama)
                        requestObject.put("paramc", fbToken)
                        requestObject.put("paramd", appSettings.paramac)
                        // Numbers are sent as strings; count 16 and start 32 become "16" and "32".
                        requestObject.put("parame", count.toString())
                        requestObject.put("paramf", startIndex.toString())

                        // The encrypted JSON text is hex-encoded by appUtils, and that string
                        // alone is the argument to fetchNotifications.
                        val encryptedData = encryptor!!.encrypt(requestObject.toString())!!
                        val hexData = appUtils.toHex(encryptedData)

                        val apiCall = apiService!!.fetchNotifications(hexData)

                        // enqueue is asynchronous, and Retrofit on Android delivers these
                        // callbacks on the main thread, which lets them touch views.
                        apiCall.enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                // The loader is hidden before any check, so every outcome leaves
                                // it hidden, including the paths routed to onFailure.
                                hideLoader()

                                // A null body or null data becomes an HttpException and is handled
                                // as a failure; return runs onFailure and then leaves onResponse.
                                val data = response.body()?.data ?: return onFailure(call, HttpException(response))

                                var decryptedData = ""
                                try {
                                    // A decryption error is sent to onFailure, so the user sees
                                    // the generic failure toast.
                                    decryptedData = String(decryptor!!.decrypt(data), charset("UTF-8"))
                                } catch (e: Exception) {
                                    return onFailure(call, e)
                                }
                                val responseObject = gson.fromJson(decryptedData, DataArDetails::class.java)

                                val msg = responseObject.msg
                                // flag!! throws if the reply omits it. A false flag shows the
                                // empty state and the server's msg.
                                if (responseObject.flag!!) {

                                    // A successful reply with a missing or empty list shows the
                                    // empty state, or after earlier pages only ends the item-load
                                    // indicator, and leaves totalCount unchanged.
                                    if (responseObject.dataa == null || responseObject.dataa!!.isEmpty()) {
                                        if (::adapter.isInitialized) getViewById(R.id.lv_itemload)!!.visibility = LinearLayout.GONE else showEmptyState()
                                    } else {
                                        // parama must be an integer string and is overwritten on
                                        // every non-empty page.
                                        totalCount = responseObject.parama!!.toInt()
                                        var pageItems: ArrayList<DataDetails> = responseObject.dataa!!

                                        // On the first page, the page's list becomes the backing
                                        // list, and the adapter is created and attached once.
                                        if (!::adapter.isInitialized) {
                                            notifications = pageItems
                                            adapter = NotificationAdapter(this@NotificationActivity, notifications)
                                            (getViewById(R.id.rvNotification) as RecyclerView).adapter = adapter
                                        } else {
                                            // On a later page, the item-load indicator is hidden,
                                            // the items are appended, and the whole list is
                                            // redrawn. For example, 16 items plus 16 more gives
                                            // 32.
                                            getViewById(R.id.lv_itemload)!!.visibility = LinearLayout.GONE
                                            notifications.addAll(pageItems)
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                } else {
                                    showEmptyState()

                                    toast(msg)
                                }
                            }

                            // Also reached from onResponse. It prints the cause and shows one
                            // generic message whatever the cause was.
                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                hideLoader()

                                t.printStackTrace()
                                toast(getString(R.string.failure_error))
                            }
                        })
                    } catch (e: java.lang.Exception) {
                        // Catches errors thrown while building, encrypting or enqueueing the
                        // request.
                        hideLoader()
                        e.printStackTrace()
                        toast(getString(R.string.failure_error))
                    }
                } else {
                    toast(getString(R.string.unknown_error))
                }
            } else {
                toast(getString(R.string.failure_error))
            }
        } else {
            // The snackbar stays until the user acts. Each retry re-runs all checks and can show a
            // new snackbar.
            val snackbar = Snackbar.make((getViewById(R.id.llNotification) as RelativeLayout), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        loadNotifications(count, startIndex)
                    }
                })
            snackbar.setActionTextColor(Color.RED)
            (snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView).setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * Sends one action for one notification without waiting for the reply. It uses the same checks
     * and the first four request fields as loadNotifications, with the id and action code in place
     * of count and start.
     */
    fun reportNotificationEvent(notificationId: String?, actionCode: String?) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            if (appUtils.collectRiskData(applicationContext, adDetails.dataa)) {
                var deviceUid = appUtils.readEncrypted(this, "duid")?.toString() ?: ""
                if (deviceUid != "" && !deviceUid.equals(null)) {
                    // The notification id and the action code are required as non-empty strings
                    // here.
                    if (!notificationId.equals("") && !notificationId.equals(null) && !actionCode.equals("") && !actionCode.equals(null)) {
                        try {
                            var requestObject = JSONObject()
                            requestObject.put("parama", deviceUid)
                            requestObject.put("paramb", appSettings.parama)
                            requestObject.put("paramc", fbToken)
                            requestObject.put("paramd", appSettings.paramac)
                            requestObject.put("parame", notificationId)
                            requestObject.put("paramf", actionCode)

                            val encryptedData = encryptor!!.encrypt(requestObject.toString())!!
                            val hexData = appUtils.toHex(encryptedData)

                            val apiCall = apiService!!.reportNotificationEvent(hexData)

                            // Runs the call on a new thread through CallRunner. The reply is
                            // discarded and the UI is never updated, so nothing here reports
                            // success.
                            Thread(CallRunner(apiCall)).start()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            toast(getString(R.string.failure_error))
                        }
                    } else {
                        toast(getString(R.string.unknown_error))
                    }
                } else {
                    toast(getString(R.string.unknown_error))
                }
            } else {
                toast(getString(R.string.failure_error))
            }
        } else {
            val snackbar = Snackbar.make((getViewById(R.id.llNotification) as RelativeLayout), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        reportNotificationEvent(notificationId, actionCode)
                    }
                })
            snackbar.setActionTextColor(Color.RED)
            (snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView).setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    // Executes the call synchronously on a background thread; a failed call is only printed
    class CallRunner(private val call: Call<CommonResponse>) : Runnable {
        override fun run() {
            try {
                // execute blocks until the call finishes, which is why it runs off the main
                // thread.
                call.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Resolves with the activity as the implicit receiver, including inside the anonymous
     * callbacks.
     */
    fun AppCompatActivity.toast(message : String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Only the back button is wired to this listener; any other id is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibBack -> finish()
        }
    }

    /**
     * Looks a view up once and then returns it from the cache. A stored null looks like a miss, so
     * an id that found no view is looked up again on the next call.
     */
    fun getViewById(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Hides both the loader and the empty view, leaving the list as the only visible content.
     */
    fun hideLoader() {
        (getViewById(R.id.rlLoader) as RelativeLayout?)?.visibility = RelativeLayout.GONE
        (getViewById(R.id.lvEmptyView) as LinearLayout?)?.visibility = LinearLayout.GONE
    }

    /**
     * Swaps the loader for the empty view; the list and its adapter are left as they are.
     */
    fun showEmptyState() {
        (getViewById(R.id.rlLoader) as RelativeLayout?)?.visibility = RelativeLayout.GONE
        (getViewById(R.id.lvEmptyView) as LinearLayout?)?.visibility = LinearLayout.VISIBLE
    }

    /**
     * Finishes the activity directly, the same as the back button.
     */
    override fun onBackPressed() {
        finish()
    }

}
