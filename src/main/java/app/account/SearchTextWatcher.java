package app.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

import com.sf.swipefood.R;

import m.e.b.a;

public final class SearchTextWatcher implements TextWatcher {

    public final SearchFragment fragment;

    public SearchTextWatcher(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        a.d(s, "s");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        a.d(s, "s");
    }

    @Override
    public void afterTextChanged(Editable s) {
        a.d(s, "s");
        // Any text change switches back to suggestion mode, so later paging counts suggestionData.
        fragment.isSearching = false;
        if (s.toString().length() != 0) {
            ImageView iv2 = (ImageView) fragment.findCachedView(R.id.ivClear);
            a.c(iv2, "ivClear");
            iv2.setVisibility(View.VISIBLE);
            SearchFragment searchFragment = fragment;
            // A non-empty query reloads from position 0 with pageSize items, then the search view
            // is scrolled back to the top.
            searchFragment.search(searchFragment.pageSize, 0, s.toString());
            ((NestedScrollView) fragment.findCachedView(R.id.nsvSearch)).p(0);
            ((NestedScrollView) fragment.findCachedView(R.id.nsvSearch)).C(0, 0);
        } else {
            ImageView iv = (ImageView) fragment.findCachedView(R.id.ivClear);
            a.c(iv, "ivClear");
            iv.setVisibility(View.GONE);
            // Empty text hides the clear button and switches to panel 0 without searching.
            fragment.showPanel(0);
        }
    }
}
