/*
 * Shrinks pages vertically by distance from centre: scale 1 at position 0, 0.85 at ±1.
 */
package app.account;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class DepthPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float f = 0.85f + (0.15f * (1 - Math.abs(position)));
        page.setScaleY(f);
    }
}
