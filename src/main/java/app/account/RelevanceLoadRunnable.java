package app.account;

import android.view.View;

import com.sf.swipefood.R;

public final class RelevanceLoadRunnable implements Runnable {

    public final HomeFragment fragment;
    public final int position;

    public RelevanceLoadRunnable(HomeFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int size = fragment.pageSize;
        int total = fragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 30, pageSize 10
        // and position 25, only 5 load. At or past totalCount the loader is hidden; totalCount 0
        // always loads pageSize.
        if (position + size >= total && total != 0) {
            if (position < total) {
                HomeFragment.loadPagedItems(fragment, total - position, position);
            } else {
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.GONE);
            }
        } else {
            HomeFragment.loadPagedItems(fragment, size, position);
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
