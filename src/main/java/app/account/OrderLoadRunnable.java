package app.account;

import android.view.View;

import com.sf.swipefood.R;

import kotlin.jvm.internal.Intrinsics;

public final class OrderLoadRunnable implements Runnable {

    public final AccountFragment fragment;
    public final int position;

    public OrderLoadRunnable(AccountFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = position;
        AccountFragment accountFragment = fragment;
        int i2 = accountFragment.pageSize;
        int i3 = accountFragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 12, pageSize 5
        // and position 10, only 2 load. At or past totalCount the loader is hidden; totalCount 0
        // always loads pageSize.
        if (i + i2 >= i3 && i3 != 0) {
            if (i < i3) {
                accountFragment.loadOrders(i3 - i, i);
            } else {
                View findCachedView = accountFragment.requireView().findViewById(R.id.lv_itemload);
                Intrinsics.checkNotNullExpressionValue(findCachedView, "lv_itemload");
                findCachedView.setVisibility(View.GONE);
            }
        } else {
            accountFragment.loadOrders(i2, i);
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
