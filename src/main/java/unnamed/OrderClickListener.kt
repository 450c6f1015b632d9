/*
 * Handles clicks on rows of an OrderAdapter, keyed by the row's parama as order id. Modes 0 and 2
 * open the order details with flag 1 or 0. Mode 1 reorders: with cart items present it shows a
 * keep-or-discard dialog whose buttons take over, and otherwise it calls fetchCart with a callback
 * chosen by whether the cart list is null or empty.
 */
package unnamed

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.adapter.OrderAdapter
import app.core.ui.listeners.DiscardItemsClickListener
import app.core.ui.listeners.KeepItemsClickListener
import app.core.ui.listeners.ReorderEmptyCartCallback
import app.core.ui.listeners.ReorderNoCartCallback
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.R
import kotlin.jvm.internal.Ref

/**
 * Row click handler for an OrderAdapter. The adapter must be an OrderAdapter whose activity is a
 * MainActivity, or the casts throw ClassCastException.
 */
class OrderClickListener(val mode: Int,
                         val position: Int,
                         val adapter: Any): View.OnClickListener {
    /**
     * The order id is forced with !!, so a row with a null parama throws NullPointerException in
     * every mode.
     */
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                adapter as OrderAdapter
                val activity = adapter.activity as MainActivity
                val orderId = adapter.items[position].parama!!
                activity.openOrderDetails(orderId, 1)
            }

            1 -> {
                adapter as OrderAdapter
                val activity = adapter.activity as MainActivity
                val orderId = adapter.items[position].parama!!
                val items = activity.cartItems
                // Three cases: cartItems null gives ReorderNoCartCallback, an empty list gives
                // ReorderEmptyCartCallback, and a non-empty list shows the dialog and returns.
                val callback = if (items != null) {
                    if (items.size > 0) {
                        // Cart already has items: ask whether to keep or discard them
                        val layout = LayoutInflater.from(activity).inflate(R.layout.dialog_reorder, null)
                        val builder = AlertDialog.Builder(activity)
                        builder.setView(layout)
                        val tvKeepItems: TextView = layout.findViewById(R.id.tvKeepItems)
                        val tvDiscardItems: TextView = layout.findViewById(R.id.tvDiscardItems)
                        // The dialog is kept in a Ref.ObjectRef so both button listeners share one
                        // mutable reference to it.
                        val alertDialog = Ref.ObjectRef<AlertDialog?>()
                        alertDialog.element = builder.create()
                        alertDialog.element!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        alertDialog.element!!.setCancelable(true)
                        alertDialog.element!!.setCanceledOnTouchOutside(true)
                        alertDialog.element!!.show()
                        // Both listeners get the same order id and dialog reference; they are set
                        // after show, while the dialog is already visible.
                        tvKeepItems.setOnClickListener(KeepItemsClickListener(activity, orderId, alertDialog))
                        tvDiscardItems.setOnClickListener(DiscardItemsClickListener(activity, orderId, alertDialog))
                        // Returning here skips the fetchCart call below, so with items in the cart
                        // the reorder goes on only through a dialog button.
                        return
                    }
                    ReorderEmptyCartCallback(activity)
                } else {
                    ReorderNoCartCallback(activity)
                }
                // Reached only when the cart list is null or empty, with the callback picked
                // above.
                activity.fetchCart(orderId, null, "5", callback)
            }

            2 -> {
                adapter as OrderAdapter
                val activity = adapter.activity as MainActivity
                val orderId = adapter.items[position].parama!!
                activity.openOrderDetails(orderId, 0)
            }

            else -> throw NullPointerException()
        }
    }

}
