/*
 * Per-frame listener that lowers and enlarges the name plate. The top margin is topOffset plus the
 * animated int, and the height is heightOffset plus that int times scale, rounded, so value 100 at
 * scale 0.08 adds 8 px.
 */
package app.listeners

import android.animation.ValueAnimator
import android.widget.ImageView
import com.sf.swipefood.Activity.SplashActivity
import com.sf.swipefood.R

class NamePlateAnimator(
    val activity: SplashActivity,
    val topOffset: Int,
    val heightOffset: Int,
    val scale: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        activity.namePlateParams.topMargin = topOffset + animation.animatedValue as Int
        activity.namePlateParams.height =
            heightOffset + Math.round(scale * (animation.animatedValue as Int))
        activity.findViewById<ImageView>(R.id.ivNamePlate).layoutParams =
            activity.namePlateParams
    }
}
