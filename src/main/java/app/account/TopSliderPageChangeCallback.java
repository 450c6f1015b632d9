package app.account;

import android.os.Handler;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Objects;

public final class TopSliderPageChangeCallback extends ViewPager2.OnPageChangeCallback {

    public final HomeFragment fragment;

    public TopSliderPageChangeCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each page shown, the first one included, restarts the 3-second auto-slide timer, so a
     * manual swipe also delays the next automatic one.
     */
    @Override
    public void onPageSelected(int position) {
        Handler handler = fragment.handler;
        Runnable runnable = fragment.autoSlideTask;
        Objects.requireNonNull(runnable);
        handler.removeCallbacks(runnable);

        handler.postDelayed(runnable, 3000);
    }
}
