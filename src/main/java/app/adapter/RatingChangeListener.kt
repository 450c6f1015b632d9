package app.adapter

import android.widget.RatingBar
import com.sf.swipefood.Activity.OrderDetailsActivity

/**
 * Sends the item's parama and a rating the user set, for example "4.0", to OrderDetailsActivity.
 */
class RatingChangeListener(private val adapter: RateItemAdapter, private val position: Int) : RatingBar.OnRatingBarChangeListener {


    /*
    Rating change listener
     */
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        if (fromUser) (adapter.activity as OrderDetailsActivity).submitRating(adapter.items[position].parama, rating.toString())
    }
}
