package app.account;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.security.PagingScrollListener;
import com.sf.swipefood.Connection.Model.DataDetails;
import com.sf.swipefood.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Requests the next page of whichever search list is shown. canLoad is cleared before scheduling,
 * so only one delayed load is pending until a scroll callback resets it.
 */
public final class SearchListLoadMoreListener extends PagingScrollListener {

    public final SearchFragment fragment;

    public SearchListLoadMoreListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadNextPage() {
        if (fragment.canLoad) {
            fragment.canLoad = false;
            boolean searching = fragment.isSearching;
            ArrayList<DataDetails> shownList;
            // The list is chosen by isSearching, so the next start is counted on resultData while
            // searching and on suggestionData otherwise.
            if (searching) {
                shownList = fragment.resultData;
            } else {
                shownList = fragment.suggestionData;
            }
            Objects.requireNonNull(shownList);
            // With 4 items index is 3; only while 3 is below totalCount does loading start at 4.
            int index = shownList.size() - 1;
            if (index < fragment.totalCount) {
                index++;
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(new SearchLoadRunnable(fragment, index), 1000);
            }
        }
    }

    @Override
    public void onScrollDown() {
        fragment.canLoad = true;
    }

    @Override
    public void onScrollUnchanged() {
        fragment.canLoad = true;
    }

    @Override
    public void onScrollUp() {
        fragment.canLoad = true;
    }
}
