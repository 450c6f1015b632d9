package app.listeners

import com.sf.swipefood.Activity.SplashActivity

/**
 * Posted by SplashStarter; hands the splash over to the next screen.
 */
class SplashDelayRunnable(val activity: SplashActivity) : Runnable {
    override fun run() {
        activity.startNextScreen()
    }
}
