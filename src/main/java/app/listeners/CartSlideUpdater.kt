/*
 * Slides the small cart view on each animation frame. The bottom margin is the rounded value minus
 * the rounded cartSmallHeight, so height 200 and value 50 give -150, and the margin reaches 0 when
 * the value equals the height.
 */
package app.listeners

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.sf.swipefood.Activity.MainActivity
import com.sf.swipefood.R

class CartSlideUpdater(val activity: MainActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        activity.cartSmallParams.setMargins(
            activity.cartSmallParams.leftMargin,
            activity.cartSmallParams.topMargin,
            activity.cartSmallParams.rightMargin,
            -(Math.round(activity.cartSmallHeight))+Math.round(animation.animatedValue as Float)
        )
        activity.findViewById<LinearLayout>(R.id.llCartSmall).layoutParams =
            activity.cartSmallParams
    }
}
