/*
 * Finishes a sign-in that Firebase has already authenticated. onCreate reads serialized settings
 * and cipher inputs from the launching Intent, shows either the email field or the number field
 * depending on the "data" boolean extra, and pre-fills the fields from the signed-in FirebaseUser.
 * The login button goes to onClick, which validates the fields and calls submitLogin; that method
 * builds a JSON object, encrypts it, hex-encodes it and posts it through the Retrofit service. The
 * reply's data is decrypted and parsed; when its flag is true, the user values are stored through
 * SecurityHelper and MainActivity starts with this Intent's extras. onCreate must run first, since
 * it sets the lateinit fields and the ciphers every later step uses.
 */
package com.sf.swipefood.Activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.CommonResponse
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseUser

import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import java.util.HashMap

import org.json.JSONObject

class LoginPostActivity : AppCompatActivity(), View.OnClickListener {
    private var apiService: Interface? = null
    private lateinit var appSettings: DataArDetails
    private lateinit var ui_ads: DataArDetails
    /**
     * Created on the first getCachedView call; maps a view id to the view already found, so
     * findViewById runs once per id.
     */
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var appUtils: SecurityHelper
    /**
     * Built from the "com_data_b" and "com_data_c" extras and used only to decrypt the data field
     * of the register reply.
     */
    private var decryptor: AesCipher? = null
    /**
     * Built from the "com_data_d" and "com_data_e" extras and used only to encrypt the outgoing
     * request JSON.
     */
    private var encryptor: AesCipherKeyFirst? = null
    private var dataJSON = JSONObject()
    private lateinit var firebaseAuth: FirebaseAuth
    /**
     * Assigned in onCreate only when FirebaseAuth reports a signed-in user; onCreate, onClick and
     * submitLogin all read it afterwards.
     */
    private lateinit var currentUser: FirebaseUser
    private var gson: Gson? = null
    /**
     * Taken from the "com_data_g" extra and sent unchanged as paramc.
     */
    private var fbToken: String? = null
    /**
     * Read from the "data" extra, default false. True selects email mode (email field shown, email
     * validated, phone taken from the account); false selects phone mode.
     */
    private var isEmailLogin = false


    /**
     * Only the login button is handled; clicks on any other id do nothing.
     */
    override fun onClick(view: View) {
        when(view.id)
        {
            R.id.btnLogin ->
            {
                val uName = (getCachedView(R.id.etName) as EditText).text.toString()
                var uEmailId = (getCachedView(R.id.etEmail) as EditText).text.toString()
                val uNumber = (getCachedView(R.id.etNumber) as EditText).text.toString()

                val toastMsg: String
                val snackbarParent: RelativeLayout
                // Checks run in order and only the first failing one sets the message, so an empty
                // name with an empty number reports only the name.
                if (uName.isEmpty()) {
                    toastMsg = "Please Enter Your Name"
                    snackbarParent = getCachedView(R.id.rlLoginPost) as RelativeLayout
                } else if (uEmailId.isEmpty() && isEmailLogin) {
                    toastMsg = "Please Enter Email Id"
                    snackbarParent = getCachedView(R.id.rlLoginPost) as RelativeLayout
                } else if (uNumber.isEmpty() && !isEmailLogin) {
                    toastMsg = "Please Enter Number"
                    snackbarParent = getCachedView(R.id.rlLoginPost) as RelativeLayout
                } else if (!uName.matches("^[A-Za-z0-9 ]{4,20}$".toRegex())) {
                    toastMsg = "Name Must Contains a-z, A-Z, 0-9 Out Of These Characters"
                    snackbarParent = getCachedView(R.id.rlLoginPost) as RelativeLayout
                } else if (!uEmailId.matches("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b".toRegex()) && isEmailLogin) {
                    toastMsg = "Please Enter Valid Email Id"
                    snackbarParent = getCachedView(R.id.rlLoginPost) as RelativeLayout
                } else if ((!uNumber.matches("^[0-9]*$".toRegex()) || uNumber.contains(".") || uNumber.length != 10) && !isEmailLogin) {
                    toastMsg = "Please Enter Valid Number"
                    snackbarParent = getCachedView(R.id.rlLoginPost) as RelativeLayout
                } else {
                    // In email mode the phone number is the account's as stored. In phone mode
                    // "+91" is prefixed, so "9876543210" is sent as "+919876543210".
                    var phoneNo: String? = null
                    if (isEmailLogin) phoneNo = currentUser.phoneNumber
                    else {
                        phoneNo = "+91" + uNumber
                        // phone login takes the e-mail of the signed-in account
                        uEmailId = currentUser.email!!
                    }
                    submitLogin(uName, uEmailId, phoneNo!!)
                    return
                }
                // Every failed check shares this call, with rlLoginPost as the snackbar parent;
                // only valid input reaches submitLogin above and returns before it.
                appUtils.showSnackbar(this, snackbarParent, toastMsg, 1)
            }
        }
    }

