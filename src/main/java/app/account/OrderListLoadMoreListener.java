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
 * Requests the next page of orderList. canLoad is cleared before scheduling, so only one delayed
 * load is pending until a scroll callback resets it.
 */
public final class OrderListLoadMoreListener extends PagingScrollListener {

    public final AccountFragment fragment;

    public OrderListLoadMoreListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadNextPage() {
        if (fragment.canLoad) {
            fragment.canLoad = false;
            ArrayList<DataDetails> orders = fragment.orderList;
            Objects.requireNonNull(orders);
            // With 5 orders index is 4; while that is below totalCount the load starts at 5.
            int index = orders.size() - 1;
            if (index < fragment.totalCount) {
                index++;
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(new OrderLoadRunnable(fragment, index), 1000);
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
