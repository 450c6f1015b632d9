/*
 * Runs the login screen, where the user can skip login, get a phone OTP through Firebase phone
 * auth, or start Google sign-in. onCreate parses configuration from intent extras with Gson and
 * builds the API service. It shows the phone-login row only when the settings allow it, and
 * creates the Google sign-in client only when the device is online and the risk check passes.
 * sendOtp shows a loader; once a code is sent it opens a six-field OTP dialog and stores the
 * verification id and resend token on the activity. A later submit of the same number reuses that
 * token. Verifying, resending and the Google result are handled by listener objects that receive
 * this activity.
 */
package com.sf.swipefood.Activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R

import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.listeners.GoogleSignInResultListener
import app.listeners.LoginFlagResetRunnable
import app.listeners.OtpResendClickListener
import app.listeners.OtpVerifyClickListener
import app.security.OtpTextWatcher
import app.security.SecurityHelper

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * The activity is its own click listener; onCreate registers it on the skip, terms, Google and
 * send-OTP views, and onClick routes by view id.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {

    lateinit var gson : Gson
    var TAG = "LoginActivity"
    lateinit var dataArDetails :DataArDetails
    lateinit var appSettings :DataArDetails
    lateinit var appUtils: SecurityHelper
    /**
     * Holds the last number an OTP was requested for, already prefixed with "+91". It is empty
     * until the first send, and onClick compares against it to pick a resend.
     */
    var lastPhoneNumber: String = ""
    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var signInIntent : Intent
    lateinit var signInLauncher: ActivityResultLauncher<Intent>
    lateinit var firebaseAuth : FirebaseAuth
    lateinit var apiService: Interface
    /**
     * Set by the first back press and read by the second; LoginFlagResetRunnable is posted 2000 ms
     * after the first press.
     */
    var exitPending = false
    var dialogBuilder: AlertDialog.Builder? = null
    lateinit var otpDialog: AlertDialog
    /**
     * Both stay null until onCodeSent fills them from Firebase, and resendToken is only used by
     * sendOtp when canResend is true.
     */
    var verificationId: String? = null
    var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    /**
     * Asks Firebase to send a code to an already prefixed number. canResend only takes effect when
     * a resendToken from an earlier onCodeSent exists; otherwise a fresh verification starts.
     */
    fun sendOtp(phoneNumber: String, canResend: Boolean) {
        // The loader stays visible until onCodeSent or onVerificationFailed hides it.
        showLoader()

        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onCodeSent(verificationId: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                hideLoader()
                // Inflate the layout for the dialog
                val dialogView = LayoutInflater.from(this@LoginActivity).inflate(R.layout.dialog_otp, null)

                dialogBuilder = AlertDialog.Builder(this@LoginActivity)
                dialogBuilder!!.setView(dialogView)

                val verifyButton: Button = dialogView.findViewById(R.id.btnVerifyOtp)

                val etOtpa  = dialogView.findViewById<EditText>(R.id.etOtpa)
                val etOtpb  = dialogView.findViewById<EditText>(R.id.etOtpb)
                val etOtpc  = dialogView.findViewById<EditText>(R.id.etOtpc)
                val etOtpd  = dialogView.findViewById<EditText>(R.id.etOtpd)
                val etOtpe  = dialogView.findViewById<EditText>(R.id.etOtpe)
                val etOtpf =  dialogView.findViewById<EditText>(R.id.etOtpf)
                val tvResendOtp =  dialogView.findViewById<TextView>(R.id.tvResendOtp)

                // The watchers receive all six fields in this fixed order, which gives them the
                // digit order of the code.
                val otpFields = arrayOf(etOtpa, etOtpb, etOtpc, etOtpd, etOtpe, etOtpf)

                etOtpa.addTextChangedListener(OtpTextWatcher(etOtpa, otpFields))
                etOtpb.addTextChangedListener(OtpTextWatcher(etOtpb, otpFields))
                etOtpc.addTextChangedListener(OtpTextWatcher(etOtpc, otpFields))
                etOtpd.addTextChangedListener(OtpTextWatcher(etOtpd, otpFields))
                etOtpe.addTextChangedListener(OtpTextWatcher(etOtpe, otpFields))
                etOtpf.addTextChangedListener(OtpTextWatcher(etOtpf, otpFields))

                // Create and show the dialog
                otpDialog = dialogBuilder!!.create()
                // A transparent window background lets only the inflated layout's own background
                // show around the dialog.
                otpDialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                // Back presses and outside touches cannot dismiss the dialog, so it stays open
                // until code holding otpDialog closes it.
                otpDialog.setCancelable(false)
                otpDialog.setCanceledOnTouchOutside(false)
                otpDialog.show()
                // Set a click listener for the verify button
                verifyButton.setOnClickListener (OtpVerifyClickListener(this@LoginActivity, etOtpa, etOtpb, etOtpc, etOtpd, etOtpe, etOtpf))
                tvResendOtp.setOnClickListener(OtpResendClickListener(this@LoginActivity))

                // These are stored after the dialog is built, so a later sendOtp with canResend
                // can pass this token to Firebase.
                this@LoginActivity.verificationId = verificationId
                this@LoginActivity.resendToken = forceResendingToken
                Toast.makeText(this@LoginActivity, "6 Digit OTP Send To $phoneNumber", Toast.LENGTH_LONG).show()
            }

            // Automatic verification is not acted on, so login proceeds only through the dialog's
            // verify button.
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
            }
            override fun onVerificationFailed(e: FirebaseException) {
                e.printStackTrace()
                hideLoader()
                Toast.makeText(this@LoginActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        }
        // For example, the second submit of the same number after a code was sent takes this
        // branch and adds the resend token. A first submit, or a new number, takes the else branch
        // without a token.
        if (resendToken != null && canResend) {
            val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber) // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setForceResendingToken(resendToken!!)
                .setActivity(this) // Activity (for callback binding)
                .setCallbacks(callbacks) // OnVerificationStateChangedCallbacks
                .build()
            PhoneAuthProvider.verifyPhoneNumber(options)
        } else {
            val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber) // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this) // Activity (for callback binding)
                .setCallbacks(callbacks) // OnVerificationStateChangedCallbacks
                .build()
            PhoneAuthProvider.verifyPhoneNumber(options)
        }
    }

    /**
     * The first press only warns and arms exitPending; a second press while it is still set
     * finishes the activity.
     */
    override fun onBackPressed() {
        if (exitPending) {
            finish()
        } else {
            exitPending = true
            Toast.makeText(this@LoginActivity,getString(R.string.exit_app),Toast.LENGTH_SHORT).show()
            Handler(Looper.getMainLooper()).postDelayed( LoginFlagResetRunnable(this), 2000)
        }
    }

    override fun onClick(view : View){
        when(view.getId()){
            R.id.btnSkip->{
                // Skipping records the skip flag in encrypted storage and drops the "aid" and
                // "nid" entries before MainActivity starts.
                appUtils.saveEncrypted(this@LoginActivity, "skip_login","true")
                appUtils.removeEncrypted(this@LoginActivity, "aid")
                appUtils.removeEncrypted(this@LoginActivity, "nid")
                val i = Intent(this, MainActivity::class.java)
                // Passes this activity's launch extras on, so the next screen receives the same
                // configuration.
                appUtils.copyExtras(i, intent)
                this@LoginActivity.startActivity(i)
                finish()
            }

            R.id.btnSendOtp->{
                val mobilePhone = findViewById<EditText>(R.id.etNumber).text.toString()
                // The pattern accepts only digits, and because of the * it also matches an empty
                // string; the empty case is caught first by the check below.
                val pattern: Pattern = Pattern.compile("^[0-9]*$")
                var error = false

                // Checks run in order and the first hit wins. An empty field gives "Please enter
                // number.", "12a" fails the pattern, and "12345" passes the pattern but fails the
                // length check. All three set error to true.
                val errorText = if(mobilePhone.equals("") || mobilePhone.equals(null)){
                    error = true
                    "Please enter number."
                } else if(!pattern.matcher( mobilePhone).matches() || mobilePhone.contains(".", false)){
                    error = true
                    "Please enter valid number."
                } else if(mobilePhone.length != 10){
                    error = true
                    "Please enter valid number."
                }else{
                    ""
                }

                if(error) {
                    findViewById<EditText>(R.id.etNumber).setError(errorText)
                } else{
                    findViewById<EditText>(R.id.etNumber).setError(null)
                    // Example: the first submit of ten digits finds lastPhoneNumber empty and
                    // calls sendOtp(..., false). Submitting the same digits again matches "+91"
                    // plus those digits and calls sendOtp(..., true).
                    if(!lastPhoneNumber.equals("") && lastPhoneNumber.equals("+91$mobilePhone")){
                        lastPhoneNumber = "+91$mobilePhone"
                        sendOtp("+91$mobilePhone", true)
                    }else{
                        lastPhoneNumber = "+91$mobilePhone"
                        sendOtp("+91$mobilePhone", false)
                    }

                }
            }
            R.id.llGlogin->{
                // The loader is shown before launching sign-in. The outcome is delivered to
                // GoogleSignInResultListener. Without a sign-in client only the failure is shown.
                if (!::signInIntent.isInitialized) return Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                showLoader()
                signInLauncher.launch(signInIntent)
            }
            R.id.tvTerms->{
                val i = Intent(this, TermsActivity::class.java)
                appUtils.copyExtras(i, intent)
                startActivity(i)
            }
        }
    }

    /**
     * The order matters: appUtils and gson must exist before the extras are parsed. The !! on data
     * and on extras "com_data_b" to "com_data_e" makes onCreate throw if any of them is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        appUtils = SecurityHelper()
        gson = Gson()
        dataArDetails = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        apiService = appUtils.createService(this, dataArDetails.data!!)

        val decryptor = AesCipher(intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!)
        val encryptor = AesCipherKeyFirst(intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!)

        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        firebaseAuth = FirebaseAuth.getInstance()
        // Starts with the loader hidden; later calls to showLoader toggle it.
        hideLoader()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A paramae value containing the character "1" anywhere, such as "01", shows the phone
        // login row; any other value hides it.
        if(appSettings.paramae.contains("1")) {
            findViewById<LinearLayout>(R.id.llPhoneLogin).visibility = View.VISIBLE
        } else{
            findViewById<LinearLayout>(R.id.llPhoneLogin).visibility = View.GONE
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        if(appUtils.isNetworkConnected(this@LoginActivity)){
            // The Google client is built only when both checks pass; otherwise mGoogleSignInClient
            // stays uninitialized.
            if(appUtils.collectRiskData(this@LoginActivity, null)){
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build()
               mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
            }
        }

        // Offline, or with a failed risk check, no sign-in client is made at start.
        if (::mGoogleSignInClient.isInitialized) signInIntent = mGoogleSignInClient.signInIntent
        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // which is why it is called here in onCreate. It is registered even when no sign-in intent
        // exists.
        signInLauncher =    registerForActivityResult<Intent, ActivityResult>(
            StartActivityForResult(), GoogleSignInResultListener(this))

        findViewById<Button>(R.id.btnSkip).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTerms).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llGlogin).setOnClickListener(this)
        findViewById<Button>(R.id.btnSendOtp).setOnClickListener(this)

    }

    companion object {
        const val defaultCode : Int = 0

        /**
         * Copies the current extras, adds the boolean under "data", and finishes this activity, so
         * back from LoginPostActivity does not return here.
         */
        fun startLoginPost(activity: LoginActivity, isEmailLogin : Boolean){
            val i = Intent(activity, LoginPostActivity::class.java)
            activity.appUtils.copyExtras(i,activity.intent)
            i.putExtra("data", isEmailLogin)
            activity.startActivity(i)
            activity.finish()
        }
    }

    /**
     * Safe calls let both loader methods do nothing for a view missing from the current layout.
     * Both hide lvEmptyView.
     */
    fun showLoader(){
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = View.GONE
    }

    /**
     * sendOtp calls this from both onCodeSent and onVerificationFailed, so the loader is cleared
     * whichever way the request ends.
     */
    fun hideLoader(){
        findViewById<RelativeLayout>(R.id.rlLoader)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.lvEmptyView)?.visibility = View.GONE
    }

}
