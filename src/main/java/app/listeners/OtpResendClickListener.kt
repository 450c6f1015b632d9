package app.listeners

import android.view.View
import com.sf.swipefood.Activity.LoginActivity

/**
 * Closes the OTP dialog and sends the code again to the same number with the stored resend token.
 */
class OtpResendClickListener(val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.otpDialog.dismiss()
        activity.sendOtp(activity.lastPhoneNumber, true)
    }
}
