package unnamed

import android.view.View
import app.adapter.CartAdapter
import com.sf.swipefood.Activity.CartActivity

/**
 * Row click handler for a CartAdapter whose activity must be a CartActivity. Modes 0, 1 and 2 call
 * dispatchOffer with "1", "2" and "3". Any other mode throws NullPointerException.
 */
class CartClickListener(val mode: Int,
                        val position: Int,
                        val holder: Any): View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                holder as CartAdapter
                val activity = holder.activity as CartActivity
                // There is no !! here, so a null parama or paramm is passed on to dispatchOffer.
                val cartId = holder.items[position].parama
                val discountId = this.holder.items[position].paramm
                activity.dispatchOffer(cartId, discountId, "1", null, null)
            }

            1 -> {
                holder as CartAdapter
                val activity = holder.activity as CartActivity
                val cartId = holder.items[position].parama
                val discountId = this.holder.items[position].paramm
                activity.dispatchOffer(cartId, discountId, "2", null, null)
            }

            2 -> {
                holder as CartAdapter
                val activity = holder.activity as CartActivity
                val cartId = holder.items[position].parama
                val discountId = this.holder.items[position].paramm
                activity.dispatchOffer(cartId, discountId, "3", null, null)
            }

            else -> throw NullPointerException()
        }
    }
}
