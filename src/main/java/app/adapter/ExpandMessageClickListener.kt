/*
 * Expands a notification row's message on tap: lifts the line cap and ellipsis, hides the expand
 * link, and reports the item's parama with "1" to NotificationActivity.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.NotificationActivity

class ExpandMessageClickListener(private val adapter: NotificationAdapter, private val holder: NotificationAdapter.NotificationViewHolder, private val position: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.messageText.maxLines = Int.MAX_VALUE
        holder.messageText.ellipsize = null
        holder.expandText.visibility = View.GONE
        (adapter.activity as NotificationActivity).reportNotificationEvent(adapter.data[position].parama!!, "1")
    }
}
