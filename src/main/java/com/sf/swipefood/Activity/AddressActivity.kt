/*
 * Shows the user's addresses in a one-column RecyclerView, either from a "data" extra or by
 * fetching them from the server. onCreate builds the service, both ciphers and the settings from
 * intent extras, and loadAddresses needs all of them. loadAddresses turns a JSON request into
 * encrypted hex text, sends it with Retrofit's enqueue, then decrypts the reply body and parses it
 * into DataArDetails for an AddressAdapter. Failures end in hideLoader plus a toast or the empty
 * view. With no network, a snackbar offers a retry, and the add action passes this activity's
 * extras on to LocationActivity.
 */
package com.sf.swipefood.Activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import app.adapter.AddressAdapter
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper

import com.google.android.material.snackbar.Snackbar
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_address.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class AddressActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays null until a list arrives, either from the "data" extra or from a successful server
     * reply.
     */
    var adapter: AddressAdapter? = null
    lateinit var gson: Gson
    lateinit var appUtils: SecurityHelper
    /**
     * Used only to encrypt outgoing requests, while decryptor is used only on replies. Both are
     * set in onCreate, which the !! calls in loadAddresses rely on.
     */
    var encryptor: AesCipherKeyFirst? = null
    var decryptor: AesCipher? = null
    var api: Interface? = null
    lateinit var appSettings: DataArDetails
    lateinit var uiAds: DataArDetails
    lateinit var fbToken: String
    /**
     * Holds the parsed "data" extra or the latest decrypted reply, and each successful reply
     * overwrites it.
     */
    var responseDetails: DataArDetails? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        appUtils = SecurityHelper()
        gson = Gson()
        // The data field of this object builds the service, and its dataa field is passed to
        // collectRiskData later. The activity needs these extras to be present, and each !! below
        // throws if one is missing.
        uiAds =
            gson.fromJson(getIntent().getStringExtra("com_data_a"), DataArDetails::class.java)
        api = appUtils.createService(this, uiAds.data!!)


        // The "com_data_b" and "com_data_c" strings go to AesCipher in that order, and
        // "com_data_d" and "com_data_e" go to AesCipherKeyFirst.
        decryptor =
            AesCipher(
                getIntent().getStringExtra("com_data_b")!!,
                getIntent().getStringExtra("com_data_c")!!
            )

        encryptor =
            AesCipherKeyFirst(
                getIntent().getStringExtra("com_data_d")!!,
                getIntent().getStringExtra("com_data_e")!!
            )

        appSettings = gson.fromJson(
            getIntent().getStringExtra("adset"),
            DataArDetails::class.java
        )

        fbToken = getIntent().getStringExtra("com_data_g")!!

        // Hides both the loader and the empty view until a list or a request decides what to show.
        hideLoader()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val manager = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        rvAddress.layoutManager = manager

        // If the "param" extra is present, the screen is in selection mode, with another title and
        // no add button. The callback checks the same extra again to choose adapter mode 1.
        if (getIntent().getStringExtra("param") != null) {
            tvPageTitle.setText(getString(R.string.sel_del_address))
            tvAddAddress.visibility = View.GONE
        } else {
            tvAddAddress.visibility = View.VISIBLE
            tvPageTitle.setText(getString(R.string.nav_address))
        }

        // A "data" extra skips the network entirely, and its dataa list must not be null. This
        // path always uses DEFAULT_FLAG, whatever "param" holds.
        if (getIntent().getStringExtra("data") != null) {
            responseDetails = gson.fromJson(
                getIntent().getStringExtra("data"),
                DataArDetails::class.java
            )
            adapter = AddressAdapter(this, responseDetails!!.dataa!!, DEFAULT_FLAG)
            rvAddress.adapter = adapter
        } else {
            loadAddresses()
        }
        ibBack.setOnClickListener(this)
        tvAddAddress.setOnClickListener(this)

    }

    fun hideLoader() {
        rlLoader?.visibility = View.GONE
        lvEmptyView?.visibility = View.GONE
    }

    fun showEmptyView() {
        rlLoader?.visibility = View.GONE
        lvEmptyView?.visibility = View.VISIBLE
    }

    fun loadAddresses() {
        // Three checks run in order: network, the collectRiskData result, and a non-empty stored
        // "duid" value. If any check fails, it shows its own message and nothing is sent.
        if (appUtils.isNetworkConnected(applicationContext)) {
            if (appUtils.collectRiskData(
                    applicationContext,
                    uiAds!!.dataa
                )
            ) {
                val uniqueId = appUtils.readEncrypted(
                    applicationContext,
                    "duid"
                ).toString()
                if (uniqueId != "" && uniqueId != null) {
                    // The loader appears only once a request is about to be sent.
                    rlLoader?.visibility = View.VISIBLE
                    lvEmptyView?.visibility = View.GONE
                    try {
                        val requestObject = JSONObject()
                        requestObject.put("parama", uniqueId)
                        requestObject.put("paramb", appSettings.parama)
                        requestObject.put("paramc", fbToken)
                        requestObject.put("paramd", appSettings.paramac)
                        // "paramr" is always the fixed string "3". The other fields come from the
                        // stored value, appSettings and fbToken.
                        requestObject.put("paramr", "3")
                        // The encrypted request is sent as hex text
                        val encryptedRequest = appUtils.toHex(encryptor!!.encrypt(requestObject.toString())!!)
                        // enqueue returns at once, and Retrofit on Android runs these callbacks
                        // later on the main thread.
                        api!!.manageAddresses(encryptedRequest)
                            .enqueue(object : Callback<CommonResponse> {
                                override fun onResponse(
                                    call: Call<CommonResponse>,
                                    response: Response<CommonResponse>
                                ) {
                                    hideLoader()
                                    // A reply with no body or a null data field goes to onFailure
                                    // wrapped in an HttpException, so it gets the same toast as a
                                    // network error.
                                    val encryptedData = response.body()?.data ?: return onFailure(call, HttpException(response))

                                    var decryptedData = ""
                                    // If decryption throws, the reply takes the failure path.
                                    try {
                                        decryptedData = String(decryptor!!.decrypt(encryptedData)!!)
                                    } catch (e: Exception) {
                                        return onFailure(call, e)
                                    }

                                    responseDetails = gson.fromJson(
                                        decryptedData,
                                        DataArDetails::class.java
                                    )
                                    val message = responseDetails!!.msg
                                    (if (responseDetails!!.flag!!) {
                                        if (responseDetails!!.dataa != null && responseDetails!!.dataa!!.size
                                            > 0
                                        ) {
                                            // Mode 1 is used when "param" is present, otherwise
                                            // DEFAULT_FLAG, which is 0.
                                            if (getIntent().getStringExtra("param") != null) {
                                                adapter = AddressAdapter(
                                                    this@AddressActivity,
                                                    responseDetails!!.dataa!!,
                                                    1
                                                )
                                            } else {
                                                adapter = AddressAdapter(
                                                    this@AddressActivity,
                                                    responseDetails!!.dataa!!,
                                                    DEFAULT_FLAG
                                                )
                                            }
                                            rvAddress.adapter = adapter
                                        } else {
                                            showEmptyView()
                                        }
                                    } else {
                                        showEmptyView()
                                        Toast.makeText(this@AddressActivity, message, Toast.LENGTH_LONG).show()
                                    })

                                }

                                // onResponse also calls this method directly, so a bad reply and a
                                // failed call end the same way.
                                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                    hideLoader()
                                    t.printStackTrace()
                                    Toast.makeText(this@AddressActivity, getString(R.string.failure_error), Toast.LENGTH_LONG)
                                        .show()
                                }
                            })
                    } catch (e: Exception) {
                        // This catch covers building the JSON, encrypting it and setting up the
                        // call. An error here only hides the loader and shows no message.
                        hideLoader()
                        e.printStackTrace()
                    }

                } else {
                    Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            // The snackbar stays until its action is tapped. RETRY runs loadAddresses again, which
            // checks the network first.
            val snackbar = Snackbar.make(llAddress, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY", object : View.OnClickListener {
                override fun onClick(view: View) {
                    loadAddresses()
                }
            })

            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            snackbarView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    override fun onClick(v: View?) {
        // A null view makes this throw.
        when (v!!.id) {
            R.id.ibBack -> {
                finish()
            }
            R.id.tvAddAddress -> {
                val locationIntent = Intent(this, LocationActivity::class.java)
                // copyExtras gets the new intent and this activity's intent before the start. This
                // activity then finishes, so going back from LocationActivity does not return
                // here.
                appUtils.copyExtras(
                    locationIntent,
                    getIntent()
                )
                startActivity(locationIntent)
                finish()
            }
        }
    }

    /**
     * Back only finishes this activity.
     */
    override fun onBackPressed() {
        finish()
    }

    companion object {
        /**
         * The adapter mode for normal listing, as opposed to the mode 1 used in selection.
         */
        const val DEFAULT_FLAG = 0
    }

}
