package app.account;

import android.view.View;
import android.widget.EditText;

import com.sf.swipefood.R;

import kotlin.jvm.internal.Intrinsics;

public final class SearchLoadRunnable implements Runnable {

    public final SearchFragment fragment;
    public final int position;

    public SearchLoadRunnable(SearchFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = position;
        SearchFragment searchFragment = fragment;
        int i2 = searchFragment.pageSize;
        int i3 = searchFragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 12, pageSize 10
        // and position 5, only 7 load. At or past totalCount the loader is hidden; totalCount 0
        // always loads pageSize.
        if (i + i2 >= i3 && i3 != 0) {
            if (i < i3) {
                int i4 = i3 - i;
                // The query is read from etSearch when the load runs, not when it was scheduled.
                EditText et = (EditText) searchFragment.requireView().findViewById(R.id.etSearch);
                Intrinsics.checkNotNullExpressionValue(et, "etSearch");
                searchFragment.search(i4, i, et.getText().toString());
            } else {
                View findCachedView = searchFragment.requireView().findViewById(R.id.lv_itemload);
                Intrinsics.checkNotNullExpressionValue(findCachedView, "lv_itemload");
                findCachedView.setVisibility(View.GONE);
            }
        } else {
            EditText et = (EditText) searchFragment.requireView().findViewById(R.id.etSearch);
            Intrinsics.checkNotNullExpressionValue(et, "etSearch");
            searchFragment.search(i2, i, et.getText().toString());
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
