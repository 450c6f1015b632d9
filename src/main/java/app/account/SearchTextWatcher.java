/*
 * Reacts to each edit of the search text. Non-empty text shows the clear icon, runs a search from
 * offset 0 with the whole text, and scrolls the results back to the top. Empty text hides the icon
 * and shows panel 0.
 */
package app.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

import com.sf.swipefood.R;

public final class SearchTextWatcher implements TextWatcher {

    public final SearchFragment fragment;

    public SearchTextWatcher(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cleared on every edit, empty or not, before any new search starts.
        fragment.isSearching = false;
        if (s.toString().length() != 0) {
            ImageView clear = fragment.requireView().findViewById(R.id.ivClear);
            clear.setVisibility(View.VISIBLE);
            // Offset 0 restarts paging from the first page, pageSize items at a time.
            fragment.search(fragment.pageSize, 0, s.toString());
            ((NestedScrollView) fragment.requireView().findViewById(R.id.nsvSearch)).fling(0);
            ((NestedScrollView) fragment.requireView().findViewById(R.id.nsvSearch)).smoothScrollTo(0, 0);
        } else {
            ImageView clear = fragment.requireView().findViewById(R.id.ivClear);
            clear.setVisibility(View.GONE);
            fragment.showPanel(0);
        }
    }
}
