package app.listeners

import com.sf.swipefood.Activity.LoginActivity

/**
 * Clears the back-press flag 2000 ms after the first press, so a later press warns again.
 */
class LoginFlagResetRunnable(val activity: LoginActivity) : Runnable {
    override fun run() {
        activity.exitPending = false
    }
}
