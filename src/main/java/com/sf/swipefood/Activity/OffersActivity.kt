/*
 * Shows a one-column list of offers fetched from a server through an encrypted request. onCreate
 * reads settings JSON, cipher material and a token from intent extras, builds the API service and
 * then calls loadOffers. loadOffers checks connectivity, collectRiskData and a value stored under
 * duid, encrypts a JSON body with AesCipherKeyFirst, hex-encodes it and enqueues fetchOffers. The
 * callback decrypts the reply with AesCipher, parses it into DataArDetails and either fills the
 * RecyclerView or shows the empty view. Whether a "param" extra is present picks the page title,
 * the adapter mode and whether going back clears tmp_coupon_code.
 */
package com.sf.swipefood.Activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import app.adapter.OfferAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_offers.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class OffersActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays null until a reply with flag true and a non-empty dataa arrives.
     */
    private var adapter: OfferAdapter? = null
    private lateinit var gson: Gson

    lateinit var appUtils: SecurityHelper
    /**
     * Requests are encrypted with this cipher and replies are decrypted with the next one, each
     * built from its own pair of intent extras.
     */
    private var encryptor: AesCipherKeyFirst? = null
    private var decryptor: AesCipher? = null
    private var api: Interface? = null
    private lateinit var appSettings: DataArDetails
    private lateinit var uiAds: DataArDetails
    private lateinit var fbToken: String
    /**
     * Holds the last parsed reply; it is reassigned on each successful decrypt.
     */
    private var result: DataArDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offers)

        appUtils = SecurityHelper()
        gson = Gson()
        // uiAds must be parsed before createService, because its data field configures the
        // service; the !! throws if data is null.
        uiAds = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        api = appUtils.createService(this, uiAds.data!!)

        // Each cipher and token extra is required, and a missing one throws NullPointerException
        // here, ending onCreate.
        val responseIv = intent.getStringExtra("com_data_b")!!
        val responseKey = intent.getStringExtra("com_data_c")!!
        // The reply cipher takes the IV first and the key second, while the request cipher at 64
        // takes the key first; the extras are read in matching order.
        decryptor = AesCipher(responseIv, responseKey)
        val requestKey = intent.getStringExtra("com_data_d")!!
        val requestIv = intent.getStringExtra("com_data_e")!!
        encryptor = AesCipherKeyFirst(requestKey, requestIv)
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!

        // Starts with both the loader and the empty view hidden until loadOffers decides what to
        // show.
        hideLoader()

        // Keep screen ON
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val mLayoutManager =
            GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        rvOffers.layoutManager = mLayoutManager
        // Only the presence of "param" is checked, here, in the adapter mode and in onBackPressed;
        // its value is never read.
        if (intent.getStringExtra("param") != null) {
            tvPageTitle.text = getString(R.string.select_offer_code)
        } else {
            tvPageTitle.text = getString(R.string.nav_offers)
        }
        loadOffers()
        ibBack.setOnClickListener(this)
    }

    private fun loadOffers() {
        if (appUtils.isNetworkConnected(applicationContext)) {
            if (appUtils.collectRiskData(applicationContext, uiAds.dataa)) {
                // A null from readEncrypted becomes "" through the elvis operator, so a missing
                // value falls through to the unknown_error toast at 157.
                val deviceUid = "${appUtils.readEncrypted(applicationContext, "duid") ?: ""}"
                if (!deviceUid.equals("") && !deviceUid.equals(null)) {
                    if (rlLoader != null) {
                        rlLoader.visibility = View.VISIBLE
                    }
                    if (lvEmptyView != null) {
                        lvEmptyView.visibility = View.GONE
                    }
                    try {
                        // The body pairs the stored device value, two appSettings fields and
                        // fbToken under fixed keys before encryption.
                        val requestJson = JSONObject()
                        requestJson.put("parama", deviceUid)
                        requestJson.put("paramb", appSettings.parama)
                        requestJson.put("paramc", fbToken)
                        requestJson.put("paramd", appSettings.paramac)
                        // encrypt must return non-null; the hex string of its bytes is the only
                        // argument sent to fetchOffers.
                        val encryptedData =
                            appUtils.toHex(encryptor!!.encrypt(requestJson.toString())!!)
                        // enqueue returns at once, and the response or failure callback runs later
                        // on the main thread, so the catch at 149 never sees errors raised inside
                        // these callbacks.
                        api!!.fetchOffers(encryptedData).enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(
                                call: Call<CommonResponse>,
                                response: Response<CommonResponse>
                            ) {
                                // Hiding the loader first leaves it hidden on every path below,
                                // including the early returns to onFailure.
                                hideLoader()
                                // A null body (an error status) or a reply that does not decrypt
                                // takes the failure path.
                                val serverResponse = response.body()?.data ?: return onFailure(call, HttpException(response))
                                var json = ""
                                try {
                                    json = String(decryptor!!.decrypt(serverResponse))
                                } catch (e: Exception) {
                                    return onFailure(call, e)
                                }
                                result = gson.fromJson(json, DataArDetails::class.java)
                                val message = result!!.msg
                                val flag = result!!.flag
                                // Three outcomes: a true flag with a non-empty dataa fills the
                                // list; a true flag with a null or empty dataa shows the empty
                                // view; a false flag shows the empty view and toasts the server
                                // msg.
                                if (flag!!) {
                                    if (result!!.dataa != null && result!!.dataa!!.size > 0) {
                                        // Mode 1 is passed when the screen was opened with "param"
                                        // and mode 0 otherwise.
                                        adapter = if (intent.getStringExtra("param") != null) {
                                            OfferAdapter(this@OffersActivity, result!!.dataa!!, 1)
                                        } else {
                                            OfferAdapter(this@OffersActivity, result!!.dataa!!, 0)
                                        }
                                        rvOffers.adapter = adapter
                                    } else {
                                        showEmptyView()
                                    }
                                } else {
                                    showEmptyView()
                                    Toast.makeText(this@OffersActivity,
                                        message,
                                        Toast.LENGTH_LONG).show()
                                }
                            }

                            // Reached from Retrofit on transport errors and from onResponse on a
                            // null body or a failed decrypt; all of these show the same
                            // failure_error toast.
                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                hideLoader()
                                t.printStackTrace()
                                Toast.makeText(this@OffersActivity,
                                    getString(R.string.failure_error),
                                    Toast.LENGTH_LONG).show()
                            }
                        })
                    } catch (e: Exception) {
                        hideLoader()
                        e.printStackTrace()
                        Toast.makeText(this,
                            getString(R.string.failure_error),
                            Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG)
                        .show()
                }
            } else {
                // A false result from collectRiskData sends no request and only shows a toast.
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            // With no connection an indefinite snackbar stays up, and RETRY runs the full check
            // sequence again.
            val snackbar: Snackbar =
                Snackbar.make(llOffers, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY") {
                loadOffers()
            }
            snackbar.setActionTextColor(Color.RED)
            val snackbarView: View = snackbar.view
            // Recolors the snackbar's built-in message view by its material id.
            val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    private fun hideLoader() {
        if (rlLoader != null) {
            rlLoader.visibility = View.GONE
        }
        if (lvEmptyView != null) {
            lvEmptyView.visibility = View.GONE
        }
    }

    /**
     * Used whenever a reply leaves nothing to list, replacing the loader with the empty view.
     */
    private fun showEmptyView() {
        if (rlLoader != null) {
            rlLoader.visibility = View.GONE
        }
        if (lvEmptyView != null) {
            lvEmptyView.visibility = View.VISIBLE
        }
    }

    /**
     * In "param" mode a pending tmp_coupon_code is overwritten with an empty string before the
     * screen closes.
     */
    override fun onBackPressed() {
        if (intent.getStringExtra("param") != null) {
            appUtils.saveEncrypted(this, "tmp_coupon_code", "")
        }
        finish()
    }

    /**
     * Only ibBack registers this listener, so every other id is ignored.
     */
    override fun onClick(view: View) {
        when {
            view.id == R.id.ibBack -> {
                onBackPressed()
            }
        }
    }
}
