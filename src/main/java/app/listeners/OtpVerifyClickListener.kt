/*
 * Signs in with the six-digit OTP typed across six fields. The code is checked, built into a phone
 * credential from the activity's verificationId and signed in through firebaseAuth. Success closes
 * the OTP dialog before starting the next screen.
 */
package app.listeners

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.firebase.auth.PhoneAuthProvider
import com.sf.swipefood.Activity.LoginActivity

/**
 * Joins the six digits, signs in with the phone credential and goes on to LoginPostActivity in
 * email mode (the phone number is known, the e-mail is asked for).
 */
class OtpVerifyClickListener(
    val activity: LoginActivity,
    val etOtpa: EditText,
    val etOtpb: EditText,
    val etOtpc: EditText,
    val etOtpd: EditText,
    val etOtpe: EditText,
    val etOtpf: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        val code = etOtpa.text.toString() + etOtpb.text.toString() + etOtpc.text.toString() +
                etOtpd.text.toString() + etOtpe.text.toString() + etOtpf.text.toString()
        // Only the length is checked, not whether each character is a digit; with one field empty
        // the code has five characters and no request is made.
        if (code.length != 6) {
            Toast.makeText(activity, "Please enter 6 digit OTP.", Toast.LENGTH_LONG).show()
            return
        }
        activity.showLoader()
        // verificationId must be set by this point, or the !! throws.
        val credential = PhoneAuthProvider.getCredential(activity.verificationId!!, code)
        // The listener is tied to the activity through the Task API, so it is removed if the
        // activity stops.
        activity.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                activity.otpDialog.dismiss()
                LoginActivity.startLoginPost(activity, true)
            } else {
                // The loader is hidden only on failure; on success it stays up while the next
                // screen starts.
                activity.hideLoader()
                Toast.makeText(activity, "Invalid OTP, please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
