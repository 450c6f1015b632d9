package com.sf.swipefood.Activity

/**
 * Refreshes the cart once the home tab has had time to load its lists, so their rows show the counts that the
 * cart holds (the refresh in onResume runs before the home lists exist).
 */
class MainLoadRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        activity.fetchCart(null, null, null, null)
    }
}
