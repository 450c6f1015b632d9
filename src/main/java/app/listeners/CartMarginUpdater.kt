/*
 * Moves the small cart view on each animation frame. The bottom margin becomes the negated,
 * rounded float value, so 120.4f gives -120, and the other margins stay as they were.
 */
package app.listeners

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.R

class CartMarginUpdater(
    val activity: MainActivity
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        activity.cartSmallParams.setMargins(
            activity.cartSmallParams.leftMargin,
            activity.cartSmallParams.topMargin,
            activity.cartSmallParams.rightMargin,
            -(Math.round(animation.animatedValue as Float))
        )
        // Writing layoutParams back makes the view lay out again at the new margin.
        activity.findViewById<LinearLayout>(R.id.llCartSmall).layoutParams =
            activity.cartSmallParams
    }

}
