package app.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

import com.sf.swipefood.R;

import kotlin.jvm.internal.Intrinsics;

public final class SearchTextWatcher implements TextWatcher {

    public final SearchFragment fragment;

    public SearchTextWatcher(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // Any text change switches back to suggestion mode, so later paging counts suggestionData.
        fragment.isSearching = false;
        if (s.toString().length() != 0) {
            ImageView iv2 = (ImageView) fragment.requireView().findViewById(R.id.ivClear);
            Intrinsics.checkNotNullExpressionValue(iv2, "ivClear");
            iv2.setVisibility(View.VISIBLE);
            SearchFragment searchFragment = fragment;
            // A non-empty query reloads from position 0 with pageSize items, then the search view
            // is scrolled back to the top.
            searchFragment.search(searchFragment.pageSize, 0, s.toString());
            ((NestedScrollView) fragment.requireView().findViewById(R.id.nsvSearch)).fling(0);
            ((NestedScrollView) fragment.requireView().findViewById(R.id.nsvSearch)).smoothScrollTo(0, 0);
        } else {
            ImageView iv = (ImageView) fragment.requireView().findViewById(R.id.ivClear);
            Intrinsics.checkNotNullExpressionValue(iv, "ivClear");
            iv.setVisibility(View.GONE);
            // Empty text hides the clear button and switches to panel 0 without searching.
            fragment.showPanel(0);
        }
    }
}
