/*
 * Handles a tap on a search tag in a SearchAdapter hosted by MainActivity. It acts on the
 * SearchFragment in container flSearch. Mode 0 copies the tag into the search box with the cursor
 * at the end. Mode 1 also sets isSearching, fetches the first page for that text and scrolls back
 * to the top. Null or empty tags are ignored, and any other mode throws. The fragment's views are
 * found through the extension properties at the end of the file.
 */
package unnamed

import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import app.account.SearchFragment
import app.adapter.SearchAdapter
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.R

class SearchTagClickListener(
    private val mode: Int,
    private val position: Int,
    private val adapter: Any,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                (adapter as SearchAdapter).let { it ->
                    val mainActivity = it.activity as MainActivity
                    val tag = it.items[position].getParama()
                    // The null and empty check comes before the fragment lookup, so a blank tag
                    // never touches the fragment or the cast.
                    if (!(tag == null || tag == "")) {
                        // The cast throws if flSearch holds no fragment or a different kind of
                        // fragment.
                        val fragment =
                            mainActivity.supportFragmentManager.findFragmentById(R.id.flSearch) as SearchFragment
                        fragment.etSearch.setText(tag)
                        // Putting the selection at the text length moves the cursor to the end;
                        // for "pasta" that is index 5.
                        fragment.etSearch.setSelection(fragment.etSearch.length())
                    }
                }
            }
            1 -> {
                (adapter as SearchAdapter).let { it ->
                    val mainActivity = it.activity as MainActivity
                    val tag = it.items[position].getParama()
                    if (!(tag == null || tag == "")) {
                        val fragment =
                            mainActivity.supportFragmentManager.findFragmentById(R.id.flSearch) as SearchFragment
                        fragment.etSearch.setText(tag)
                        fragment.etSearch.setSelection(fragment.etSearch.length())
                        // isSearching is set before search() is called, so the flag is already on
                        // while that call runs.
                        fragment.isSearching = true
                        // Offset 0 restarts paging from the first page. The query is read back
                        // from the box, so it equals the tag just set.
                        fragment.search(fragment.pageSize, 0, fragment.etSearch.text.toString())
                        // A zero-velocity fling replaces any fling still running, so old momentum
                        // does not carry on against the smooth scroll to the top.
                        fragment.nsvSearch.fling(0)
                        fragment.nsvSearch.smoothScrollTo(0, 0)
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}

// SearchFragment's own views, looked up the way SearchFragment does it.
private val SearchFragment.etSearch: EditText get() = requireView().findViewById(R.id.etSearch)
/**
 * Both properties call requireView(), which throws IllegalStateException when the fragment has no
 * view. Each access runs a new findViewById instead of caching the result.
 */
private val SearchFragment.nsvSearch: NestedScrollView get() = requireView().findViewById(R.id.nsvSearch)
