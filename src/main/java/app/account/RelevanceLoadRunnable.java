package app.account;

import android.view.View;

import com.sf.swipefood.R;

import kotlin.jvm.internal.Intrinsics;

public final class RelevanceLoadRunnable implements Runnable {

    public final HomeFragment fragment;
    public final int position;

    public RelevanceLoadRunnable(HomeFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = position;
        HomeFragment trendingFragment = fragment;
        int i2 = trendingFragment.pageSize;
        int i3 = trendingFragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 30, pageSize 10
        // and position 25, only 5 load. At or past totalCount the loader is hidden; totalCount 0
        // always loads pageSize.
        if (i + i2 >= i3 && i3 != 0) {
            if (i < i3) {
                HomeFragment.loadPagedItems(trendingFragment, i3 - i, i);
            } else {
                View findCachedViewById = trendingFragment.requireView().findViewById(R.id.lv_itemload);
                Intrinsics.checkNotNullExpressionValue(findCachedViewById, "lv_itemload");
                findCachedViewById.setVisibility(View.GONE);
            }
        } else {
            HomeFragment.loadPagedItems(trendingFragment, i2, i);
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
