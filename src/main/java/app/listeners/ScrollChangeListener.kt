package app.listeners

import android.os.Handler
import android.os.Looper
import android.view.View
import app.security.PagingScrollListener
import com.sf.swipefood.Activity.HelpActivity
import com.sf.swipefood.R

/**
 * Requests the next help page when the thread is scrolled to the bottom. canLoad is the
 * gate: it is cleared before scheduling and set again by the load or a scroll callback.
 */
class ScrollChangeListener(val activity: HelpActivity) : PagingScrollListener() {

    override fun loadNextPage() {
        if (activity.canLoad) {
            activity.canLoad = false
            val list = activity.dataList ?: return
            val lastIndex = list.size - 1
            if (lastIndex < activity.totalCount) {
                val startIndex = lastIndex + 1
                activity.findViewById<View>(R.id.lv_itemload).visibility = View.VISIBLE
                Handler(Looper.getMainLooper()).postDelayed({
                    val total = activity.totalCount
                    if (startIndex + activity.defaultPageSize >= total) {
                        if (startIndex < total) activity.loadHelpPage(total - startIndex, startIndex)
                        else activity.findViewById<View>(R.id.lv_itemload).visibility = View.GONE
                    } else {
                        activity.loadHelpPage(activity.defaultPageSize, startIndex)
                    }
                    activity.canLoad = true
                }, 1000)
            }
        }
    }

    override fun onScrollDown() {
        activity.canLoad = true
    }

    override fun onScrollUnchanged() {
        activity.canLoad = true
    }

    override fun onScrollUp() {
        activity.canLoad = true
    }
}
