/*
 * On tap, removes the description's line cap and ellipsis, hides the see-full link, and reports
 * event "2" with the row's parama. The report goes to the hosting activity, picked by exact class:
 * MainActivity, then ItemListActivity, and otherwise a cast to CartActivity.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.CartActivity
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity

class ShowFullDescClickListener(private val adapter: ItemListAdapter, private val holder: ItemListAdapter.ItemViewHolder, private val position: Int): View.OnClickListener {

    //Responsible for detecting click on views
    override fun onClick(v: View?) {
        // A later rebind restores the holder's stored cap.
        holder.descriptionText.maxLines = Int.MAX_VALUE
        holder.descriptionText.ellipsize = null
        holder.seeFullDescText.visibility = View.GONE
        if(adapter.activity.javaClass == MainActivity::class.java) {
            (adapter.activity as MainActivity).reportItemEvent(adapter.data[position].parama!!, "2")
        } else if(adapter.activity.javaClass == ItemListActivity::class.java) {
            (adapter.activity as ItemListActivity).reportItemEvent(adapter.data[position].parama!!, "2")
        } else {
            (adapter.activity as CartActivity).reportItemEvent(adapter.data[position].parama!!, "2")
        }
    }
}
