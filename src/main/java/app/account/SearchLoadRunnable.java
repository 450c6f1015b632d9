package app.account;

import android.view.View;
import android.widget.EditText;

import com.sf.swipefood.R;

public final class SearchLoadRunnable implements Runnable {

    public final SearchFragment fragment;
    public final int position;

    public SearchLoadRunnable(SearchFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run() {
        int size = fragment.pageSize;
        int total = fragment.totalCount;
        // Loads pageSize items unless that would reach totalCount. With totalCount 12, pageSize 10
        // and position 5, only 7 load. At or past totalCount the loader is hidden; totalCount 0
        // always loads pageSize.
        if (position + size >= total && total != 0) {
            if (position < total) {
                int count = total - position;
                // The query is read from etSearch when the load runs, not when it was scheduled.
                EditText et = fragment.requireView().findViewById(R.id.etSearch);
                fragment.search(count, position, et.getText().toString());
            } else {
                View itemLoad = fragment.requireView().findViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.GONE);
            }
        } else {
            EditText et = fragment.requireView().findViewById(R.id.etSearch);
            fragment.search(size, position, et.getText().toString());
        }
        // Reopens the gate so the next scroll can page again.
        fragment.canLoad = true;
    }
}
