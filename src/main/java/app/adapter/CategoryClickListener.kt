/*
 * Passes the tapped category's parama and paramb to MainActivity.openItemList. The adapter's
 * activity must be a MainActivity and both values must be non-null.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.MainActivity

class CategoryClickListener(
    private val adapter: CategoryAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        (adapter.activity as MainActivity).openItemList(adapter.items[position].parama!!, adapter.items[position].paramb!!)
    }
}
