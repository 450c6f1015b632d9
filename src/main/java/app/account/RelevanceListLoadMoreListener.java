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
 * Requests the next page of relevanceList. canLoad is cleared before scheduling, so
 * repeated calls do nothing until a scroll callback sets it back to true.
 */
public final class RelevanceListLoadMoreListener extends PagingScrollListener {

    public final HomeFragment fragment;

    public RelevanceListLoadMoreListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadNextPage() {
        if (fragment.canLoad) {
            fragment.canLoad = false;
            ArrayList<DataDetails> relevance = fragment.relevanceList;
            Objects.requireNonNull(relevance);
            // With 6 items index is 5; only while 5 is below totalCount is a load scheduled,
            // starting at 6.
            int index = relevance.size() - 1;
            if (index < fragment.totalCount) {
                index++;
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(new RelevanceLoadRunnable(fragment, index), 1000);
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
