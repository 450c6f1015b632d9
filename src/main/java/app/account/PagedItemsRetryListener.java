package app.account;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * On click, passes first and second unchanged to HomeFragment.loadPagedItems; the clicked view is
 * not otherwise used.
 */
public final class PagedItemsRetryListener implements View.OnClickListener {

    public final HomeFragment owner;
    public final int first;
    public final int second;

    public PagedItemsRetryListener(HomeFragment owner, int first, int second) {
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        HomeFragment.loadPagedItems(owner, first, second);
    }
}
