package app.listeners

import android.view.View

/**
 * RETRY on the GPS snackbar: runs the location checks again.
 */
class GpsRetryClickListener(val callback: LocationResultCallback) : View.OnClickListener {
    override fun onClick(view: View) {
        callback.activity.checkLocationPermission()
    }
}
