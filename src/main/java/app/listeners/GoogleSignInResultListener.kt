package app.listeners

import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import com.sf.swipefood.Activity.LoginActivity
import com.sf.swipefood.R

/**
 * Takes the Google account from the sign-in result, signs in with its id token and goes on to
 * LoginPostActivity in number mode (the e-mail is known, the number is asked for).
 */
class GoogleSignInResultListener(val activity: LoginActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            val credential = GoogleAuthProvider.getCredential(account!!.idToken, null)
            activity.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    LoginActivity.startLoginPost(activity, false)
                } else {
                    activity.hideLoader()
                    Toast.makeText(activity, activity.getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: ApiException) {
            activity.hideLoader()
            e.printStackTrace()
            Toast.makeText(activity, activity.getString(R.string.failure_error), Toast.LENGTH_LONG).show()
        }
    }
}