    @SuppressLint("DefaultLocale")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_post)

        appUtils = SecurityHelper()
        gson= Gson()
        // ui_ads.data is used to build apiService, and ui_ads.dataa is passed to collectRiskData.
        // appSettings supplies parama, paramac and paramr for the request.
        ui_ads = gson!!.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        // ui_ads must be parsed before this call because createService takes its data value.
        apiService =
            appUtils.createService(
                this@LoginPostActivity,
                ui_ads.data!!
            )
        // Each of these extras goes through !!, so a missing one throws during onCreate.
        decryptor = AesCipher(
            intent.getStringExtra("com_data_b")!!,
            intent.getStringExtra("com_data_c")!!
        )
        encryptor= AesCipherKeyFirst(intent.getStringExtra("com_data_d")!!,intent.getStringExtra("com_data_e")!!)
        appSettings = gson!!.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!


        firebaseAuth= FirebaseAuth.getInstance()
        if (firebaseAuth.currentUser != null)
        {
            currentUser=firebaseAuth.currentUser!!}
        // Read after currentUser is set; the branches below use both.
        isEmailLogin=intent.getBooleanExtra("data",false)


        (getCachedView(R.id.rlLoader) as RelativeLayout?)?.visibility = View.GONE
        (getCachedView(R.id.lvEmptyView) as LinearLayout?)?.visibility = View.GONE
        // Keeps the display awake while this screen is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Shows only the field that the chosen mode validates and sends; the other one stays
        // hidden.
        if(isEmailLogin){
            (getCachedView(R.id.llNumber)as LinearLayout).visibility=View.GONE
            (getCachedView(R.id.etEmail)as EditText).visibility=View.VISIBLE

            if(currentUser.email!=null)
            {
                (getCachedView(R.id.etEmail)as EditText).setText(currentUser.email)
            }
        }
        else{
            (getCachedView(R.id.etEmail)as EditText).visibility=View.GONE
            (getCachedView(R.id.llNumber)as LinearLayout).visibility=View.VISIBLE
            // Strips the country code and spaces so the field holds bare digits. For example, "+91
            // 98765 43210" becomes " 98765 43210", then "9876543210", which passes the 10-digit
            // check.
            if(currentUser.phoneNumber!=null)
            {
                var phone=currentUser.phoneNumber!!
                if(phone.contains("+91"))
                    phone=phone.replace("+91","")
                if(phone.contains("+ 91"))
                    phone=phone.replace("+ 91","")
                if(phone.contains(" "))
                    phone=phone.replace(" ","")

                (getCachedView(R.id.etNumber)as EditText).setText(phone)
            }
        }
        // The name field is pre-filled only when the account has a display name; otherwise the
        // user must type it.
        if(currentUser.displayName!=null)
            (getCachedView(R.id.etName) as EditText).setText(currentUser.displayName)

        (getCachedView(R.id.btnLogin) as Button).setOnClickListener(this)


    }


    /**
     * On a cache miss the view comes from findViewById, is stored under its id and is returned;
     * later calls for that id return the stored view.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap<Int, View>()
        var view: View = (viewCache as HashMap<Int, View>).get(id)
                ?: return findViewById<View>(id).also {
                    (viewCache as HashMap<Int, View>).put(id, it)
                    return it
                }
        return view

    }

    /**
     * Outcomes: no network shows a retry snackbar; a false collectRiskData or an exception shows
     * failure_error; an empty value shows unknown_error; otherwise the request is sent
     * asynchronously and the method returns without a toast.
     */
    fun submitLogin(
        name: String,
        email: String,
        number: String
    ) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            val toastMsg: String
            if (appUtils.collectRiskData(this@LoginPostActivity, ui_ads.dataa)) {
                // The "duid" value is read through readEncrypted and converted to a String before
                // the emptiness check.
                val uniqueID = appUtils.readEncrypted(
                    this@LoginPostActivity,
                    "duid"
                ).toString()
                // The request is built only when all three arguments and the stored id are
                // non-empty.
                if (name.isNotEmpty() && email.isNotEmpty() && number.isNotEmpty() && uniqueID.isNotEmpty()) {
                    try { // create a JSON object
                        val dataJSON = JSONObject()
                        dataJSON?.put("parama",appSettings!!.parama)
                        dataJSON?.put("paramb", uniqueID)
                        dataJSON?.put("paramc", fbToken)
                        dataJSON?.put("paramd", appSettings!!.paramac)
                        dataJSON?.put("parame", name)
                        dataJSON?.put("paramf", email)
                        // The number goes in paramg in email mode and in paraml in phone mode;
                        // paramj marks the mode as "0" for email and "1" for phone.
                        if(isEmailLogin)
                            dataJSON?.put("paramg", number)
                        dataJSON?.put("paramh", currentUser.uid)
                        dataJSON?.put("parami",     currentUser.photoUrl)
                        dataJSON?.put("paramj",if(isEmailLogin) "0" else "1")
                        dataJSON?.put("paramk", appSettings!!.paramr)
                        if(!isEmailLogin)
                            dataJSON?.put("paraml", number)
                        // In email mode number was itself read from phoneNumber in onClick, so paramm is
                        // added only when phoneNumber now returns something different. In phone mode
                        // paramm is always sent.
                        if(isEmailLogin){
                            if(number!=currentUser.phoneNumber)
                                dataJSON?.put("paramm", currentUser.phoneNumber)
                        }
                        else
                            dataJSON?.put("paramm", currentUser.phoneNumber)

                        // The JSON text is encrypted, turned into a hex string by toHex and sent
                        // as the single argument of register.
                        val encryptedData: ByteArray = encryptor!!.encrypt(dataJSON?.toString()!!)!!
                        val data: String = appUtils.toHex(encryptedData)

                        // enqueue returns at once and Retrofit runs the callbacks later, so the
                        // return below skips the toast at the end of this method.
                        apiService!!.register(data).enqueue(object : Callback<CommonResponse> {


                            @SuppressLint("ApplySharedPref")
                            override fun onResponse(
                                call: Call<CommonResponse>,
                                response: Response<CommonResponse>
                            ) {
                                val body = response.body()
                                // A missing body or missing data goes to the failure path with an
                                // HttpException made from this response.
                                val secureDataString = body?.data ?: return onFailure(call, HttpException(response))
                                var decryptData: String
                                // An error status or a failed decrypt takes the failure path.
                                try {
                                    decryptData = String(decryptor!!.decrypt(secureDataString), Charsets.UTF_8)
                                } catch (e1: Exception) {
                                    return onFailure(call, e1)
                                }
                                val responseDetails = gson!!.fromJson(
                                    decryptData.toString(),
                                    DataArDetails::class.java
                                )
                                val toastMsg =
                                    responseDetails.msg
                                // A true flag means success; otherwise the server's msg is shown
                                // and the user stays on this screen.
                                if (responseDetails.flag!!) {
                                    // On success, "skip_login" is cleared and the submitted name,
                                    // email and number are stored with saveEncrypted.
                                    appUtils.removeEncrypted(
                                        this@LoginPostActivity,
                                        "skip_login"
                                    )
                                    appUtils.saveEncrypted(
                                        this@LoginPostActivity,
                                        "user_name", name
                                    )
                                    appUtils.saveEncrypted(
                                        this@LoginPostActivity,
                                        "user_email", email
                                    )
                                    appUtils.saveEncrypted(
                                        this@LoginPostActivity,
                                        "user_number", number
                                    )
                                    // At most one id is stored. A non-empty parama is saved as
                                    // "aid"; only if parama is empty is a non-empty paramb saved
                                    // as "nid"; if both are empty, neither is saved.
                                    if (responseDetails.parama.isNullOrEmpty() or
                                        (responseDetails.parama == "")
                                    )
                                        if (responseDetails.paramb.isNullOrEmpty() or
                                            (responseDetails.paramb == "")
                                        ) else appUtils.saveEncrypted(
                                            this@LoginPostActivity,
                                            "nid", responseDetails.paramb!!
                                        )
                                    else appUtils.saveEncrypted(
                                        this@LoginPostActivity,
                                        "aid", responseDetails.parama!!
                                    )
                                    val i =
                                        Intent(this@LoginPostActivity, MainActivity::class.java)
                                    // The original extras go on to MainActivity, and finish takes
                                    // this screen off the back stack.
                                    appUtils.copyExtras(
                                        i,
                                        getIntent()
                                    )
                                    startActivity(i)
                                    finish()
                                } else Toast.makeText(
                                    this@LoginPostActivity,
                                    toastMsg,
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            override fun onFailure(
                                call: Call<CommonResponse>,
                                t: Throwable
                            ) {
                                // Also reached from onResponse for a missing body or a failed
                                // decrypt; every case shows the same generic failure toast.
                                t.printStackTrace()
                                Toast.makeText(
                                    this@LoginPostActivity,
                                    getString(R.string.failure_error),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        })
                        return
                    } catch (e: Exception) {
                        // An exception while building or encrypting the request falls through to
                        // the failure_error toast below.
                        e.printStackTrace()
                    }
                    toastMsg = getString(R.string.failure_error)
                } else toastMsg = getString(R.string.unknown_error)
            } else toastMsg = getString(R.string.failure_error)
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show()
        } else {
            // No network: with LENGTH_INDEFINITE the message stays until
            // dismissed or RETRY is tapped. RETRY calls submitLogin again with the same values,
            // which checks connectivity again.
            val snackbar =
                Snackbar.make(getCachedView(R.id.rlLoginPost) as RelativeLayout,
                    getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(
                "RETRY",
                View.OnClickListener { submitLogin(name, email, number) })
            // The RETRY action is red and the message text yellow; the text is reached through the
            // snackbar's own snackbar_text view.
            snackbar.setActionTextColor(Color.RED)
            val textView: TextView =
                snackbar.view.findViewById(R.id.snackbar_text)
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * Returns the helper created in onCreate, so it can only be called after onCreate has run.
     */
    fun getAppUtils(): SecurityHelper {
        return appUtils
    }
    /**
     * Back signs out of Firebase, then opens LoginActivity with the same extras and closes this
     * screen, so back does not go to the previous screen in the stack.
     */
    override fun onBackPressed() {
        if (currentUser != null) FirebaseAuth.getInstance().signOut()
        val i= Intent(this, LoginActivity::class.java)

        appUtils.copyExtras(i,intent)
        startActivity(i)
        finish()
    }
}
