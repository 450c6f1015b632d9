package app.listeners

import android.os.Handler
import android.os.Looper
import android.view.View
import app.security.PagingScrollListener
import com.sf.swipefood.Activity.HelpActivity
import com.sf.swipefood.R

/**
 * Requests the next help page when the thread is scrolled to the bottom. isFirstLoad is the gate:
 * it is cleared before scheduling and set again by the load or a scroll callback.
 */
class ScrollChangeListener(val activity: HelpActivity) : PagingScrollListener() {

    override fun loadNextPage() {
        if (activity.isFirstLoad) {
            activity.isFirstLoad = false
            val list = activity.dataList ?: return
            val page = list.size - 1
            if (page < activity.totalPages) {
                val start = page + 1
                activity.findViewById<View>(R.id.lv_itemload).visibility = View.VISIBLE
                Handler(Looper.getMainLooper()).postDelayed({
                    val total = activity.totalPages
                    if (start + activity.defaultPageSize >= total) {
                        if (start < total) activity.loadHelpPage(total - start, start)
                        else activity.findViewById<View>(R.id.lv_itemload).visibility = View.GONE
                    } else {
                        activity.loadHelpPage(activity.defaultPageSize, start)
                    }
                    activity.isFirstLoad = true
                }, 1000)
            }
        }
    }

    override fun onScrollStarted() {
        activity.isFirstLoad = true
    }

    override fun onScrollSettled() {
        activity.isFirstLoad = true
    }

    override fun onScrollFling() {
        activity.isFirstLoad = true
    }
}
