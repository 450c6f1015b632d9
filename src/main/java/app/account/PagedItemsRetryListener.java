package app.account;

import android.view.View;

/**
 * On click, passes count and start unchanged to HomeFragment.loadPagedItems; the clicked view is
 * not otherwise used.
 */
public final class PagedItemsRetryListener implements View.OnClickListener {

    public final HomeFragment owner;
    public final int count;
    public final int start;

    public PagedItemsRetryListener(HomeFragment owner, int count, int start) {
        this.owner = owner;
        this.count = count;
        this.start = start;
    }

    @Override
    public void onClick(View view) {
        HomeFragment.loadPagedItems(owner, count, start);
    }
}
