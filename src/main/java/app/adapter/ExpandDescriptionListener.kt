/*
 * Expands a cart row's description in place by lifting the line limit and the ellipsis and hiding
 * the link. It then reports the item's parama with "2" to CartActivity, so the adapter's activity
 * must be a CartActivity.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.CartActivity

class ExpandDescriptionListener(private val adapter:CartAdapter,private val holder:CartAdapter.CartHolder,private val position:Int):
    View.OnClickListener{
    override fun onClick(view: View?) {
        holder.descText.maxLines=Integer.MAX_VALUE
        holder.descText.ellipsize=null
        holder.seeFullText.visibility=View.GONE
        (adapter.activity as CartActivity).reportItemEvent(adapter.items[position].parama!!,"2")
    }
}
