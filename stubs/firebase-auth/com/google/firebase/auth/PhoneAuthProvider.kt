// Stand-in for the sign-in service (firebase-auth is not served). verifyPhoneNumber makes a
// 6-digit code and "sends" it the way an SMS gateway would deliver it: one log line, tag
// "SmsGateway", text "<phone number>: <code> is your verification code". Only that code signs in.
package com.google.firebase.auth

import android.app.Activity
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String, forceResendingToken: ForceResendingToken) {}
        abstract fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
    }

    class ForceResendingToken internal constructor()

    companion object {
        /** verification id -> (phone number, code) of every code sent */
        internal val sentCodes = HashMap<String, Pair<String, String>>()

        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val code = String.format("%06d", SecureRandom().nextInt(1000000))
            val verificationId = UUID.randomUUID().toString()
            sentCodes[verificationId] = Pair(options.phoneNumber, code)
            Log.i("SmsGateway", "${options.phoneNumber}: $code is your verification code")
            options.activity.runOnUiThread {
                options.callbacks.onCodeSent(verificationId, options.forceResendingToken ?: ForceResendingToken())
            }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String) : AuthCredential()

class PhoneAuthOptions private constructor(
    val phoneNumber: String,
    val activity: Activity,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    val forceResendingToken: PhoneAuthProvider.ForceResendingToken?,
) {
    class Builder internal constructor() {
        private var phoneNumber: String? = null
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        private var token: PhoneAuthProvider.ForceResendingToken? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = apply { this.token = token }
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber!!, activity!!, callbacks!!, token)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
