package app.account;

import android.view.View;

import com.sf.swipefood.R;

public final class CategoryLoadRunnable implements Runnable {

    public final CategoryFragment fragment;
    public final int position;

    public CategoryLoadRunnable(CategoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int size = fragment.pageSize;
        int total = fragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 20, pageSize
        // 10 and position 15, only 5 load. At or past totalCount the loader is hidden;
        // totalCount 0 always loads pageSize.
        if (position + size >= total && total != 0) {
            if (position < total) {
                fragment.loadCategories(total - position, position);
            } else {
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.GONE);
            }
        } else {
            fragment.loadCategories(size, position);
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
