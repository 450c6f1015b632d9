package app.adapter

import android.widget.RatingBar
import com.sf.swipefood.Activity.OrderDetailsActivity

/**
 * Sends the item's parama and the new rating, for example "4.0", to OrderDetailsActivity.
 */
class RatingChangeListener(private val adapter: RateItemAdapter, private val position: Int) : RatingBar.OnRatingBarChangeListener {


    /*
    Rating change listener
     */
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        (adapter.activity as OrderDetailsActivity).submitRating(adapter.items[position].parama, rating.toString())
    }
}
