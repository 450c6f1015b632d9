/*
 * Handles a tap on a price row's plus button by asking the hosting activity to add one unit
 * through its handleSelection method, and raises the row's stored count only from inside that
 * host's callback. Each of the three branches does the same work with a different activity class
 * and callback type.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.CartActivity
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity

/**
 * Plus-button handler for one price row. position is fixed when the listener is built, and each
 * callback re-reads adapter.data[position] when it runs.
 */
class IncreaseQuantityListener(
    val adapter: PriceAdapter, val position: Int, val holder: PriceAdapter.PriceViewHolder
    ) : View.OnClickListener {
    /**
     * javaClass is compared for equality, so MainActivity and ItemListActivity match only as those
     * exact classes; every other host is cast to CartActivity.
     */
    override fun onClick(v: View) {
        // Action "1" asks the hosting activity to add one unit of the item
        if (adapter.activity.javaClass == MainActivity::class.java) {
            (adapter.activity as MainActivity).handleSelection(
                adapter.itemId,
                adapter.data[position].parama,
                "1",
                object : MainActivity.OnSuccessCallback {
                    override fun onSuccess() {
                        // paramf is parsed, incremented and stored back as a string, so "2"
                        // becomes "3", and the quantity label is then set from that new value.
                        adapter.data[position].paramf = (adapter.data[position].paramf.toInt() + 1).toString()
                        holder.quantityText.text = adapter.data[position].paramf
                    }
                },
                null
            )
        } else if (adapter.activity.javaClass == ItemListActivity::class.java) {
            (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1",
                object : ItemListActivity.SuccessCallback {
                    override fun onSuccess() {
                        adapter.data[position].paramf = (adapter.data[position].paramf.toInt() + 1).toString()
                        holder.quantityText.text = adapter.data[position].paramf
                    }
                },
                null
            )
        } else {
            (adapter.activity as CartActivity).handleSelection(
                adapter.itemId, adapter.data[position].parama, "1",
                object : CartActivity.CompletionCallback {
                    override fun onComplete() {
                        // The cart host reports through onComplete rather than onSuccess, but the
                        // count update is the same.
                        adapter.data[position].paramf = (adapter.data[position].paramf.toInt() + 1).toString()
                        holder.quantityText.text = adapter.data[position].paramf
                    }
                },
                null
            )
        }
    }
}
