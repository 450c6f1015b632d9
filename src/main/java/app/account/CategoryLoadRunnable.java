package app.account;

import android.view.View;

import com.sf.swipefood.R;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryLoadRunnable implements Runnable {

    public final CategoryFragment fragment;
    public final int position;

    public CategoryLoadRunnable(CategoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = position;
        CategoryFragment categoryFragment = fragment;
        int i2 = categoryFragment.pageSize;
        int i3 = categoryFragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 20, pageSize
        // 10 and position 15, only 5 load. At or past totalCount the loader is hidden;
        // totalCount 0 always loads pageSize.
        if (i + i2 >= i3 && i3 != 0) {
            if (i < i3) {
                categoryFragment.loadCategories(i3 - i, i);
            } else {
                View findCachedView = categoryFragment.requireView().findViewById(R.id.lv_itemload);
                Intrinsics.checkNotNullExpressionValue(findCachedView, "lv_itemload");
                findCachedView.setVisibility(View.GONE);
            }
        } else {
            categoryFragment.loadCategories(i2, i);
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
