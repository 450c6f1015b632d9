package unnamed

import android.view.View
import app.adapter.CartAdapter
import com.sf.swipefood.Activity.CartActivity

/**
 * Row click handler for a CartAdapter whose activity must be a CartActivity. Modes 0, 1 and 2 call
 * handleSelection with "1", "2" and "3". Any other mode throws NullPointerException.
 */
class CartClickListener(val mode: Int,
                        val position: Int,
                        val adapter: Any): View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                adapter as CartAdapter
                val activity = adapter.activity as CartActivity
                // There is no !! here, so a null parama or paramm is passed on to handleSelection.
                val itemId = adapter.items[position].parama
                val priceKey = this.adapter.items[position].paramm
                activity.handleSelection(itemId, priceKey, "1", null, null)
            }

            1 -> {
                adapter as CartAdapter
                val activity = adapter.activity as CartActivity
                val itemId = adapter.items[position].parama
                val priceKey = this.adapter.items[position].paramm
                activity.handleSelection(itemId, priceKey, "2", null, null)
            }

            2 -> {
                adapter as CartAdapter
                val activity = adapter.activity as CartActivity
                val itemId = adapter.items[position].parama
                val priceKey = this.adapter.items[position].paramm
                activity.handleSelection(itemId, priceKey, "3", null, null)
            }

            else -> throw NullPointerException()
        }
    }
}
