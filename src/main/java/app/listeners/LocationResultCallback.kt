/*
 * Reacts to the result of an activity launched from LocationActivity. Success goes back to that
 * activity's permission check, and failure goes to a snackbar whose retry is handled by a
 * GpsRetryClickListener built from this callback.
 */
package app.listeners

import android.app.Activity
import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.material.snackbar.Snackbar
import com.sf.swipefood.Activity.LocationActivity
import com.sf.swipefood.R

/**
 * RESULT_OK re-checks the location permission. Any other result shows a snackbar with RETRY that
 * stays until dismissed.
 */
class LocationResultCallback(val activity: LocationActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            activity.checkLocationPermission()
        } else {
            Snackbar.make(
                activity.findViewById<RelativeLayout>(R.id.llLocation),
                activity.getString(R.string.gps_error),
                Snackbar.LENGTH_INDEFINITE,
            ).apply {
                setAction("RETRY", GpsRetryClickListener(this@LocationResultCallback))
                setActionTextColor(Color.RED)

                // snackbar_text is the Material snackbar's own message TextView. Fetching it from
                // the snackbar view is how the message turns yellow, since the builder calls set
                // only the action colour.
                val mainTextView =
                    view.findViewById<TextView>(R.id.snackbar_text)
                mainTextView.setTextColor(Color.YELLOW)
                show()
            }
        }
    }
}
