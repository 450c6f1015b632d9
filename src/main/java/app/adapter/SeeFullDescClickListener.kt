/*
 * Expands one OrderItemAdapter row's description to unlimited lines, hides the link, and reports
 * that item's parama with code "2" to OrderDetailsActivity.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.OrderDetailsActivity

class SeeFullDescClickListener(private val adapter: OrderItemAdapter, private val holder: OrderItemAdapter.OrderItemViewHolder, private val position: Int) : View.OnClickListener {


    /*
Expands the full description and notifies the activity
 */
    override fun onClick(v: View?) {
        // Clearing ellipsize as well as the line cap lets the whole text show.
        holder.descText.setMaxLines(Integer.MAX_VALUE)
        holder.descText.setEllipsize(null)

        holder.seeFullDescText.visibility = View.GONE

        (adapter.activity as OrderDetailsActivity).reportItemEvent(adapter.items[position].parama!!, "2")
    }
}
