/*
 * Advances the top slider in the owner's view by one page each time it runs, returning to page 0
 * once the current page is the last index of items; items is read only for its size.
 */
package app.account;

import androidx.viewpager2.widget.ViewPager2;

import com.sf.swipefood.R;

import java.util.ArrayList;

public final class AutoSlideRunnable implements Runnable {

    public final HomeFragment owner;
    public final ArrayList items;

    public AutoSlideRunnable(HomeFragment owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        // requireView throws if the owner has no view when the task fires.
        ViewPager2 current = owner.requireView().findViewById(R.id.vpTopSlider);
        ViewPager2 target;
        int nextIndex;
        // wrap around to the first slide after the last one
        if (current.getCurrentItem() == items.size() - 1) {
            target = owner.requireView().findViewById(R.id.vpTopSlider);
            nextIndex = 0;
        } else {
            target = owner.requireView().findViewById(R.id.vpTopSlider);
            nextIndex = current.getCurrentItem() + 1;
        }
        target.setCurrentItem(nextIndex);
    }
}
