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
 * Requests the next page of categories. canLoad is cleared before scheduling, so repeated calls
 * do nothing until a scroll callback sets it back to true.
 */
public final class CategoryListLoadMoreListener extends PagingScrollListener {

    public final CategoryFragment fragment;

    public CategoryListLoadMoreListener(CategoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadNextPage() {
        if (fragment.canLoad) {
            fragment.canLoad = false;
            ArrayList<DataDetails> categories = fragment.categories;
            Objects.requireNonNull(categories);
            // With 8 categories index is 7; only while 7 is below totalCount is a load scheduled,
            // starting at 8.
            int index = categories.size() - 1;
            if (index < fragment.totalCount) {
                index++;
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(new CategoryLoadRunnable(fragment, index), 1000);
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
