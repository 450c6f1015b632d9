/*
 * Handles a tap on an offer row: stores that row's paramc coupon code encrypted under
 * "tmp_coupon_code", then finishes the hosting OffersActivity.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.OffersActivity

class OfferClickListener(private val adapter: OfferAdapter, private val position: Int): View.OnClickListener {

    override fun onClick(view: View) {
        adapter.apply {
            val activity = (activity as OffersActivity)
            val couponCode = data[position].paramc!!
            activity.appUtils.saveEncrypted(activity, "tmp_coupon_code", couponCode)
            activity.finish()
        }
    }
}
