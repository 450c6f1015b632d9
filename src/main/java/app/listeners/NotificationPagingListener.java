package app.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.security.PagingScrollListener;
import com.sf.swipefood.Activity.NotificationActivity;
import com.sf.swipefood.Connection.Model.DataDetails;
import com.sf.swipefood.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Requests the next notification page when the list scrolls. canLoad is cleared before scheduling,
 * so repeated calls do nothing until a scroll callback sets it back to true.
 */
public final class NotificationPagingListener extends PagingScrollListener {

    public final NotificationActivity activity;

    public NotificationPagingListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void loadNextPage() {
        if (activity.canLoad) {
            activity.canLoad = false;
            ArrayList<DataDetails> notifications = activity.notifications;
            Objects.requireNonNull(notifications);
            // index starts as the last index. With 10 items it is 9, and only while 9 is below
            // totalCount is a load scheduled, starting at 10.
            int index = notifications.size() - 1;
            if (index < activity.totalCount) {
                index++;
                View itemLoad = activity.getViewById(com.sf.swipefood.R.id.lv_itemload);
                itemLoad.setVisibility(View.VISIBLE);

                // The loading row stays visible for one second before the load runs on the main
                // thread.
                new Handler(Looper.getMainLooper()).postDelayed(new NotificationLoadRunnable(activity, index), 1000);
            }
        }
    }

    @Override
    public void onScrollDown() {
        activity.canLoad = true;
    }

    @Override
    public void onScrollUnchanged() {
        activity.canLoad = true;
    }

    @Override
    public void onScrollUp() {
        activity.canLoad = true;
    }
}
