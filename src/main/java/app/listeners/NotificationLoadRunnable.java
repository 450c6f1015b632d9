package app.listeners;

import android.view.View;

import com.sf.swipefood.Activity.NotificationActivity;
import com.sf.swipefood.R;

public final class NotificationLoadRunnable implements Runnable {

    public final NotificationActivity activity;
    public final int position;

    public NotificationLoadRunnable(NotificationActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        int size = activity.pageSize;
        int total = activity.totalCount;
        // Loads pageSize items unless that would reach the total count; at or past it the loader
        // is hidden. A total of 0 always loads pageSize.
        if (position + size >= total && total != 0) {
            if (position < total) {
                activity.loadNotifications(total - position, position);
            } else {
                View itemLoad = activity.getViewById(R.id.lv_itemload);
                itemLoad.setVisibility(View.GONE);
            }
        } else {
            activity.loadNotifications(size, position);
        }
        // Reopens the gate so the next scroll can page again.
        activity.canLoad = true;
    }
}
