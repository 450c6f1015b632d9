package app.account;

import androidx.viewpager2.widget.ViewPager2;

import com.sf.swipefood.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Moves the top slider forward one page each run.
 */
public final class AutoSlideRunnable implements Runnable {

    public final HomeFragment owner;
    public final ArrayList items;

    public AutoSlideRunnable(HomeFragment owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        ViewPager2 current = (ViewPager2) owner.requireView().findViewById(R.id.vpTopSlider);
        Intrinsics.checkNotNullExpressionValue(current, "vpTopSlider");
        ViewPager2 target;
        int nextIndex;
        // wrap around to the first slide after the last one
        if (current.getCurrentItem() == items.size() - 1) {
            target = (ViewPager2) owner.requireView().findViewById(R.id.vpTopSlider);
            nextIndex = 0;
        } else {
            target = (ViewPager2) owner.requireView().findViewById(R.id.vpTopSlider);
            ViewPager2 vp = (ViewPager2) owner.requireView().findViewById(R.id.vpTopSlider);
            Intrinsics.checkNotNullExpressionValue(vp, "vpTopSlider");
            nextIndex = vp.getCurrentItem() + 1;
        }
        target.setCurrentItem(nextIndex);
    }
}
