/*
 * Shows a help message thread in a bottom-up RecyclerView and lets the user post new messages to
 * it. onCreate builds the request encryptor, response decryptor, service and settings from intent
 * extras, then loads the first page. loadHelpPage and sendMessage each build a JSON payload,
 * encrypt and hex-encode it, send it through Retrofit, then decrypt the reply and parse it with
 * Gson into DataArDetails. Both share dataList, adapter and totalCount: paging appends to the
 * existing list, while a sent message replaces it. A broadcast receiver, registered only between
 * onResume and onPause, drops the list and reloads from the start.
 */
package com.sf.swipefood.Activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.Connection.Model.DataDetails
import com.sf.swipefood.R

import androidx.appcompat.app.AppCompatActivity

import app.adapter.HelpFeedbackAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.listeners.ScrollChangeListener
import app.security.SecurityHelper

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Implements View.OnClickListener so onCreate can pass this to both ibBack and ibSendMsg, which
 * onClick then tells apart by view id.
 */
class HelpActivity : AppCompatActivity(), View.OnClickListener {
    var canLoad = true
    lateinit var gson: Gson
    lateinit var appUtils: SecurityHelper
    /**
     * Null until the first non-empty page arrives; this same list object is passed to the adapter,
     * and later pages are added to it in place before notifyDataSetChanged.
     */
    var dataList: ArrayList<DataDetails>? = null
    /**
     * Null acts as the no-rows-yet signal: loadHelpPage builds a new adapter only while this is
     * null, and the refresh receiver resets it to force that path.
     */
    var adapter: HelpFeedbackAdapter? = null
    /**
     * Encrypts each outgoing JSON payload; onCreate builds it with the key extra first and the IV
     * extra second.
     */
    lateinit var encryptor: AesCipherKeyFirst
    /**
     * Decrypts the data field of every reply; onCreate builds it with the IV extra first and the
     * key second, the opposite order to encryptor.
     */
    lateinit var decryptor: AesCipher
    lateinit var apiService: Interface
    /**
     * Parsed from the adset extra; parama and paramac go into every request, and paramp supplies
     * the count for full loads and for messages.
     */
    lateinit var appSettings: DataArDetails
    /**
     * Parsed from com_data_a; its data field configures the Retrofit service and its dataa is
     * passed to collectRiskData before every request.
     */
    lateinit var uiAdDetails: DataArDetails
    /**
     * Holds parama, parsed with toInt, from the latest non-empty successful reply of either
     * request.
     */
    var totalCount = 0
    /**
     * Read from the com_data_g extra in onCreate and sent as paramc in every request.
     */
    lateinit var fbToken: String
    var defaultPageSize = 16
    /**
     * Any non-null intent matching the filter registered in onResume triggers the reload; the
     * intent's contents are not read.
     */
    val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                adapter = null
                dataList = null
                // Clearing both adapter and list makes the next successful response build a fresh
                // adapter instead of appending to the old rows. The reload starts again from
                // appSettings.paramp at index 0.
                loadHelpPage(appSettings.paramp.toInt(), DEFAULT_START)
            }
        }
    }

    /**
     * Sends count and startIndex as strings in parame and paramf. While adapter is null, the
     * first non-empty page becomes the list; later pages are appended. A false flag or an empty
     * dataa shows the empty view.
     */
    fun loadHelpPage(count: Int, startIndex: Int) {

        // CHECK INTERNET
        if (appUtils.isNetworkConnected(applicationContext)) {
            // COLLECT RISK DATA
            if (appUtils.collectRiskData(applicationContext, uiAdDetails.dataa)) {
                // READ USER DUID
                val deviceUid: String = appUtils.readEncrypted(applicationContext, "duid")?.toString() ?: ""
                // The elvis default already makes deviceUid non-null, so only the empty check
                // matters; a missing or empty duid sends nothing and shows unknown_error.
                if (!deviceUid.equals("") && deviceUid != null) {
                    // Called only once the request will really be built, so the loader is never
                    // left showing on the early-exit branches.
                    showLoader()
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put("parama", deviceUid)
                        jsonObject.put("paramb", appSettings.parama)
                        jsonObject.put("paramc", fbToken)
                        jsonObject.put("paramd", appSettings.paramac)
                        // Both numbers go as strings, so a count of 16 and a start of 0 are sent
                        // as "16" and "0".
                        jsonObject.put("parame", count.toString())
                        jsonObject.put("paramf", startIndex.toString())

                        // The whole JSON text is encrypted and then hex-encoded into a plain
                        // string body; any exception before enqueue lands in the outer catch
                        // below.
                        val encryptedData = encryptor.encrypt(jsonObject.toString())
                        val hexData = appUtils.toHex(encryptedData!!)
                        // enqueue is asynchronous, and on Android Retrofit delivers these
                        // callbacks on the main thread, so they may touch views directly.
                        apiService.fetchHelpPage(hexData).enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                hideLoader()
                                val responseBody = response.body()
                                // An error status gives a null body(), and a body without data is
                                // treated the same way; both reuse onFailure for its toast.
                                val encryptedResponse = responseBody?.data ?: return onFailure(call, HttpException(response))
                                var decryptedData: String? = ""
                                try {
                                    decryptedData = String(decryptor.decrypt(encryptedResponse), Charsets.UTF_8)
                                } catch (e: Exception) {
                                    // A decrypt failure takes the failure path.
                                    return onFailure(call, e)
                                }

                                // Parsing is outside the try above, so malformed decrypted JSON is
                                // not routed to onFailure.
                                val result = gson.fromJson(decryptedData, DataArDetails::class.java)

                                val msg = result.msg
                                val flag = result.flag
                                // A false flag clears the screen to the empty view and toasts the
                                // server's msg.
                                if (flag!!) {
                                    // A true flag with a null or empty dataa shows the empty view
                                    // but leaves any rows already in dataList untouched.
                                    if (result.dataa != null && result.dataa!!.size > 0) {
                                        // FEEDBACK TOTAL COUNT
                                        totalCount = result.parama!!.toInt()

                                        val details = result.dataa
                                        // INITIALIZE ADAPTER
                                        if (adapter == null) {
                                            dataList = details
                                            // INITIALIZE ADAPTER
                                            adapter = HelpFeedbackAdapter(this@HelpActivity, dataList!!)
                                            // The adapter is attached here rather than in onCreate
                                            // because it only exists once the first rows arrive.
                                            val rvHelp = findViewById<RecyclerView>(R.id.rvHelp)
                                            rvHelp.setAdapter(adapter)
                                        } else  {
                                            // lv_itemload is hidden only when a later page is
                                            // appended.
                                            findViewById<View>(R.id.lv_itemload).visibility = View.GONE
                                            // Appends in place: with 16 rows loaded and a page of
                                            // 16 more, dataList holds 32 and notifyDataSetChanged
                                            // redraws them all.
                                            dataList!!.addAll(details!!)
                                            adapter!!.notifyDataSetChanged()
                                        }

                                    } else {
                                        showEmptyView()
                                    }
                                } else {
                                    showEmptyView()
                                    Toast.makeText(this@HelpActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            }

                            // Also reached from the missing-body and decrypt-error paths, so
                            // hideLoader can run twice; it only sets visibility, so repeating it
                            // changes nothing.
                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                hideLoader()
                                t.printStackTrace()
                                Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                            }
                        })
                    } catch (e: Exception) {
                        // Covers failures while building, encrypting or enqueuing the request,
                        // before any callback can run.
                        hideLoader()
                        e.printStackTrace()
                        Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                    }

                } else {
                    Toast.makeText(this@HelpActivity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                }
            } else {
                // collectRiskData returning false stops the request with the generic failure toast
                // and no loader.
                Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            // Offline, no loader is shown; the indefinite snackbar stays until RETRY, which
            // repeats the call with the same count and startIndex.
            val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.llHelp), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY", object : View.OnClickListener {
                override fun onClick(view: View) { // REFRESH
                    loadHelpPage(count, startIndex) }
            })
            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            // Casts the snackbar's own text view so its message can be shown in yellow next to the
            // red action.
            val tv = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
            tv.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * Sends the message with parame set from appSettings.paramp and paramf fixed at "0". On a
     * non-empty success the whole list and adapter are replaced, not appended to.
     */
    fun sendMessage(message: String) {
        // Uses the same connectivity, risk-data and duid checks as loadHelpPage, in the same
        // order.
        if (appUtils.isNetworkConnected(applicationContext)) {
            //  COLLECT RISK DATA
            if (appUtils.collectRiskData(applicationContext, uiAdDetails.dataa)) {
                // READ USER DUID
                val deviceUid = appUtils.readEncrypted(applicationContext, "duid")?.toString() ?: ""
                if (!deviceUid.equals("") && deviceUid != null) {
                    showLoader()
                    try {

                        val jsonObject = JSONObject()
                        jsonObject.put("parama", deviceUid)
                        jsonObject.put("paramb", appSettings.parama)
                        jsonObject.put("paramc", fbToken)
                        jsonObject.put("paramd", appSettings.paramac)
                        // parame here is the configured paramp and paramf is fixed, so the reply
                        // is handled as a first page and replaces the list.
                        jsonObject.put("parame", appSettings.paramp)
                        jsonObject.put("paramf", "0")
                        // paramg carries the raw text from etMsg, including any surrounding
                        // whitespace.
                        jsonObject.put("paramg", message)

                        val encryptedData = encryptor.encrypt(jsonObject.toString())
                        val hexData = appUtils.toHex(encryptedData!!)

                        apiService.sendHelpMessage(hexData).enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                hideLoader()
                                val responseBody = response.body()
                                val encryptedResponse = responseBody?.data ?: return onFailure(call, HttpException(response))
                                var decryptedData: String? = ""
                                try {
                                    decryptedData = String(decryptor.decrypt(encryptedResponse), Charsets.UTF_8)
                                } catch (e: Exception) {
                                    return onFailure(call, e)
                                }

                                val result = gson.fromJson(decryptedData, DataArDetails::class.java)

                                val msg = result.msg
                                val flag = result.flag
                                if (flag!!) {
                                    // Unlike loadHelpPage, an empty dataa here changes nothing: no
                                    // empty view, and the typed text stays in etMsg.
                                    if (result.dataa != null && result.dataa!!.size > 0) {
                                        // MESSAGE TOTAL COUNT
                                        totalCount = result.parama!!.toInt()

                                        // Replacing dataList and the adapter drops any appended
                                        // pages; a later append in loadHelpPage extends this new
                                        // list.
                                        dataList = result.dataa
                                        // INITIALIZE ADAPTER
                                        adapter =
                                            HelpFeedbackAdapter(this@HelpActivity, dataList!!)
                                        val rvMessage: RecyclerView =
                                            findViewById<RecyclerView>(R.id.rvHelp)
                                        rvMessage.setAdapter(adapter)
                                        val etMessage = findViewById<EditText>(R.id.etMsg)
                                        // The input is cleared only after a non-empty success, so
                                        // a failed send keeps the text for another try.
                                        etMessage.setText(null)
                                    }
                                } else {
                                    // A false flag only toasts msg; the current rows and typed
                                    // text stay as they are.
                                    Toast.makeText(this@HelpActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                hideLoader()
                                t.printStackTrace()
                                Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                            }
                        })
                    } catch (e: Exception) {
                        hideLoader()
                        e.printStackTrace()
                        Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@HelpActivity, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            // RETRY resends the exact message text captured at the first attempt, even if etMsg
            // has changed since.
            val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.llHelp), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY", object : View.OnClickListener {
                override fun onClick(view: View) { // REFRESH
                    sendMessage(message)
                }
            })
            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            val tv = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
            tv.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibBack -> {
                finish()
            }

            R.id.ibSendMsg -> {
                val etMessage = findViewById<EditText>(R.id.etMsg)
                val message: String = etMessage.getText().toString()
                // equals(null) is always false for a non-null String, so only the empty check
                // filters; whitespace-only text is still sent.
                if (!message.equals(null) && !message.equals("")) {
                    sendMessage(message)
                } else {
                    // Empty input is reported through the helper's snackbar on llHelp and no
                    // request is made.
                    appUtils.showSnackbar(this, findViewById<RelativeLayout>(R.id.llHelp), "Please Enter Message", Toast.LENGTH_LONG)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        appUtils = SecurityHelper()
        gson = Gson()
        // Every extra read here is required: the !! calls throw if one is missing, and a null JSON
        // string gives Gson nothing to parse.
        uiAdDetails = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        apiService = appUtils.createService(this, uiAdDetails.data!!)
        val responseIv = intent.getStringExtra("com_data_b")!!
        val responseKey = intent.getStringExtra("com_data_c")!!
        // Arguments go IV then key, matching AesCipher's order; swapping them would break
        // decryption of every reply.
        decryptor = AesCipher(responseIv, responseKey)
        val requestKey = intent.getStringExtra("com_data_d")!!
        val requestIv = intent.getStringExtra("com_data_e")!!
        // Arguments go key then IV for AesCipherKeyFirst, the reverse of the decryptor's order.
        encryptor = AesCipherKeyFirst(requestKey, requestIv)
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!
        // Clears both the loader and the empty view so that neither is showing until loadHelpPage
        // decides.
        hideLoader()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A one-column vertical grid behaves as a plain list; with reverseLayout, index 0 of
        // dataList sits at the bottom and later rows stack above it.
        val mLayoutManager: LinearLayoutManager = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        mLayoutManager.setReverseLayout(true)
        val rvHelp: RecyclerView = findViewById<RecyclerView>(R.id.rvHelp)
        rvHelp.setLayoutManager(mLayoutManager)
        // HEADER
        val pageTitle: TextView = findViewById<TextView>(R.id.tvPageTitle)
        pageTitle.setText(getString(R.string.nav_help))

        // This must run after the encryptor, decryptor, appSettings and fbToken are assigned,
        // because loadHelpPage reads all of these lateinit fields.
        loadHelpPage(appSettings.paramp.toInt(), DEFAULT_START)

        // CLICK LISTENERS
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibSendMsg).setOnClickListener(this)

        // The listener is given this activity; scroll handling belongs to ScrollChangeListener.
        findViewById<NestedScrollView>(R.id.nsvHelp).setOnScrollChangeListener(ScrollChangeListener(this))
    }

    /**
     * Each helper checks for null so it still works if the view is missing from the layout; this
     * one hides both loader and empty view.
     */
    fun hideLoader() {
        if (findViewById<RelativeLayout>(R.id.rlLoader) != null) {
            findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.GONE
        }
        if (findViewById<LinearLayout>(R.id.lvEmptyView) != null) {
            findViewById<LinearLayout>(R.id.lvEmptyView).visibility = View.GONE
        }
    }

    /**
     * Hides the loader and shows the empty view, used when a load returns no rows or a false flag.
     */
    fun showEmptyView() {
        if (findViewById<RelativeLayout>(R.id.rlLoader) != null) {
            findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.GONE
        }
        if (findViewById<LinearLayout>(R.id.lvEmptyView) != null) {
            findViewById<LinearLayout>(R.id.lvEmptyView).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the loader and hides the empty view so the two never appear together.
     */
    fun showLoader() {
        if (findViewById<RelativeLayout>(R.id.rlLoader) != null) {
            findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.VISIBLE
        }
        if (findViewById<LinearLayout>(R.id.lvEmptyView) != null) {
            findViewById<LinearLayout>(R.id.lvEmptyView).visibility = View.GONE
        }
    }

    /**
     * Pairs with the registration in onResume; unregistering a receiver that is not registered
     * throws IllegalArgumentException, so the two must stay balanced.
     */
    protected override fun onPause() {
        super.onPause()
        unregisterReceiver(refreshReceiver)
    }

    protected override fun onResume() {
        // Refresh broadcasts are only received while the activity is resumed; any sent while
        // paused cause no reload.
        registerReceiver(refreshReceiver, IntentFilter("vefQueRes"))
        super.onResume()
    }

    /**
     * Back closes the screen directly, the same as tapping ibBack.
     */
    override fun onBackPressed() {
        finish()
    }

    companion object {
        /**
         * Start index for every full reload; onCreate and the refresh receiver both pass it to
         * loadHelpPage.
         */
        private const val DEFAULT_START = 0
    }
}
