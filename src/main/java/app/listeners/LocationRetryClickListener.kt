package app.listeners

import android.view.View
import com.sf.swipefood.Activity.LocationActivity

/**
 * RETRY on the offline snackbar: sends the same address again.
 */
class LocationRetryClickListener(val activity: LocationActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.submitAddress(activity.phoneNumber)
    }
}
