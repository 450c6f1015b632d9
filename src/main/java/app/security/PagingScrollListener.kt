package app.security

import androidx.core.widget.NestedScrollView

/**
 * Scroll listener for a NestedScrollView holding a paged list: loadNextPage runs when the content
 * is scrolled to its bottom; the other callbacks report the remaining scroll changes.
 */
abstract class PagingScrollListener : NestedScrollView.OnScrollChangeListener {

    abstract fun loadNextPage()

    abstract fun onScrollDown()

    abstract fun onScrollUnchanged()

    abstract fun onScrollUp()

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (scrollY > oldScrollY && scrollY >= v.getChildAt(0).measuredHeight - v.measuredHeight) {
            loadNextPage()
        } else if (scrollY > oldScrollY) {
            onScrollDown()
        } else if (scrollY < oldScrollY) {
            onScrollUp()
        } else {
            onScrollUnchanged()
        }
    }
}
