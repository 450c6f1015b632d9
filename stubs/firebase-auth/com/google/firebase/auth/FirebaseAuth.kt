// Stand-in for the sign-in service: firebase-auth is not served by any registry, so this keeps
// only what the app calls. Phone codes are "sent" by writing them to the log (PhoneAuthProvider).
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = when (credential) {
            is PhoneAuthCredential -> {
                val phone = PhoneAuthProvider.sentCodes[credential.verificationId]
                    ?.takeIf { it.second == credential.smsCode }?.first
                    ?: return Tasks.forException(FirebaseException("The sms verification code is invalid."))
                FirebaseUser(uidOf(phone), phone, null, null)
            }
            is GoogleAuthCredential -> {
                val token = credential.idToken
                    ?: return Tasks.forException(FirebaseException("The supplied auth credential is malformed."))
                // An id token is a JWT: its middle part holds the account's claims.
                val claims = try {
                    JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
                } catch (e: Exception) {
                    JSONObject()
                }
                FirebaseUser(uidOf(claims.optString("sub", token)), null,
                    claims.optString("email").ifEmpty { null }, claims.optString("name").ifEmpty { null })
            }
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    private fun uidOf(key: String) = UUID.nameUUIDFromBytes(key.toByteArray()).toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser)

class FirebaseUser(
    val uid: String,
    val phoneNumber: String?,
    val email: String?,
    val displayName: String?,
) {
    val photoUrl: android.net.Uri? = null
}

sealed class AuthCredential

class GoogleAuthCredential(val idToken: String?) : AuthCredential()

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
